package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table handler for one content type. HDMobileDB creates all tables through it. It clears a table
 * only when that table's getCacheType matches the requested cache.
 */
public interface DBManager
{
    /**
     * Creates table to hold the database information needed for this type.
     * @param db The database
     */
    public void createTable( SQLiteDatabase db );
    
    /**
     * Removes all data from the table that is responsible for this type.
     * @param db The database
     */
    public void clearCache( SQLiteDatabase db );
    
    /**
     * The cache type that will be deleted if a cache clean occurs. 
     * 
     * @return the cache type of this table
     */
    public HDMobileDB.CACHE getCacheType();
}
