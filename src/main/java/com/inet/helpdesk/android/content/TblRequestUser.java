/*
 * Caches user entries with username, display name, detail text, a normalized form and an entry
 * type, and reports the table as the REQUESTUSERS cache.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblRequestUser implements DBManager {
	public final static String TABLENAME        = "tblrequestuser";
	public final static String ID        		= "_id";
	public final static String USERNAME      	= "username";
	public final static String DISPLAYNAME      = "displayname";
	public final static String DETAIL        	= "detail";
	public final static String NORMALIZED		= "normalized";
	public final static String ENTRYTYPE		= "entrytype";
	/**
	 * The constant name differs from its column name, "issearch", an INTEGER flag that defaults to
	 * 0.
	 */
	public final static String SEARCHENTRY		= "issearch";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		// All text columns are NOT NULL, so an entry without detail needs an empty string rather
		// than null.
		db.execSQL("CREATE TABLE " + TABLENAME + " ( " +
		ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
		USERNAME + " TEXT NOT NULL, " + 
		DISPLAYNAME + " TEXT NOT NULL, " +
		DETAIL + " TEXT NOT NULL, " +
		NORMALIZED + " TEXT NOT NULL, " +
		ENTRYTYPE + " TEXT NOT NULL, " +
		SEARCHENTRY + " INTEGER NOT NULL DEFAULT 0 " +
		")");

	}

	@Override
	public void clearCache(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + TABLENAME);
		
	}

	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.REQUESTUSERS;
	}

}
