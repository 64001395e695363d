/*
 * Refreshes the cached tree of entries for one group type in the local tbldatatree table from the
 * server. Inside a single transaction, rows of that type are deleted. Every returned entry, and
 * recursively each of its children, is then inserted depth-first with its nesting level; type 1
 * also gets a leading unnamed row. The content URI for the type is notified in a finally block
 * whether or not the refresh worked. A SUCCESS reply with the new base URL follows only on normal
 * completion.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.plugins.mobilerpc.data.DataListRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.DataListResponseData;

import java.util.ArrayList;

/**
 * MessageHandler implementation for retrieving tree data.
 *
 */
public class TreeDataRequestHandler implements MessageHandler {

    @Override
    public void handle( final Context context, RPCClient rpcClient, PreferencesManager preferencesManager, HDMobileDB hdDB, Message callingMessage, Messenger replyToMessenger ) throws Throwable {
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }

		int groupType = MessageBuilder.getParameter( callingMessage, MessageParameter.GROUPTYPE_PRIMARY, Integer.class ).intValue();
        try {
            // Opened before the network call; if executeRequest throws, the transaction never
            // starts and the cached rows stay as they were.
            SQLiteDatabase sqdata = hdDB.getWritableInstance();
            DataListResponseData dataResponse = rpcClient.executeRequest( "mobile_getdata", new DataListRequestData( groupType ), DataListResponseData.class, callingMessage );

            ArrayList<Entry> resp = dataResponse.getResourceList();

            try {
                sqdata.beginTransaction();
                // groupType is an int, so the concatenation can only add digits to the statement.
                sqdata.execSQL( "DELETE FROM tbldatatree WHERE typeid=" + groupType );
                // A null or empty list still commits the delete, leaving no rows for this type.
                if( resp != null ) {
                    if( resp.size() > 0 ) {
                        SQLiteStatement stmt = sqdata.compileStatement(
                                "INSERT INTO tbldatatree (typeid, dataid, displayname, deleted, writable, readable, image, level, haschildren) VALUES (?,?,?,?,?,?,?,?,?);" );
                        boolean hasImages = false;
                        // Example: for type 1 the entry has id 0, so writeEntry stores NULL as its
                        // dataid and this row stands for the 'no category' choice.
                        if( groupType == 1 ) {
                            // write an entry with empty name that represents the 'no category'
                            Entry em = new Entry( 1, 0, "" );
                            em.setDeleted( false );
                            em.setReadable( true );
                            em.setWriteable( true );
                            hasImages |= this.writeEntry( stmt, em, 0 );
                        }

                        for( Entry e : resp ) {
                            if( Thread.currentThread().isInterrupted() ) {
                                // Returning here skips setTransactionSuccessful, so endTransaction
                                // rolls back the delete and every insert and keeps the old rows;
                                // the outer finally still notifies, but no reply is sent.
                                return;
                            }
                            hasImages |= this.writeEntry( stmt, e, 0 );
                        }

                        stmt.close();

                        if( hasImages ) {
                            // Marks every row of the type, including the unnamed row, once any
                            // top-level entry has a non-empty image name.
                            sqdata.execSQL( "UPDATE tbldatatree SET hasimages=1 WHERE typeid=" + groupType );
                        }
                    }
                    if( Thread.currentThread().isInterrupted() ) {
                        return;
                    }
                }

                sqdata.setTransactionSuccessful();
            } finally {
                sqdata.endTransaction();
            }

        } finally {
            context.getContentResolver().notifyChange( Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.DATATREE.name() + "/" + groupType ), null );
        }
        //Send a message back to the caller to notify them of the success
		MessageBuilder mb = new MessageBuilder( MessageType.SUCCESS, callingMessage.what );
		mb.addParameter( MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString() );
        replyToMessenger.send( mb.create() );
    }

	/**
	 * Binds one entry to the nine insert parameters, executes the statement, then recurses into
	 * the children with level plus one; a root is written at level 0, its child at 1, a grandchild
	 * at 2. The one compiled statement is rebound for each row.
	 */
	private boolean writeEntry( SQLiteStatement stmt, Entry em, int level ) {
		int mTypeID = em.getTypeId();
        boolean hasImages = false;

		stmt.bindLong( 1, mTypeID );
		if( mTypeID == 1 && em.getId() == 0 ) {
			// store null instead of 0
			stmt.bindNull( 2 );
        } else {
            // A string key takes precedence; otherwise the numeric id is stored as text, so id 42
            // with no string key gives "42".
            stmt.bindString( 2, em.getStringKey() != null ? em.getStringKey() : String.valueOf( em.getId() ) );
        }

		// Android's bindString rejects null with IllegalArgumentException, so each entry needs a
		// display name.
		stmt.bindString( 3, em.getDisplayName() );
		stmt.bindLong( 4, em.isDeleted() ? 1 : 0 );
		stmt.bindLong( 5, em.isWriteable() ? 1 : 0 );
		stmt.bindLong( 6, em.isReadable() ? 1 : 0 );
		String img = em.getImageName();
		if( img != null ) {
			stmt.bindString( 7, img );
			hasImages |= img.length() > 0;
		} else {
			stmt.bindNull( 7 );
		}
		stmt.bindLong( 8, level );
		// haschildren is 1 only for a non-empty child list, matching the recursion condition
		// below.
		stmt.bindLong( 9, (em.getChildren() != null && em.getChildren().size() > 0) ? 1 : 0 );
		stmt.execute();

		if( em.getChildren() != null && em.getChildren().size() > 0 ) {
			for( Entry child : em.getChildren() ) {
				this.writeEntry( stmt, child, level + 1 );
			}
		}
		// True only when this entry's own image name is non-empty; the values returned by the
		// child calls above are not folded in.
		return hasImages;
    }

}
