/*
 * Caches states as id, display name and optional file name and cache URI, under the STATICDATA
 * cache kind.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblState implements DBManager{

	public final static String TABLENAME        = "tblstate";
	
	public final static String ID         		= "_id";
	public final static String DISPLAYNAME      = "displayname";
	public final static String FILENAME		 	= "filename";
	public final static String CACHEURI		 	= "cacheuri";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		// Here _id is neither a key nor autoincrementing, so each insert must supply it and
		// duplicate ids are not rejected.
		db.execSQL(	"CREATE TABLE " +  TABLENAME +  " ( " +
		ID + " INTEGER NOT NULL, " + 
		DISPLAYNAME + " TEXT NOT NULL, " +
		FILENAME + " TEXT, " +
		CACHEURI + " TEXT" +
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
