/*
 * Defines the local actions table, empties it when the ACTIONS cache is cleared, and turns a row
 * back into an Action. Flags are stored as INTEGER with a default of 0, and createFromCursor reads
 * any nonzero value as true.
 */
package com.inet.helpdesk.android.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.inet.helpdesk.core.model.ticket.Action;

public class TblAction implements DBManager
{
    public static final String TABLENAME = "tblaction";
    
    public static final String ID = "_id";
    
    public static final String ACTIONNAME = "actionname";
    
    public static final String INTERN = "intern";
    
    public static final String SYSTEMSTEP = "systemStep";
    
    public static final String DELETED = "deleted";
    
    public static final String SPECIAL = "special";
    
    public static final String STATEID = "stateId";
    
    public TblAction()
    {
        // nothing to do
    }
    
    public void createTable( SQLiteDatabase db )
    {
        // _id is a plain column with no key or unique constraint, so uniqueness depends on what
        // gets inserted. special and stateId have no default and must be supplied. stateId is what
        // the provider joins to tblstate._id.
        db.execSQL( "CREATE TABLE " + TABLENAME + " ( " + ID + " INTEGER NOT NULL, " + ACTIONNAME + " TEXT NOT NULL, " + INTERN + " INTEGER NOT NULL DEFAULT 0, " + "" + SYSTEMSTEP
            + " INTEGER NOT NULL DEFAULT 0, " + DELETED + " INTEGER NOT NULL DEFAULT 0, " + SPECIAL + " INTEGER NOT NULL, " + STATEID + " INTEGER NOT NULL );" );
    }
    
    @Override
    public void clearCache( SQLiteDatabase db )
    {
        db.execSQL( "DELETE FROM " + TABLENAME );
    }
    
    @Override
    public HDMobileDB.CACHE getCacheType()
    {
        return HDMobileDB.CACHE.ACTIONS;
    }
    
    public static Action createFromCursor( Cursor cursor )
    {
        // This reads whatever row the cursor is positioned on, so the caller must move the cursor
        // first. A null, closed or empty cursor gives null.
        if( cursor != null && !cursor.isClosed() && cursor.getCount() > 0 )
        {
            int id = cursor.getInt( cursor.getColumnIndex( ID ) );
            String name = cursor.getString( cursor.getColumnIndex( ACTIONNAME ) );
            int stateId = cursor.getInt( cursor.getColumnIndex( STATEID ) );
            boolean systemstep = cursor.getInt( cursor.getColumnIndex( SYSTEMSTEP ) ) != 0;
            boolean internalStep = cursor.getInt( cursor.getColumnIndex( INTERN ) ) != 0;
            boolean deleted = cursor.getInt( cursor.getColumnIndex( DELETED ) ) != 0;
            int special = cursor.getInt( cursor.getColumnIndex( SPECIAL ) );
            
            return new Action( id, name, stateId, systemstep, internalStep, deleted, special );
        }
        else
        {
            return null;
        }
    }
}
