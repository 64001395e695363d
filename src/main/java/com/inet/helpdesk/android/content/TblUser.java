/*
 * Caches users as one row per user name and data key with the value as JSON text, rebuilds a User
 * from such rows, and derives the identifier TblTicket stores as the owner user name.
 */
package com.inet.helpdesk.android.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;

public class TblUser implements DBManager {
	
	public final static String TABLENAME        = "tbluser";
	
	public final static String USERNAME         = "username";
	public final static String KEY 		 		= "key";
	public final static String VALUE 		 		= "value";
	
	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL(	"CREATE TABLE " +  TABLENAME +  " ( " +
		USERNAME + " TEXT NOT NULL, " + 
		KEY + " TEXT NOT NULL, " + 
		VALUE + " TEXT NOT NULL, " +
		"PRIMARY KEY(" + USERNAME + ", " + KEY +")" +
		");");
	}

	@Override
	public void clearCache(SQLiteDatabase db) {
		db.execSQL("DELETE FROM " + TABLENAME);
	}

	@Override
	public HDMobileDB.CACHE getCacheType() {
		return HDMobileDB.CACHE.USERS;
	}

	/**
	 * Null user gives null; a user id of 17 gives "17", and only without an id does the user name
	 * come back.
	 */
	public static String getUserNameOrID(User user) {
		if ( user == null ) return null;
		final Integer useridValue = user.getValue(Field.USERDATA_USERID, Integer.class);
		if ( useridValue != null ) return useridValue.toString();
		else return user.getUserName();
	}

	/**
	 * Returns null for a null, closed or empty cursor; every row becomes a DataField named by its
	 * key and filled from its JSON value, all added to one User, so the query decides whose rows
	 * are read.
	 */
	public static User createFromCursor(Cursor c) {
		if(c == null || c.isClosed() || c.getCount()<=0 ) return null;
		int col = c.getColumnIndex(TblUser.KEY);
		int col2 = c.getColumnIndex(TblUser.VALUE);
		
		User u = new User();

		if(c.moveToFirst()){
			do {
				DataField dat= new DataField(c.getString(col), null);
				String json = c.getString(col2);
				dat.setJsonValue(json);  
				u.addData(dat);
			} while(c.moveToNext());
		}
		return u;
	}

}
