/*
 * Stores per-id key/value text pairs in one table reported as the TICKETUSERS cache.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblTicketUser implements DBManager{

	public final static String TABLENAME        = "tblticketuser";
	public final static String ID         		= "_id";
	public final static String KEY 		 		= "key";
	public final static String VALUE 		 		= "value";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		// The composite key (_id, key) keeps one value per key for each id; a plain INSERT
		// repeating both violates it.
		db.execSQL(	"CREATE TABLE " +  TABLENAME +  " ( " +
		ID + " INTEGER NOT NULL, " + 
		KEY + " TEXT NOT NULL, " + 
		VALUE + " TEXT NOT NULL, " +
		"PRIMARY KEY(" + ID + ", " + KEY +")" +
		");");
	}

	@Override
	public void clearCache(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + TABLENAME);
	}

	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.TICKETUSERS;
	}

}
