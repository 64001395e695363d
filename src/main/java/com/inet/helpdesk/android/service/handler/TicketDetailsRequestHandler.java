/*
 * Loads the full details of one ticket from the server, stores them in the local SQLite database
 * and then notifies content observers and the caller. The protocol format is chosen through
 * HDFeatures, and both branches fill the same locals. Inside one transaction it writes the ticket
 * row, the owner's user data, the other logged-in users, the reaction steps and the attachments.
 * It then reconciles each stored step's attachments flag against the received attachment list.
 * Interruption is checked between stages; any return inside the transaction skips
 * setTransactionSuccessful, so endTransaction in the finally block rolls everything back.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.util.SparseIntArray;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.content.TblTicket;
import com.inet.helpdesk.android.content.TblUser;
import com.inet.helpdesk.android.content.TimeDisplay;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav1.TicketDetailsResponseDataV1;
import com.inet.helpdesk.android.service.handler.datav1.TicketPermissionsInfoV1;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketDetailsRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketDetailsResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;
import java.util.Date;

/**
 * A MessageHandler for loading the ticket details asynchronously.
 */
public class TicketDetailsRequestHandler implements MessageHandler
{

    /**
     * Recreated from the given context at the start of every handle call; it is used only to
     * format the step dates written to tblreastep.
     */
    private TimeDisplay timeDisplay;

