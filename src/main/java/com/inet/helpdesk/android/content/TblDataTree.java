/*
 * Defines the SQLite table that caches tree nodes with a display name, type, optional data id,
 * access flags, depth level and image information. Callers use the column constants to build
 * queries; createTable lays out the schema, clearCache empties it without dropping it, and
 * getCacheType reports it as the DATATREE cache.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblDataTree implements DBManager {
	public final static String TABLENAME        = "tbldatatree";

	public final static String SORTID         	= "_id";
	public final static String DISPLAYNAME      = "displayname";
	public final static String DATAID         	= "dataid";
	public final static String TYPEID			= "typeid";
	public final static String HASCHILDREN		= "haschildren";
	public final static String LEVEL			= "level";
	public final static String DELETED			= "deleted";
	public final static String HASIMAGES		= "hasimages";
	
	public final static String READABLE			= "readable";
	public final static String WRITABLE			= "writable";
	public final static String IMAGE			= "image";
	
	@Override
	public void createTable(SQLiteDatabase db){
		// The _id column autoincrements, so rows get ascending ids in insert order; every flag
		// column is an INTEGER defaulting to 0, while dataid and image may be null.
		db.execSQL("CREATE TABLE " + TABLENAME + " ( " +
		// MANUAL SORT ID
		SORTID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
		TYPEID + " INTEGER NOT NULL, " +
		DATAID + " TEXT NULL, " +
		DISPLAYNAME + " TEXT NOT NULL, " + 
		DELETED + " INTEGER NOT NULL DEFAULT 0, " +
		WRITABLE + " INTEGER NOT NULL DEFAULT 0, " +
		READABLE + " INTEGER NOT NULL DEFAULT 0, " +
		HASCHILDREN + " INTEGER NOT NULL DEFAULT 0, " +
		IMAGE + " TEXT NULL, " +
		LEVEL + " INTEGER NOT NULL DEFAULT 0, "+
		HASIMAGES + " INTEGER NOT NULL DEFAULT 0" +
		");");
	}
	@Override
	public void clearCache(SQLiteDatabase db){
		db.execSQL("DELETE FROM " + TABLENAME);
	}
	
	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.DATATREE;
	}

}
