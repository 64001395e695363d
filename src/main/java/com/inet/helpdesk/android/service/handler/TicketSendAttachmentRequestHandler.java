/*
 * Uploads attachments to an existing ticket and mirrors the upload progress in a system
 * notification. A stateful progress listener posts an ongoing notification on its first value
 * below 100, updates its progress bar on each new value, turns it into a finished, auto-cancelling
 * notification at 100 or more, and into an error notification on failure; every new value is also
 * sent to the caller as a PROGRESS message. The request carries only attachment metadata, while
 * the selected attachments and content resolver are handed to executeRequest alongside it. An
 * RPCException triggers the failure notification and is rethrown; otherwise a SUCCESS reply
 * follows, and the listener is removed from the client in finally.
 */
package com.inet.helpdesk.android.service.handler;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AutoCloseActivity;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.MultipartProgressListener;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.rpc.RPCException;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.plugins.mobilerpc.data.AttachmentRequestData;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.ArrayList;

public class TicketSendAttachmentRequestHandler implements MessageHandler {

    @Override
    public void handle( final Context context, RPCClient client, PreferencesManager preferences, HDMobileDB database,
                        final Message callingMessage, final Messenger replyToMessenger ) throws Throwable {
        if( Thread.currentThread().isInterrupted()) {
            return;
        }

        try {
            final int ticketID = MessageBuilder.getParameter( callingMessage, MessageParameter.TICKET_ID, Integer.class );

            final String progressMsg = context.getString( R.string.loadingmessage_editing );

            MultipartProgressListener listener = new MultipartProgressListener() {
                // Set on the first value below 100; if the first value is already 100 or more, no
                // notification is ever created and neither completion nor failure posts one.
                private boolean initialized = false;
                // Message of the latest distinct value, reused as ticker and title by the
                // completion and failure notifications.
                private String lastMessage;
                private NotificationManager notificationManager = null;
                private NotificationCompat.Builder notificationBuilder = null;
                // Stays 0 until initialized; every later post and cancel uses the same ID, so each
                // one replaces this upload's notification.
                private int notifyID = 0;
                // Starts at Integer.MIN_VALUE so the first call is never treated as a repeat.
                private int lastProgress = Integer.MIN_VALUE;

                @Override
                public void progress( int progressValue, String message ) {
                    // skip repeated updates with the same value
                    if( lastProgress == progressValue ) {
                        return;
                    }

                    // Repeated values return before this point, so lastMessage keeps the message
                    // of the last distinct value.
                    lastMessage = message;
                    lastProgress = progressValue;

                    if( progressValue < 100 ) {
                        if( !initialized ) {
                            initialized = true;

                            // The ID is derived from the clock once per upload and kept for all
                            // later updates.
                            notifyID = (int)System.currentTimeMillis() % 10000;
                            notificationManager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
                            notificationBuilder = new NotificationCompat.Builder( context );

                            // create the intent that is executed when the notification is tapped
                            Intent action = new Intent( context, AutoCloseActivity.class );
                            // Tapping the notification opens AutoCloseActivity with the ticket ID
                            // under DATA_SELECTED_TICKET.
                            action.putExtra( "DATA_SELECTED_TICKET", ticketID );
                            PendingIntent contentIntent = PendingIntent.getActivity( context, 0, action, 0 );

                            notificationBuilder.setContentIntent( contentIntent );
                            // An ongoing notification cannot be swiped away while the upload runs.
                            notificationBuilder.setOngoing( true );
                            notificationBuilder.setSmallIcon( R.drawable.ic_stat_upload );
                            notificationBuilder.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), R.drawable.icon ) );
                            notificationBuilder.setWhen( System.currentTimeMillis() );
                        }

                        if( notificationBuilder != null && notificationManager != null ) {
                            // Maximum is 100, and values 0 and 1 show an indeterminate bar; e.g. 1
                            // shows an animated bar while 50 shows it half filled.
                            notificationBuilder.setProgress( 100, progressValue, progressValue < 2 );
                            notificationBuilder.setTicker( lastMessage );
                            notificationBuilder.setContentTitle( lastMessage );
                            notificationBuilder.setContentText( context.getString( R.string.attachmentSending ) );
                            notificationManager.notify( notifyID, notificationBuilder.build() );
                        }
                    }
                    else { // progressValue >= 100
                        // update notification
                        if( notificationManager != null && notificationBuilder != null ) {
                            // The ongoing progress notification is cancelled, then reposted under
                            // the same ID without a progress bar, dismissable and auto-cancelling,
                            // with the attachment-added text.
                            notificationManager.cancel( notifyID );

                            notificationBuilder.setProgress( 0, 0, false );
                            notificationBuilder.setTicker( lastMessage );
                            notificationBuilder.setContentTitle( lastMessage );
                            notificationBuilder.setContentText( context.getString( R.string.attachmentAdded ) );
                            notificationBuilder.setOngoing( false );
                            notificationBuilder.setAutoCancel( true );

                            notificationManager.notify( notifyID, notificationBuilder.build() );
                        }
                    }

                    // report progress to the caller
                    MessageBuilder msgBuilder = new MessageBuilder( MessageType.PROGRESS, callingMessage.what );
                    msgBuilder.addParameter( MessageParameter.PROGRESS_VALUE, progressValue );
                    // The caller's text is the editing loading message plus the last message in
                    // parentheses when it is not null.
                    msgBuilder.addParameter( MessageParameter.PROGRESS_MESSAGE, progressMsg +
                            ( lastMessage == null ? "" : " (" + lastMessage + ")" ) );

                    try {
                        // A send failure is logged at info level and the listener keeps working.
                        replyToMessenger.send( msgBuilder.create() );
                    }
                    catch( RemoteException e ) {
                        HDLog.i( e.getMessage(), e );
                    }
                }