    @Override
    public void handle( Context context, RPCClient rpcClient, PreferencesManager preferencesManager,
                        HDMobileDB database, Message message, Messenger callback )
            throws Throwable
    {
        timeDisplay = new TimeDisplay( context );

        if( Thread.currentThread().isInterrupted() )
        {
            return;
        }

        int ticketId = MessageBuilder.getParameter( message, MessageParameter.TICKET_ID, Integer.class );
        int clientTicketVersion = MessageBuilder.getParameter( message, MessageParameter.LAST_TICKET_VERSION, Integer.class );

        // These content URIs are used only for the notifyChange calls after the transaction.
        Uri uriTickets = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETS.name() );
        Uri uriReaSteps = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.REASTEPS.name() );
        Uri uriAttachments = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.ATTACHMENTS.name() );
        Uri uriTicketUsers = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETUSER.name() );

        if( Thread.currentThread().isInterrupted() )
        {
            return;
        }

        // The writable database is obtained before the server request, but nothing is written
        // until the transaction below begins.
        SQLiteDatabase dbWrite = database.getWritableInstance();

        String htmlNoContent = "";
        ArrayList<ReaStep> reaStepResponseData;
        ArrayList<AttachmentDescription> attachmentsResponseData;
        Ticket ticketResponseData;
        ArrayList<User> loggedInUsers;

        TicketPermissionsInfo permissionInfo;

        HDFeatures hdFeatures = new HDFeatures( message );
        // Unlike the answer handler, both protocol versions send the same request object and
        // differ only in the response class.
        TicketDetailsRequestData ticketDetailsRequestData = new TicketDetailsRequestData( ticketId, clientTicketVersion );
        if( hdFeatures.hasFlexibleGroupTree() )
        {
            TicketDetailsResponseData detailsResponseData = rpcClient.executeRequest( "mobile_getticketdetails",
                                                                                      ticketDetailsRequestData,
                                                                                      TicketDetailsResponseData.class,
                                                                                      message );
            permissionInfo = detailsResponseData.getPermissions();
            reaStepResponseData = detailsResponseData.getReaSteps();
            attachmentsResponseData = detailsResponseData.getAttachments();
            ticketResponseData = detailsResponseData.getTicket();
            loggedInUsers = detailsResponseData.getOtherLoggedInUsers();
        }
        else
        {
            TicketDetailsResponseDataV1 detailsResponseDataV1 = rpcClient.executeRequest( "mobile_getticketdetails",
                                                                                          ticketDetailsRequestData,
                                                                                          TicketDetailsResponseDataV1.class,
                                                                                          message );
            TicketPermissionsInfoV1 permissionInfoV1 = detailsResponseDataV1.getPermissions();
            // This is the same mapping as in the answer handler: only three flags come from the
            // older format, and the last two arguments are fixed.
            permissionInfo = new TicketPermissionsInfo( permissionInfoV1.isEditable(),
                                                        permissionInfoV1.isFinishable(),
                                                        permissionInfoV1.isAnswerable(),
                                                        false,
                                                        true );

            reaStepResponseData = detailsResponseDataV1.getReaSteps();
            attachmentsResponseData = detailsResponseDataV1.getAttachments();
            ticketResponseData = detailsResponseDataV1.getTicket();
            loggedInUsers = detailsResponseDataV1.getOtherLoggedInUsers();
        }

        if( Thread.currentThread().isInterrupted() )
        {
            return;
        }

        // All of these statements are compiled before the try block and closed in its finally
        // block, on every exit path.
        SQLiteStatement stmtTicketUser = dbWrite.compileStatement( "INSERT OR REPLACE INTO tblticketuser ( _id,  key,  value ) VALUES (?,?,?)" );
        SQLiteStatement stmtDeleteUser = dbWrite.compileStatement( "DELETE FROM tbluser WHERE username = ?" );
        SQLiteStatement stmtInsertUserData = dbWrite.compileStatement( "INSERT OR REPLACE INTO tbluser ( username,  key,  value ) VALUES (?,?,?)" );
        // The true argument here matches the true passed to TblTicket.executeStatement when the
        // ticket row is written.
        SQLiteStatement stmtTicket = TblTicket.getTicketStatement( dbWrite, true );

        SQLiteStatement stmtReaStep = dbWrite.compileStatement( "INSERT INTO tblreastep (reastepid, actionname, content, description, sendername, startdate, status, htmlcontent, actionsystemstep, senderdisplayname, actionid ) "
                                                                + "VALUES (?,?,?,?,?,?,?,?,?,?,?);" );
        SQLiteStatement stmtReaStepAttachment = dbWrite.compileStatement( "UPDATE tblreastep SET attachments=? WHERE reastepid=?;" );

        // Check Thread.currentThread().isInterrupted() between the long running steps, so that no stale data is
        // written once the request was cancelled.

        boolean reasteps_notifyDataSetChanged = false;
        // This starts at the client's version, so if the server returns no ticket the reported
        // version stays unchanged. In that case no ticket notification is sent, unless the client
        // sent -1.
        int ticketVersion = clientTicketVersion;

        try
        {
            dbWrite.beginTransaction();

            if( ticketResponseData != null )
            {
                // The server's version replaces the client's. For example, client 5 and server 7
                // yields 7, which later triggers the ticket and step notifications.
                ticketVersion = ticketResponseData.getVersion();

                if( clientTicketVersion != -1 && ticketVersion == clientTicketVersion )
                {
                    ticketVersion = clientTicketVersion;
                }

                TblTicket.executeStatement( stmtTicket, true, context, ticketResponseData );

                // Replace the stored user data of the ticket owner.
                User creator = ticketResponseData.getValue( Field.TICKETDATA_OWNER, User.class );
                // Only an owner with a resolvable name or id gets a user record; otherwise the
                // user tables are left untouched.
                String creatorName = TblUser.getUserNameOrID( creator );

                if( creatorName != null )
                {
                    // Deleting all rows for this user before inserting means fields the server no
                    // longer sends do not linger, which INSERT OR REPLACE alone would not achieve.
                    stmtDeleteUser.bindString( 1, creatorName );
                    stmtDeleteUser.execute();
                    for( DataField dataFieldTicketUser : creator.getData() )
                    {
                        Field field = dataFieldTicketUser.getField();
                        if( field == null )
                        {
                            continue; // Unknown data => Do not insert.
                        }

                        stmtInsertUserData.bindString( 1, creatorName );
                        stmtInsertUserData.bindString( 2, field.name() );
                        stmtInsertUserData.bindString( 3, dataFieldTicketUser.getJsonValue() );
                        stmtInsertUserData.executeInsert();
                    }
                }
            }

            if( Thread.currentThread().isInterrupted() )
            {
                return;
            }

            database.clearCache( HDMobileDB.CACHE.TICKETUSERS );
            // Ids follow list positions: a user skipped for lacking a name still consumes an id.
            // For example, users [a, unnamed, b] get ids 0 and 2.
            int currentTicketUserId = 0;
            if( loggedInUsers != null && loggedInUsers.size() > 0 )
            {
                for( User ticketUser : loggedInUsers )
                {
                    if( Thread.currentThread().isInterrupted() )
                    {
                        return;
                    }

                    String ticketUserName = TblUser.getUserNameOrID( ticketUser );

                    // Do not insert data users without names.
                    if( ticketUserName == null )
                    {
                        currentTicketUserId++;
                        continue;
                    }

                    // Each known field becomes one row of (id, field name, JSON value).
                    for( DataField ticketUserUser : ticketUser.getData() )
                    {
                        Field field = ticketUserUser.getField();
                        if( field == null )
                        {
                            continue;
                        }

                        stmtTicketUser.bindLong( 1, currentTicketUserId );
                        stmtTicketUser.bindString( 2, field.name() );
                        stmtTicketUser.bindString( 3, ticketUserUser.getJsonValue() );
                        stmtTicketUser.executeInsert();
                    }

                    currentTicketUserId++;
                }
            }

            if( Thread.currentThread().isInterrupted() )
            {
                return;
            }

            if( reaStepResponseData != null )
            {
                // The step cache is cleared only when the server actually sent a step list.
                database.clearCache( HDMobileDB.CACHE.REASTEPS );

                for( int reaStepIndex = 0; reaStepIndex < reaStepResponseData.size(); reaStepIndex++ )
                {
                    if( Thread.currentThread().isInterrupted() )
                    {
                        return;
                    }

                    ReaStep reaStep = reaStepResponseData.get( reaStepIndex );
                    stmtReaStep.bindLong( 1, reaStep.getReaStepId() );
                    Action action = reaStep.getAction();
                    stmtReaStep.bindString( 2, action.getName() );

                    String content = reaStep.getContent();

                    // Only the last step falls back to its description when it has no content;
                    // earlier empty steps keep their empty content.
                    if( ( content == null || content.length() == 0 ) && reaStepIndex == reaStepResponseData.size() - 1 )
                    {
                        // Last reastep without content: fall back to the description.
                        String tooltipDescription = reaStep.getDescription();
                        if( tooltipDescription != null && tooltipDescription.length() > 0 )
                        {
                            content = tooltipDescription;
                        }
                    }

                    boolean htmlcontent = reaStep.isHtmlContent();

                    // Whitespace-only content counts as empty here, whereas the fallback check
                    // above tests only the length.
                    if( content != null && content.trim().length() > 0 )
                    {
                        stmtReaStep.bindString( 3, content );
                    }
                    else
                    {
                        // The last step always gets a non-null content column, while earlier empty
                        // steps store NULL.
                        if( reaStepIndex == reaStepResponseData.size() - 1 ) // but this is the last reastep
                        {
                            if( content == null )
                            {
                                content = "";
                            }

                            // An empty last step gets the HTML that TblTicket.getNoContentHtml
                            // builds from the context. The HTML flag is forced on so the text is
                            // treated as markup.
                            if( content.trim().length() == 0 || content.indexOf( "<body></body>" ) != -1 )
                            {
                                htmlNoContent = TblTicket.getNoContentHtml( context );
                                content = htmlNoContent;
                                htmlcontent = true;
                            }

                            stmtReaStep.bindString( 3, content );
                        }
                        else
                        {
                            stmtReaStep.bindNull( 3 );
                        }
                    }

                    String description = reaStep.getDescription();
                    if( description != null )
                    {
                        stmtReaStep.bindString( 4, description );
                    }
                    else
                    {
                        stmtReaStep.bindNull( 4 );
                    }

                    // sendername & extended sender information
                    User sender = reaStep.getSender();
                    // Column 5 holds the user name or id and falls back to the display name;
                    // column 10 always holds the display name.
                    String senderName = TblUser.getUserNameOrID( sender );
                    if( senderName == null )
                    {
                        senderName = sender.getDisplayName();
                    }
                    stmtReaStep.bindString( 5, senderName );
                    stmtReaStep.bindString( 10, sender.getDisplayName() );

                    // Add ReaStep to DB
                    Date startDate = reaStep.getEndDate();
                    stmtReaStep.bindString( 6, timeDisplay.getDateFormat().format( startDate ) + " "
                                               + timeDisplay.getTimeFormat().format( startDate ) );
                    stmtReaStep.bindLong( 7, reaStep.getStateId() );
                    // Booleans are stored as 1 or 0 because SQLite has no boolean type.
                    stmtReaStep.bindLong( 8, htmlcontent ? 1 : 0 );
                    stmtReaStep.bindLong( 9, action.isSystemStep() ? 1 : 0 );
                    stmtReaStep.bindLong( 11, action.getId() );

                    stmtReaStep.executeInsert();

                    // Update user table
                    String senderUserName = TblUser.getUserNameOrID( sender );
                    // The sender's stored user data is replaced the same way as the owner's:
                    // delete everything, then insert each known field.
                    if( senderUserName != null )
                    {
                        stmtDeleteUser.bindString( 1, senderUserName );
                        stmtDeleteUser.execute();
                        for( DataField dataFieldSender : sender.getData() )
                        {
                            Field field = dataFieldSender.getField();
                            if( field == null )
                            {
                                continue; // Unknown data => Do not insert.
                            }
                            stmtInsertUserData.bindString( 1, senderUserName );
                            stmtInsertUserData.bindString( 2, field.name() );
                            stmtInsertUserData.bindString( 3, dataFieldSender.getJsonValue() );
                            stmtInsertUserData.executeInsert();
                        }
                    }
                }
            }

            if( Thread.currentThread().isInterrupted() )
            {
                return;
            }

            // Update attachments
            SparseIntArray reaStepIdsWithAttachments = new SparseIntArray();
            // The query has no selection, so the map gets the attachments flag of every row in
            // tblreastep, keyed by step id.
            Cursor cursor = dbWrite.query( "tblreastep",
                                           new String[] { "reastepid", "attachments" },
                                           null,
                                           null,
                                           null,
                                           null,
                                           null );

            // On an empty table moveToFirst returns false, and the map stays empty.
            if( cursor.moveToFirst() )
            {
                do
                {
                    int id = cursor.getInt( 0 );
                    int attachments = cursor.getInt( 1 );
                    reaStepIdsWithAttachments.put( id, attachments );
                }
                while( cursor.moveToNext() );
            }
            cursor.close();

            // Update cached attachments
            database.clearCache( HDMobileDB.CACHE.TICKETATTACHMENTS );
            if( attachmentsResponseData != null && attachmentsResponseData.size() > 0 )
            {
                int parentId;
                // This statement is compiled only when there are attachments and is closed on both
                // the interrupt return and the normal path.
                SQLiteStatement stmtAttachment = dbWrite.compileStatement( "INSERT OR REPLACE INTO tblticketattachments (serverpath, name, ticketid, reaid, size, lastmodified, displayname) VALUES (?,?,?,?,?,?,?);" );
                for( AttachmentDescription item : attachmentsResponseData )
                {
                    if( Thread.currentThread().isInterrupted() )
                    {
                        stmtAttachment.close();
                        return;
                    }

                    stmtAttachment.bindString( 1, item.getFilePath() );
                    stmtAttachment.bindString( 2, item.getPrefixedNameWithExtension() );
                    if( item.getTicketId() == null )
                    {
                        stmtAttachment.bindNull( 3 );
                    }
                    else
                    {
                        stmtAttachment.bindLong( 3, item.getTicketId().longValue() );
                    }

                    if( item.getStepId() == null )
                    {
                        // Ticket-level attachments use parentId -1. Unless a step with id -1
                        // exists, the lookups below return the default -1 and leave every flag
                        // alone.
                        parentId = -1;
                        stmtAttachment.bindNull( 4 );
                    }
                    else
                    {
                        parentId = item.getStepId().intValue();
                        stmtAttachment.bindLong( 4, parentId );
                    }

                    stmtAttachment.bindLong( 5, item.getFilesize() );
                    stmtAttachment.bindLong( 6, item.getLastModified() );
                    stmtAttachment.bindString( 7, item.getFileName() );
                    stmtAttachment.executeInsert();

                    // mark step info as changed when the new attachment is not included in clientside cache yet.
                    if( reaStepIdsWithAttachments.get( parentId, -1 ) == 0 )
                    {
                        stmtReaStepAttachment.bindLong( 1, 1 );
                        stmtReaStepAttachment.bindLong( 2, parentId );
                        stmtReaStepAttachment.execute();

                        reasteps_notifyDataSetChanged = true;
                        reaStepIdsWithAttachments.delete( parentId );
                    }
                    else if( reaStepIdsWithAttachments.get( parentId, -1 ) == 1 )
                    {
                        // Attachment was already marked for this step.
                        reaStepIdsWithAttachments.delete( parentId );
                    }
                }

                stmtAttachment.close();
            }

            // Entries still in the map had no attachment in this response, so any flag above 0 is
            // reset to 0.
            for( int i = 0; i < reaStepIdsWithAttachments.size(); i++ )
            {
                int id = reaStepIdsWithAttachments.keyAt( i );
                int attachments = reaStepIdsWithAttachments.valueAt( i );
                if( attachments > 0 )
                {
                    stmtReaStepAttachment.bindLong( 1, 0 ); // 0 = mark that no attachment is included.
                    stmtReaStepAttachment.bindLong( 2, id );
                    stmtReaStepAttachment.execute();
                    reasteps_notifyDataSetChanged = true;
                }
            }

            // This is reached only without an interrupt return; otherwise endTransaction discards
            // every write above.
            dbWrite.setTransactionSuccessful();
        }
        finally
        {
            // The transaction ends before the statements are closed, both on success and when an
            // exception is thrown.
            dbWrite.endTransaction();
            stmtTicketUser.close();
            stmtTicket.close();
            stmtDeleteUser.close();
            stmtInsertUserData.close();
            stmtReaStep.close();
            stmtReaStepAttachment.close();
        }

        // The data is already committed at this point, so an interrupt here skips only the
        // notifications and the reply.
        if( Thread.currentThread().isInterrupted() )
        {
            return;
        }

        // Inform ticketview that data has changed.
        if( ticketVersion == -1 || ticketVersion != clientTicketVersion )
        {
            context.getContentResolver().notifyChange( uriTickets, null );
            context.getContentResolver().notifyChange( uriReaSteps, null );
            // This is reset because the step URI was just notified, which avoids a second
            // notification below.
            reasteps_notifyDataSetChanged = false;
        }

        if( reasteps_notifyDataSetChanged )
        {
            context.getContentResolver().notifyChange( uriReaSteps, null );
        }
        // Attachment and ticket-user observers are notified on every completed run, whether or not
        // anything changed.
        context.getContentResolver().notifyChange( uriAttachments, null );
        context.getContentResolver().notifyChange( uriTicketUsers, null );

        MessageBuilder mb = new MessageBuilder( MessageType.SUCCESS, message.what );

        mb.addParameter( MessageParameter.TICKET_PERMISSIONS_INFO, permissionInfo );
        // The reply carries the version computed above: the server's version when a ticket came
        // back, otherwise the client's own.
        mb.addParameter( MessageParameter.LAST_TICKET_VERSION, ticketVersion );
        mb.addParameter( MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString() );
        Message returnMessage = mb.create();
        callback.send( returnMessage );
    }

}
