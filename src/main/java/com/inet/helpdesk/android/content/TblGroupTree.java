/*
 * Defines the cached group tree table, whose rows point to their parent through parentgroupkey and
 * carry counts, access flags, level, version and the tree mode they belong to. isAllParentID
 * recognises parent ids of the synthetic "show all" nodes by testing for SHOW_ALL_PREFIX.
 * clearCache empties the table and getCacheType reports it as the GROUPTREE cache.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblGroupTree implements DBManager {

	// Prefix of the IDs of the static "show all" group nodes.
	public final static String SHOW_ALL_PREFIX  	= "com.inet.helpdesk.android.showall_";
	
	public final static String TABLENAME        	= "tblgrouptree";
	
	public final static String SORTID         	= "_id";
	public final static String GROUPTREEMODE 		= "grouptreemode";
	public final static String GROUPID          	= "groupid";
	public final static String TYPEID			 	= "typeid";
	public final static String PARENTGROUPKEY     	= "parentgroupkey";
	public final static String GROUPKEY		 	= "groupkey";
	public final static String DISPLAYNAME      	= "displayname";
	public final static String UNREADCOUNT   		= "unreadcount";
	public final static String NUMBEROFTICKETS	= "numberoftickets";
	public final static String DELETED			= "deleted";
	public final static String WRITABLE			= "writable";
	public final static String READABLE			= "readable";
	public final static String HASCHILDREN		= "haschildren";
	public final static String IMAGE			 	= "image";
	public final static String LEVEL			 	= "level";
	public final static String VERSION 			= "version";
	

	@Override
	public void createTable(SQLiteDatabase db){
		// groupid, displayname and grouptreemode have no default and must be given on insert;
		// typeid defaults to 1, version to -1 and the counters and flags to 0.
		db.execSQL("CREATE TABLE " + TABLENAME +" ( " +
		// MANUAL SORT ID
		SORTID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
		GROUPID + " TEXT NOT NULL, " +
		TYPEID + " INTEGER NOT NULL DEFAULT 1, " +
		PARENTGROUPKEY + " TEXT NULL, " +
		GROUPKEY + " TEXT NULL, " +
		DISPLAYNAME + " TEXT NOT NULL, " +
		UNREADCOUNT + " INTEGER NOT NULL DEFAULT 0, " +
		NUMBEROFTICKETS + " INTEGER NOT NULL DEFAULT 0, " +
		DELETED + " INTEGER NOT NULL DEFAULT 0, " +
		WRITABLE + " INTEGER NOT NULL DEFAULT 0, " +
		READABLE + " INTEGER NOT NULL DEFAULT 0, " +
		HASCHILDREN + " INTEGER NOT NULL DEFAULT 0, " +
		IMAGE + " TEXT NULL, " +
		LEVEL + " INTEGER NOT NULL DEFAULT 0, "+
		VERSION + " INTEGER NOT NULL DEFAULT -1, "+ 
		GROUPTREEMODE + " TEXT NOT NULL" +
		");");
	}

	@Override
	public void clearCache(SQLiteDatabase db){
		db.execSQL("DELETE FROM " + TABLENAME);
	}

	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.GROUPTREE;
	}

	
	/**
	 * Null yields false; a parent id of SHOW_ALL_PREFIX followed by any suffix, such as the prefix
	 * plus "42", yields true.
	 */
	public static boolean isAllParentID ( String parentID ) {
		if ( parentID != null && parentID.startsWith( TblGroupTree.SHOW_ALL_PREFIX ) ) {
			return true;
		}
		return false;
	}
	
}