                @Override
                public void failed() {
                    // cleanup notification if failed
                    if( notificationManager != null && notificationBuilder != null ) {
                        // Does nothing when no progress notification was ever posted; otherwise
                        // replaces it with a failure notice titled with the last message.
                        notificationManager.cancel( notifyID );

                        notificationBuilder.setProgress( 0, 0, false );
                        notificationBuilder.setTicker( lastMessage );
                        notificationBuilder.setContentTitle( lastMessage );
                        notificationBuilder.setContentText( context.getString( R.string.attachmentFailed ) );
                        // Colour 0xffaa0000, with the light on for 1000 ms and off for 2000 ms.
                        notificationBuilder.setLights( 0xffaa0000, 1000, 2000 ); // red
                        notificationBuilder.setPriority( NotificationCompat.PRIORITY_DEFAULT );
                        notificationBuilder.setOngoing( false );
                        notificationBuilder.setAutoCancel( true );

                        notificationManager.notify( notifyID, notificationBuilder.build() );
                    }
                }
            };
            client.setProgressListener( listener );

            // build addedAttachments
            ArrayList<SelectedAttachment> addedAttachments =
                    MessageBuilder.getParameter( callingMessage, MessageParameter.ADDED_ATTACHMENTS, ArrayList.class );
            ContentResolver contentResolver = context.getContentResolver();
            AttachmentRequestData requestData;

            ArrayList<LargeContent> selectedAttachments = new ArrayList<>();

            // A null or empty list yields an empty attachment array in the request.
            if( addedAttachments != null && addedAttachments.size() > 0 ) {
                for( SelectedAttachment attachment : addedAttachments ) {
                    LargeContent contentEntry = new LargeContent( (byte[])null );

                    contentEntry.setContentType( LargeContent.LargeContentType.Attachment );
                    contentEntry.setName( attachment.getName() );
                    contentEntry.setLastModified( attachment.getModified() );

                    selectedAttachments.add( contentEntry );
                }
            }

            requestData = new AttachmentRequestData( ticketID, selectedAttachments.toArray( new LargeContent[selectedAttachments.size()] ) );

            try {
                client.executeRequest( "mobile_ticketattachmentaction", requestData, Void.class, addedAttachments, contentResolver,
                        callingMessage );
            }
            catch( RPCException e ) {
                // cleanup notification if failed
                listener.failed();
                // Rethrown after the notification cleanup so the exception still reaches the
                // caller of handle.
                throw e;
            }

            MessageBuilder msgBuilder = new MessageBuilder( MessageType.SUCCESS, callingMessage.what );
            msgBuilder.addParameter( MessageParameter.BASE_URL, client.getNewLocationURL().toString() );
            replyToMessenger.send( msgBuilder.create() );
        }
        finally {
            // Runs on every exit, including the rethrown RPCException, so the listener never
            // outlives this request.
            client.setProgressListener( null );
        }
    }
}
