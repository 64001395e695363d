/*
 * Fetches a ticket's editing information from the server and caches the returned actions locally.
 * The ticket ID and last known ticket version from the message go into one
 * mobile_getticketeditinformation request, and HDFeatures decides which response type is read. A
 * returned action list replaces the ACTIONS cache and is written to tblaction inside one database
 * transaction, after which observers of the ACTIONS content URI are notified. A SUCCESS reply then
 * carries the permissions, ticket version, effort flag and the client's base URL back to the
 * caller.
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
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav1.TicketEditResponseDataV1;
import com.inet.helpdesk.android.service.handler.datav1.TicketPermissionsInfoV1;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditResponseData;

import java.util.ArrayList;

public class TicketEditInformationRequestHandler implements MessageHandler {

    @Override
    public void handle( Context context, RPCClient client, PreferencesManager preferences, HDMobileDB database,
                        Message msg, Messenger messenger ) throws Throwable {
        // Returns without any reply when the worker thread was interrupted before work began, so
        // neither a server call nor a message is produced.
        if( Thread.currentThread().isInterrupted()) {
            return;
        }

        // Content URI whose observers are notified whenever the cached actions are cleared or
        // rewritten; built from the ACTIONS enum name.
        Uri actionsUri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.ACTIONS.name() );

        int ticketID = MessageBuilder.getParameter( msg, MessageParameter.TICKET_ID, Integer.class );
        int lastticketversion = MessageBuilder.getParameter( msg, MessageParameter.LAST_TICKET_VERSION, Integer.class );

        // A last version of -1 clears the ACTIONS cache and notifies observers before the server
        // call is made, separately from the clearing done again when a list arrives.
        if( lastticketversion == -1 ) {
            database.clearCache( HDMobileDB.CACHE.ACTIONS );
            context.getContentResolver().notifyChange( actionsUri, null );
        }

        // request updated action states
        TicketEditRequestData requestData = new TicketEditRequestData( ticketID, lastticketversion );

        ArrayList<Action> actionlist;
        int returnLastTicketVersion;
        boolean returnEffortMandatory;
        TicketPermissionsInfo returnPermissions;

        HDFeatures features = new HDFeatures( msg );

        // Servers with the flexible group tree feature answer with TicketEditResponseData, others
        // with the V1 shape; both branches fill the same four locals used below.
        if( features.hasFlexibleGroupTree() ) {
            TicketEditResponseData responseData = (TicketEditResponseData)client.executeRequest(
                    "mobile_getticketeditinformation", requestData, TicketEditResponseData.class, msg );

            actionlist = responseData.getAvailableActions();
            returnLastTicketVersion = responseData.getLastTicketVersion();
            returnEffortMandatory = responseData.isEffortMandatory();
            returnPermissions = responseData.getPermissions();
        }
        else {
            TicketEditResponseDataV1 responseData = (TicketEditResponseDataV1)client.executeRequest(
                    "mobile_getticketeditinformation", requestData, TicketEditResponseDataV1.class, msg );

            actionlist = responseData.getAvailableActions();
            returnLastTicketVersion = responseData.getLastTicketVersion();
            returnEffortMandatory = responseData.isEffortMandatory();

            TicketPermissionsInfoV1 oldPermissions = responseData.getPermissions();
            // Only three flags are read from the V1 permissions; the last two constructor
            // arguments are fixed at false and true.
            returnPermissions = new TicketPermissionsInfo(
                    oldPermissions.isEditable(),
                    oldPermissions.isFinishable(),
                    oldPermissions.isAnswerable(),
                    false,
                    true );
        }

        SQLiteDatabase db = database.getWritableInstance();

        try {
            // All inserts share one transaction: if any insert throws, setTransactionSuccessful is
            // skipped and endTransaction in finally rolls the whole batch back.
            db.beginTransaction();
            // save actions
            if( actionlist != null ) {
                // Runs only when the server sent a list; a null list leaves cache and table
                // untouched, while an empty list still clears the cache and notifies observers.
                database.clearCache( HDMobileDB.CACHE.ACTIONS );

                String Q = "INSERT INTO tblaction ( _id, actionname, intern, systemStep, deleted, special, stateId ) VALUES (?,?,?,?,?,?,?);";

                // Compiled once and reused: each loop pass rebinds all seven parameters before
                // executeInsert, and the statement is closed after the loop.
                SQLiteStatement stmt = db.compileStatement( Q );

                for( Action action : actionlist ) {
                    stmt.bindLong( 1, action.getId() );
                    stmt.bindString( 2, action.getName() );
                    // Booleans are stored as 1 or 0 in columns 3 to 5.
                    stmt.bindLong( 3, action.isIntern() ? 1 : 0 );
                    stmt.bindLong( 4, action.isSystemStep() ? 1 : 0 );
                    stmt.bindLong( 5, action.isDeleted() ? 1 : 0 );
                    stmt.bindLong( 6, action.getSpecial() );
                    stmt.bindLong( 7, action.getStateId() );
                    stmt.executeInsert();
                }

                stmt.close();

                context.getContentResolver().notifyChange( actionsUri, null );
            }
            // Also reached with a null list, which commits an empty transaction.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        // The reply reuses msg.what so the caller can match it to its request.
        MessageBuilder msgBuilder = new MessageBuilder( MessageType.SUCCESS, msg.what );
        msgBuilder.addParameter( MessageParameter.TICKET_PERMISSIONS_INFO, returnPermissions );
        msgBuilder.addParameter( MessageParameter.LAST_TICKET_VERSION, returnLastTicketVersion );
        msgBuilder.addParameter( MessageParameter.EFFORT_MANDATORY, returnEffortMandatory );
        // BASE_URL is taken from the client's new location URL after the request has run.
        msgBuilder.addParameter( MessageParameter.BASE_URL, client.getNewLocationURL().toString() );
        messenger.send( msgBuilder.create() );
    }

}
