/*
 * Defines the SQLite table that caches the current user's permission info and turns one of its
 * rows back into a UserPermissionsInfo. The DBManager methods let the database helper create and
 * empty the table and learn its cache type. createFromCursor reads the row the caller's cursor is
 * on; the two flags are stored as text and parsed as booleans, and the permissions as an integer.
 */
package com.inet.helpdesk.android.content;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;

import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.core.model.user.UserPermissionsInfo;

public class TblUserPermissionsInfo implements DBManager {
	
	/**
	 * the name of the table
	 */
	public static final String TABLENAME = "tbluserpermissionsinfo";

	public static final String DISPATCHER = "dispatcher";

	public static final String RESOURCEMEMBER = "resourcemember";

	public static final String PERMISSIONS = "permissions";
	
	public TblUserPermissionsInfo() {
	}

	@Override
	public void createTable(SQLiteDatabase db) {
		// All three columns are NOT NULL; the flag columns are TEXT, so any stored text other than
		// "true" (in any case) reads back as false through Boolean.parseBoolean.
		db.execSQL("CREATE TABLE " + TABLENAME + " ( " + 
	            DISPATCHER + " TEXT NOT NULL, " + 
				RESOURCEMEMBER + " TEXT NOT NULL, " + 
	            PERMISSIONS + " INTEGER NOT NULL" + 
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

	/**
	 * build a {@link UserPermissionsInfo} from the given cursor
	 * 
	 * @param cursor
	 * @return
	 */
	public static UserPermissionsInfo createFromCursor(Cursor cursor) {
	    UserPermissionsInfo permissionsInfo = new UserPermissionsInfo();
		// A closed cursor yields a default-constructed object, and a cursor not positioned on a
		// row throws CursorIndexOutOfBoundsException, which is only logged, so the caller gets an
		// object holding whatever fields were set before the failure.
		try {
		    if (!cursor.isClosed()) {
		        permissionsInfo.setDispatcher(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(DISPATCHER))));
		        permissionsInfo.setResourceMember(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(RESOURCEMEMBER))));
		        permissionsInfo.setPermissions(cursor.getInt(cursor.getColumnIndex(PERMISSIONS)));
    		}
		} catch (CursorIndexOutOfBoundsException ioobe) {
			HDLog.i("Error with cursor, maybe a rotation during login", ioobe);
		}
		return permissionsInfo;
	}
}
