package com.inet.helpdesk.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Caches the last search query together with the search id the server returned for it. The UI
 * clears it and the service reads and writes it, so it is kept in SharedPreferences that every
 * process of the app reloads.
 */
public class SearchManager {

    private static final String PREF_NAME = "searchCache";

    private static final String KEY_QUERY = "query";

    private static final String KEY_SEARCHID = "searchId";

    private SharedPreferences preferences;

    public SearchManager( Context context ) {
        preferences = context.getSharedPreferences( PREF_NAME, Context.MODE_MULTI_PROCESS );
    }

    /**
     * @return the cached search query, or null if none is cached
     */
    public String getSearchQuery() {
        return preferences.getString( KEY_QUERY, null );
    }

    /**
     * @return the cached search id, or -1 if none is cached
     */
    public int getSearchID() {
        return preferences.getInt( KEY_SEARCHID, -1 );
    }

    /**
     * Stores the search id and its query. A null query removes the cached query.
     *
     * @param searchId the search id of the server
     * @param searchQuery the query, may be null
     */
    public void insertIntoCache( int searchId, String searchQuery ) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt( KEY_SEARCHID, searchId );
        if( searchQuery == null ) {
            edit.remove( KEY_QUERY );
        } else {
            edit.putString( KEY_QUERY, searchQuery );
        }
        edit.commit();
    }

    /**
     * Removes the cached query and search id.
     */
    public void clearCache() {
        preferences.edit().clear().commit();
    }
}
