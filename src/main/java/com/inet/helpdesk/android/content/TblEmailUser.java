/*
 * Caches e-mail recipients with display name, address, a normalized text form and an optional
 * numeric user id, and reports the table as the EMAILUSERS cache.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblEmailUser implements DBManager {

	public final static String TABLENAME        = "tblemailuser";
	public final static String ID        		= "_id";
	public final static String DISPLAYNAME      = "displayname";
	public final static String EMAIL            = "email";
	public final static String NORMALIZED		= "normalized";
	public final static String USERID  			= "userid";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		// Only userid may be null; the _id autoincrements, so the schema does not reject duplicate
		// addresses.
		db.execSQL("CREATE TABLE " + TABLENAME + " ( " +
				ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				DISPLAYNAME + " TEXT NOT NULL, " + 
				EMAIL + " TEXT NOT NULL, " +
				NORMALIZED + " TEXT NOT NULL, " +
				USERID + " INTEGER " +
				")");
	}

	@Override
	public void clearCache(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + TABLENAME);
		
	}

	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.EMAILUSERS;
	}

}
