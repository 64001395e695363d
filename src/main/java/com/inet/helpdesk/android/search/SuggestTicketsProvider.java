/*
 * Offers ticket search suggestions: the constructor configures the recent-suggestions base class,
 * onCreate fetches the helpdesk database, and query matches the typed text against stored tickets,
 * returning null instead of an empty cursor.
 */
package com.inet.helpdesk.android.search;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.logging.HDLog;

public class SuggestTicketsProvider extends SearchRecentSuggestionsProvider {
	
	public static final int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
	public final static String AUTHORITY = "com.inet.helpdesk.android.model.search.SuggestTicketsProvider"; 

	private HDMobileDB hdMobileDB;

    /**
     * setupSuggestions has to run here, before the framework calls onCreate, because the base
     * class needs its authority and mode by then.
     */
    public SuggestTicketsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
    
    @Override
    public boolean onCreate() {
    	this.hdMobileDB = HDMobileDB.getInstance(this.getContext().getApplicationContext());
        return super.onCreate();
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	final String text = uri.getLastPathSegment(); // getLastPathSegment returns text

    	// The aliases follow the search-suggestion column names. Only tickets with status 100 or
    	// above are searched, rows with the same first line collapse into one, and at most 100
    	// rows come back. Example: the text 42 becomes %42%, which matches ticket 1423 by its id.
    	Cursor c = null;
    	
    	// Query the suggestions only for tickets.
    	String query = "SELECT ticketid AS _id" +
	    		", ('#'||ticketid||' '||subject) as suggest_text_1" +
	    		", previewtext as suggest_text_2" +
	    		", \"_-1\" as suggest_shortcut_id" +
	    		", ticketid as suggest_intent_data" +
	    		" FROM tbltickets " +
	    		"LEFT OUTER JOIN tblstate ON " +
	    		"tbltickets.status=tblstate._id " +
	    		"WHERE status>=100 AND (" +
	    					"subject LIKE ? "+
	    				"OR ticketid LIKE ? "+
	    				"OR owner LIKE ? "+
	    				"OR previewtext LIKE ? "+
	    				") "+
	    				"GROUP BY suggest_text_1"+
	    				" ORDER BY suggest_text_1 COLLATE NOCASE "+
	    				"LIMIT 100;";
	    // The search text is bound as LIKE pattern instead of being concatenated into the SQL.
	    String pattern = "%" + text + "%";
	    SQLiteDatabase db = this.hdMobileDB.getReadableDatabase();
	    try {
	    	// One pattern fills all four placeholders; a SQLiteException is logged and leaves c
	    	// null, so the method returns null.
	    	c = db.rawQuery(query, new String[] { pattern, pattern, pattern, pattern });
	    } catch (SQLiteException sqle) {
	    	HDLog.i(sqle.getMessage(), sqle);
	    }
	    if(c==null) return null;
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // An empty cursor is closed before null is returned, so it is released.
        if(!c.moveToFirst()) {
        	c.close();
        	return null;
        }
        return c;
    }
}
