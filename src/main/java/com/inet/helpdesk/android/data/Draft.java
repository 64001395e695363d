/*
 * Holds an unsent ticket draft as a map from string keys to string values, with the ticket ID kept
 * under its own key and typed getters parsing values on read. The edit and answer markers exclude
 * each other, since setting one removes the other. loadDraft reads every key/value row from the
 * draft content URI into a new Draft that starts with ticket ID 0, which a row with key
 * DRAFT_TICKETID replaces.
 */
package com.inet.helpdesk.android.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.inet.helpdesk.android.content.ContentType;

import java.io.Serializable;
import java.util.HashMap;

public class Draft implements Serializable {
	private static final long serialVersionUID = -3154088572070175103L;
	private static final String KEY_TICKETID = "DRAFT_TICKETID";
	private static final String KEY_EDIT = "DRAFT_EDIT";
	private static final String KEY_ANSWER = "DRAFT_ANSWER";
	public static final String KEY_DESCRIPTION = "DRAFT_DESCRIPTION";
	public static final String KEY_ATTACHMENTS = "DRAFT_ATTACHMENTS";
	public static final String KEY_SIGNATURE = "DRAFT_SIGNATURE";
	public static final String KEY_SUBJECT = "DRAFT_SUBJECT";
	public static final String KEY_RECIPIENTS_TO = "DRAFT_TO";
	public static final String KEY_RECIPIENTS_CC = "DRAFT_CC";
	public static final String KEY_EFFORT = "DRAFT_EFFORT";
	public static final String KEY_ACTION = "DRAFT_ACTION";
	public static final String KEY_SENDER = "DRAFT_SENDER";
	public static final String KEY_DUEDATE = "DRAFT_DUEDATE";
	public static final String KEY_CURSOR_POS = "DRAFT_CURSOR_POS";
	private final HashMap<String, String> values = new HashMap<String, String>();

	public Draft(int ticketID) {
		this.values.put(KEY_TICKETID, String.valueOf(ticketID));
	}

	public int getTicketID() {
		String id = this.values.get(KEY_TICKETID);
		// addValue can overwrite this key; a null or non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(id);
	}

	public void addValue(String key, String value) {
		this.values.put(key, value);
	}

	public HashMap<String, String> getValues() {
		return values;
	}

	public void setEditDraft() {
		this.values.remove(KEY_ANSWER);
		this.values.put(KEY_EDIT, Boolean.TRUE.toString());
	}

	public void setAnswerDraft() {
		this.values.remove(KEY_EDIT);
		this.values.put(KEY_ANSWER, Boolean.TRUE.toString());
	}
	
	public boolean isEditDraft() {
		String edit = this.values.get(KEY_EDIT);
		// An absent marker reads as false; equalsIgnoreCase also accepts "TRUE".
		return Boolean.TRUE.toString().equalsIgnoreCase(edit);
	}
	
	public boolean isAnswerDraft() {
		String answer = this.values.get(KEY_ANSWER);
		return Boolean.TRUE.toString().equalsIgnoreCase(answer);
	}
	
	/**
	 * The default is used only when the key is absent; a present but non-numeric value throws
	 * NumberFormatException.
	 */
	public int getIntValue(String key, int defaultvalue) {
		String value = this.values.get(key);
		if(value == null) {
			return defaultvalue;
		} else {
			return Integer.parseInt(value);
		}
	}

	public long getLongValue(String key, long defaultvalue) {
		String value = this.values.get(key);
		if(value == null) {
			return defaultvalue;
		} else {
			return Long.parseLong(value);
		}
	}

	public String getStringValue(String key, String defaultvalue) {
		String value = this.values.get(key);
		if(value == null) {
			return defaultvalue;
		} else {
			return value;
		}
	}

	/**
	 * Returns null when the provider gives no cursor or no rows; otherwise later rows with the
	 * same key overwrite earlier ones.
	 */
	public static Draft loadDraft(Context context) {
		Draft result = null;
		
		Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.DRAFT);
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if(cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			result = new Draft(0);
			int keyIndex = cursor.getColumnIndex("key");
			int valueIndex = cursor.getColumnIndex("value");
			do {
				String key = cursor.getString(keyIndex);
				String value = cursor.getString(valueIndex);
				result.addValue(key, value);
			} while (cursor.moveToNext());
		}
		// Closes the cursor on every path where one was returned.
		if(cursor != null) {
			cursor.close();
		}
		
		return result;
	}
	
}
