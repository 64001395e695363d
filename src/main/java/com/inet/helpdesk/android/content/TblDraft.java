/*
 * Stores drafts as text key/value pairs in one table, created by createTable, emptied by
 * clearCache and reported as the DRAFT cache.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblDraft  implements DBManager{

	public final static String TABLENAME = "tbldraft";
	
	public final static String KEY 	 = "key";
	public final static String VALUE = "value";
	
	@Override
	public void createTable( SQLiteDatabase db ) {
		
		// The key column is the primary key, so each key holds one value and a plain INSERT of an
		// existing key violates it.
		db.execSQL( "CREATE TABLE " + TABLENAME + " (" +
		 		KEY + " TEXT NOT NULL, " +
				VALUE + " TEXT NOT NULL, " +
				"PRIMARY KEY(" + KEY +")" +
				");");
	}

	@Override
	public void clearCache( SQLiteDatabase db ) {
		db.execSQL( "DELETE FROM " + TABLENAME );
	}

	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.DRAFT;
	}
	
}
