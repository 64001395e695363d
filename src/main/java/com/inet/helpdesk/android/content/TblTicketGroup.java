/*
 * Maps tickets to group keys with a visibility flag, a dispatcher flag and a sort id, and reports
 * the table as the TICKETGROUP cache.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblTicketGroup implements DBManager {

	public final static String TABLENAME        = "tblticketgroup";
	public final static String TICKETID         = "tid";
	public final static String GROUPKEY         = "groupkey";
	public final static String VISIBLE          = "visible";
	public final static String SORTID		 	= "_id";
	public final static String DISPATCHER		 	= "dispatcher";
	

	@Override
	public void createTable(SQLiteDatabase db) {
		// The primary key (groupkey, tid) lets a ticket sit in several groups but once per group;
		// _id has no autoincrement or default here, so the caller sets the sort order.
		db.execSQL("CREATE TABLE " + TABLENAME + " ( " +
		// MANUAL SORT ID
		SORTID + " INTEGER NOT NULL, " +
		TICKETID + " INTEGER NOT NULL, " + 
		GROUPKEY + " TEXT, " +
		VISIBLE + " INTEGER NOT NULL DEFAULT 0, " +
		DISPATCHER + " INTEGER NOT NULL DEFAULT 0, " +
		" PRIMARY KEY ( "+ GROUPKEY +"," + TICKETID +") " +
		");");
	}

	@Override
	public void clearCache(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + TABLENAME);
		
	}
	
	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.TICKETGROUP;
	}
}
