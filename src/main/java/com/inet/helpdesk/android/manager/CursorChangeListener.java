package com.inet.helpdesk.android.manager;

import android.database.Cursor;

/**
 * Used for the push content change.
 * 
 */
public interface CursorChangeListener {

	/**
	 * Will be called if a assigned cursor change his content.
	 * 
	 * @param c the changed cursor
	 */
	public void cursorChanged(Cursor c);
	
}
