/*
 * Caches pairs of field name and display name and turns a query result back into one
 * FieldInformation object; the table belongs to the STATICDATA cache.
 */
package com.inet.helpdesk.android.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.inet.helpdesk.shared.model.FieldInformation;

public class TblFieldInformation implements DBManager{

	public final static String TABLENAME        = "tblfieldinformation";
	public final static String FIELD        	= "field";
	public final static String DISPLAYNAME      = "displayname";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL(	"CREATE TABLE " +  TABLENAME +  " ( " +
		FIELD + " TEXT NOT NULL, " + 
		DISPLAYNAME + " TEXT NULL" +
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
	 * Returns null for a null, closed or empty cursor; otherwise adds every row's field and
	 * display name to a new FieldInformation, so display names may arrive as null from the
	 * nullable column, and the cursor stays open for the caller.
	 */
	public static FieldInformation createFromCursor(Cursor c) {
		if(c == null || c.isClosed() || c.getCount()<=0 ) return null;
		int col = c.getColumnIndex(TblFieldInformation.FIELD);
		int col2 = c.getColumnIndex(TblFieldInformation.DISPLAYNAME);
		
		FieldInformation info = new FieldInformation("");
		if(c.moveToFirst()){
			do {
				String fieldName = c.getString(col);
				String fieldNameDisplay = c.getString(col2);
				info.addFieldDisplayName(fieldName, fieldNameDisplay);
			} while(c.moveToNext());
		}
		return info;
	}

	
}
