/*
 * Serves read-only rows from HDMobileDB by content type. Each ContentType name, alone or followed
 * by one more path segment, is matched to its ordinal. query turns that ordinal back into the
 * type, chooses a table or join and a default sort order, and runs the query on the readable
 * database. insert and getType return null, update reports zero rows, and delete throws.
 */
package com.inet.helpdesk.android.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.inet.helpdesk.android.logging.HDLog;

public class HDContentProvider extends ContentProvider
{
    
    public static final String AUTHORITY = "com.inet.helpdesk.android.CONTENT";
    
    public static final String CONTENT_URI = "content://" + AUTHORITY;
    
    private static final UriMatcher URIMATCHER = new UriMatcher( UriMatcher.NO_MATCH );
    
    static
    {
        // The match code is the enum ordinal, so query can index ContentType.values() directly,
        // and NO_MATCH (-1) cannot collide with it. For example, the path "TICKETS/5" matches the
        // second pattern and yields 7, the ordinal of TICKETS. The extra segment is not used by
        // query.
        for( ContentType ct : ContentType.values() )
        {
            URIMATCHER.addURI( AUTHORITY, ct.name(), ct.ordinal() );
            URIMATCHER.addURI( AUTHORITY, ct.name() + "/*", ct.ordinal() );
        }
    }
    
    private HDMobileDB db;
    
    @Override
    public boolean onCreate()
    {
        // Uses the process-wide helper. Tables are created or upgraded lazily on the first
        // getReadableDatabase call in query.
        db = HDMobileDB.getInstance( getContext().getApplicationContext() );
        return true;
    }
    
    @Override
    public String getType( Uri uri )
    {
        return null;
    }
    
    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
        return null;
    }
    
    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
        // Every URI gets an exception here, not a count of zero.
        throw new IllegalArgumentException( "Don't use the delete statement of this content provider" );
    }
    
    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        
        int uriType = URIMATCHER.match( uri );
        if( uriType == UriMatcher.NO_MATCH )
        {
            return null;
        }
        ContentType type = ContentType.values()[uriType];
        
        // Types without a case here, such as TICKETGROUPS, reach default and return null, and
        // CACHE returns null because it has no table. A sortOrder passed by the caller always wins
        // over the defaults set below.
        switch( type )
        {
            case GROUPTREE:
                queryBuilder.setTables( "tblgrouptree" );
                break;
            case USER:
                // Each user row is joined to field information where its key equals the field
                // column, and users without a match are kept.
                queryBuilder.setTables( "tbluser LEFT OUTER JOIN tblfieldinformation ON key=field" );
                break;
            case USERPERMISSIONINFO:
                queryBuilder.setTables( "tbluserpermissionsinfo" );
                break;
            case FIELDINFORMATION:
                queryBuilder.setTables( "tblfieldinformation" );
                break;
            case PRIORITY:
                queryBuilder.setTables( "tblpriority" );
                break;
            case STATE:
                queryBuilder.setTables( "tblstate" );
                break;
            case TICKETS:
                String tabledummy1 = "tbltickets LEFT OUTER JOIN tblstate ON tbltickets.status=tblstate._id";
                // Only the exact selection "ticketid=?" keeps the plain join of tickets and
                // states. Any other selection, including none, wraps that join as subquery
                // tblDummy and inner-joins tblticketgroup on the ticket id. Each ticket then
                // appears once per group link, tickets without a link drop out, and the default
                // order follows tblticketgroup._id.
                if( selection == null || selection.length() == 0 || !selection.equals( "ticketid=?" ) )
                {
                    String dummyTable = "(" + tabledummy1 + ") AS tblDummy";
                    tabledummy1 = dummyTable
                        + " JOIN tblticketgroup ON tblticketgroup.tid=tblDummy.ticketid";
                    
                    if( sortOrder == null )
                    {
                        sortOrder = "tblticketgroup._id";
                    }
                }
                queryBuilder.setTables( tabledummy1 );
                break;
            case ATTACHMENTS:
                queryBuilder.setTables( TblAttachments.TABLENAME );
                if( sortOrder == null )
                {
                    sortOrder = TblAttachments.LASTMODIFIED;
                }
                break;
            case TICKETUSER:
                queryBuilder.setTables( "tblticketuser" );
                if( sortOrder == null )
                {
                    sortOrder = "_id";
                }
                break;
            case REASTEPS:
                queryBuilder.setTables( "tblreastep LEFT OUTER JOIN tblstate ON tblreastep.status=tblstate._id" );
                if( sortOrder == null )
                {
                    sortOrder = "tblreastep._id DESC";
                }
                break;
            case ACTIONS:
                queryBuilder.setTables( TblAction.TABLENAME + " LEFT OUTER JOIN tblstate ON " + TblAction.TABLENAME + "." + TblAction.STATEID + "=tblstate._id" );
                if( sortOrder == null )
                {
                    // Action names sort case-insensitively by default.
                    sortOrder = TblAction.TABLENAME + "." + TblAction.ACTIONNAME + " COLLATE NOCASE";
                }
                break;
            case EMAILUSERS:
                queryBuilder.setTables( "tblemailuser" );
                if( sortOrder == null )
                {
                    sortOrder = "tblemailuser._id";
                }
                break;
            case REQUESTUSERS:
                queryBuilder.setTables( "tblrequestuser" );
                if( sortOrder == null )
                {
                    sortOrder = "tblrequestuser._id";
                }
                break;
            case DATATREE:
                queryBuilder.setTables( "tbldatatree" );
                if( sortOrder == null )
                {
                    sortOrder = "tbldatatree._id ASC";
                }
                break;
            case CACHE:
                // there is no table for the cache type
                return null;
            case DRAFT:
                queryBuilder.setTables( "tbldraft" );
                break;
            case USERSINTICKET:
                // Steps are joined to users by sender name, keeping only user rows whose key
                // matches USERDATA_DISPLAYNAME. DISTINCT collapses the repeats when one user wrote
                // many steps.
                queryBuilder.setTables( "tblreastep INNER JOIN tbluser ON tblreastep.sendername=tbluser.username AND key LIKE 'USERDATA_DISPLAYNAME'" );
                queryBuilder.setDistinct( true );
                break;
            default:
                HDLog.i( "THERE IS NO CONTENT PROVIDER CURSOR FOR CONTENT TYPE '" + type + "'!" );
                return null;
        }
        
        SQLiteDatabase database = db.getReadableDatabase();
        // There is no grouping or having clause, and the projection, selection and arguments pass
        // straight through from the caller.
        Cursor cursor = queryBuilder.query( database, projection, selection, selectionArgs, null, null, sortOrder );
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri( getContext().getContentResolver(), uri );
        
        // The cursor is registered on the requested URI, so observers refresh when a change is
        // signalled for it.
        return cursor;
    }
    
    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
        return 0;
    }
}
