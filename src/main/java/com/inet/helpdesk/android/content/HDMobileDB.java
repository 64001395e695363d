/*
 * Single shared SQLite helper for the local cache database. Table creation is delegated to the
 * DBManager of each ContentType that has one. clearCache empties the tables whose manager reports
 * the requested cache type. Any version change drops every table whose name starts with "tbl" and
 * recreates them, so all cached data is discarded rather than migrated.
 */
package com.inet.helpdesk.android.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HDMobileDB extends SQLiteOpenHelper
{
    
    /**
     * Available cache types
     */
    public static enum CACHE
    {
        USERS, GROUPTREE, TICKETS, TICKETGROUP, STATICDATA, REASTEPS, TICKETUSERS, EMAILUSERS, TICKETATTACHMENTS, ACTIONS, DATATREE, REQUESTUSERS, DRAFT;
    }
    
    private static final String DB_NAME = "hdmobile";
    
    /**
     * Changing this value triggers onUpgrade on the next open, which wipes and rebuilds all
     * tables.
     */
    private static final int DB_VERSION = 70;
    
    private SQLiteDatabase writabelDB = null;
    
    private static HDMobileDB INSTANCE = null;
    
    private HDMobileDB( final Context context )
    {
        super( context, DB_NAME, null, DB_VERSION );
    }
    
    public synchronized static HDMobileDB getInstance( final Context context )
    {
        // The context of the first caller is kept for the life of the process.
        if( INSTANCE == null )
        {
            INSTANCE = new HDMobileDB( context );
        }
        return INSTANCE;
    }
    
    @Override
    public void onCreate( SQLiteDatabase db )
    {
        // CACHE and USERSINTICKET have no handler, so they get no table.
        for( ContentType type : ContentType.values() )
        {
            DBManager manager = type.getHandler();
            if( manager != null )
            {
                manager.createTable( db );
            }
        }
    }
    
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // return immediatly if version numbers are the same
        if( oldVersion == newVersion )
        {
            return;
        }
        // drop all tables
        Cursor cursor = db.rawQuery( " SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'tbl%' ", null );
        if( cursor != null )
        {
            while( cursor.moveToNext() )
            {
                db.execSQL( "DROP TABLE IF EXISTS '" + cursor.getString( 0 ) + "'" );
            }
            cursor.close();
        }
        // create new tables
        onCreate( db );
    }
    
    /**
     * Remove all data from the given cache
     * @param cache The type of cache to delete.
     */
    public void clearCache( final CACHE cache )
    {
        SQLiteDatabase db = getWritableInstance();
        for( ContentType type : ContentType.values() )
        {
            DBManager manager = type.getHandler();
            if( manager != null )
            {
                // Several managers may share one cache type, and each matching table is cleared.
                if( cache == manager.getCacheType() )
                {
                    manager.clearCache( db );
                }
            }
        }
    }
    
    public synchronized SQLiteDatabase getWritableInstance()
    {
        // The handle is reopened when it has been closed elsewhere. Synchronization makes
        // concurrent callers share one handle.
        if( writabelDB == null || !writabelDB.isOpen() )
        {
            writabelDB = this.getWritableDatabase();
        }
        return writabelDB;
    }
}
