/*
 * Defines the local ticket attachments table, which is emptied when the TICKETATTACHMENTS cache is
 * cleared.
 */
package com.inet.helpdesk.android.content;

import android.database.sqlite.SQLiteDatabase;

public class TblAttachments implements DBManager
{
    
    public static final String TABLENAME = "tblticketattachments";
    
    public static final String ID = "_id";
    
    public static final String SERVERPATH = "serverpath";
    
    public static final String NAME = "name";
    
    public static final String DISPLAYNAME = "displayname";
    
    public static final String TICKETID = "ticketid";
    
    public static final String REAID = "reaid";
    
    public static final String SIZE = "size";
    
    public static final String LASTMODIFIED = "lastmodified";
    
    public TblAttachments()
    {
        // nothing to do
    }
    
    public void createTable( SQLiteDatabase db )
    {
        // _id comes from AUTOINCREMENT, so inserts leave it out. ticketid and reaid may be null,
        // and all other columns are required. lastmodified is the provider's default sort for
        // attachment queries.
        db.execSQL( "CREATE TABLE " + TABLENAME + " ( " + ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + SERVERPATH + " TEXT NOT NULL, " + NAME + " TEXT NOT NULL,"
            + " " + DISPLAYNAME + " TEXT NOT NULL, " + TICKETID + " INTEGER, " + REAID + " INTEGER, " + SIZE + " INTEGER NOT NULL, " + LASTMODIFIED
            + " INTEGER NOT NULL);" );
    }
    
    @Override
    public void clearCache( SQLiteDatabase db )
    {
        db.execSQL( "DELETE FROM " + TABLENAME );
    }
    
    @Override
    public HDMobileDB.CACHE getCacheType()
    {
        return HDMobileDB.CACHE.TICKETATTACHMENTS;
    }
    
}
