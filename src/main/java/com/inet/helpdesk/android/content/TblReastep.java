/*
 * Defines the cache table for step records, each keyed locally by an autoincrement _id and holding
 * the reastepid, status, action id and name, start date, sender and optional content and
 * description, plus flags for HTML content and attachments. createTable builds it, clearCache
 * deletes every row and getCacheType reports the REASTEPS cache.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblReastep implements DBManager{

	public final static String TABLENAME        	= "tblreastep";
	public final static String ID        			= "_id";
	public final static String REASTEPID        	= "reastepid";
	public final static String STATUS        		= "status";
	public final static String ACTIONID          	= "actionid";
	public final static String ACTIONNAME 			= "actionname";
	public final static String ACTIONSYSTEMSTEP  	= "actionsystemstep";
	public final static String STARTDATE     	 	= "startdate";
	/**
	 * The constant is SENDER but the column it names is "sendername".
	 */
	public final static String SENDER		 		= "sendername";
	public final static String SENDERDISPLAYNAME  	= "senderdisplayname";
	public final static String HTMLCONTENT	 		= "htmlcontent";
	public final static String ATTACHMENTS 		 	= "attachments";
	public final static String CONTENT         		= "content";
	public final static String DESCRIPTION      	= "description";
	
	
	@Override
	public void createTable(SQLiteDatabase db) {
		// startdate is stored as TEXT, not a number; actionsystemstep, htmlcontent and attachments
		// accept null and default to 0 when omitted.
		db.execSQL("CREATE TABLE " + TABLENAME + " ( " +
				ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				REASTEPID + " INTEGER NOT NULL, " + 
				STATUS + " INTEGER NOT NULL, " +
				ACTIONID + " INTEGER NOT NULL, " +
				ACTIONNAME + " TEXT NOT NULL, " +
				ACTIONSYSTEMSTEP + " Integer DEFAULT 0, " +
				STARTDATE + " TEXT NOT NULL, " +
				SENDER + " TEXT NOT NULL, " +
				SENDERDISPLAYNAME + " TEXT NOT NULL, " +
				CONTENT + " TEXT NULL, " +
				DESCRIPTION + " TEXT NULL, " +
				HTMLCONTENT + " INTEGER DEFAULT 0, " +
				ATTACHMENTS + " INTEGER DEFAULT 0" +
				");");
	}

	@Override
	public void clearCache(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + TABLENAME);
		
	}

	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.REASTEPS;
	}

}
