/*
 * Caches priorities as numeric value, display name and optional file name, and shares the
 * STATICDATA cache kind with the state and field information tables.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblPriority implements DBManager{

	public final static String TABLENAME        = "tblpriority";
	
	public final static String VALUE         	= "value";
	public final static String DISPLAYNAME      = "displayname";
	public final static String FILENAME		 	= "filename";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		// value has no key or uniqueness constraint, so repeated values are kept as separate rows.
		db.execSQL(	"CREATE TABLE " +  TABLENAME +  " ( " +
		VALUE + " INTEGER NOT NULL, " + 
		DISPLAYNAME + " TEXT NOT NULL, " +
		FILENAME + " TEXT" +
		");");
	}

	@Override
	public void clearCache(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + TABLENAME);
	}

	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.STATICDATA;
	}

}
