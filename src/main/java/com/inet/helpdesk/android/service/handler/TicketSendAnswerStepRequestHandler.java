/*
 * Sends an answer step for a ticket, optionally with attachments, and reports upload progress back
 * to the caller. A progress listener is installed on the RPC client for the duration of the call
 * and removed in finally, so it forwards PROGRESS messages only while this request runs. Receiver
 * lists are normalised by extractAddresses, and the request is built as
 * TicketAnswerActionRequestData with attachment metadata when the server supports attachments,
 * otherwise as the V1 type without it. The selected attachments and content resolver are passed to
 * executeRequest alongside the request, and a SUCCESS reply follows once it returns.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.MultipartProgressListener;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav1.TicketAnswerActionRequestDataV1;
import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerActionRequestData;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.ArrayList;

public class TicketSendAnswerStepRequestHandler implements MessageHandler {

    @Override
    public void handle( final Context context, RPCClient client, PreferencesManager preferences, HDMobileDB database,
                        final Message callingMessage, final Messenger replyToMessenger ) throws Throwable {
        if( Thread.currentThread().isInterrupted()) {
            return;
        }

        try {
            final String progressMsg = context.getString( R.string.loadingmessage_answering );

            // Each progress callback becomes a PROGRESS message with the value and the answering
            // text, plus the callback's message in parentheses when it is not null, e.g. message x
            // gives the answering text followed by " (x)".
            client.setProgressListener( new MultipartProgressListener() {
                @Override
                public void progress( int progressValue, String message ) {
                    MessageBuilder msgBuilder = new MessageBuilder( MessageType.PROGRESS, callingMessage.what );
                    msgBuilder.addParameter( MessageParameter.PROGRESS_VALUE, progressValue );
                    msgBuilder.addParameter( MessageParameter.PROGRESS_MESSAGE, progressMsg + ( message == null ? "" : " (" + message + ")" ) );

                    // A failed send is only logged, so a closed reply channel does not interrupt
                    // the upload.
                    try {
                        replyToMessenger.send( msgBuilder.create() );
                    }
                    catch( RemoteException e ) {
                        HDLog.i( e.getMessage(), e );
                    }
                }

                @Override
                public void failed() {
                    // not used
                }
            } );

            int ticketID = MessageBuilder.getParameter( callingMessage, MessageParameter.TICKET_ID, Integer.class );
            int effort = MessageBuilder.getParameter( callingMessage, MessageParameter.EFFORT, Integer.class );
            String enteredMessage = MessageBuilder.getParameter( callingMessage, MessageParameter.ENTERED_TEXT, String.class );
            String actionSubject = MessageBuilder.getParameter( callingMessage, MessageParameter.SUBJECT, String.class );
            // Commas become semicolons first so extractAddresses, which splits on ';', also
            // separates comma-delimited receivers; e.g. "A <x>,y" becomes "A <x>;y" and then "x;
            // y".
            String actionCCC = MessageBuilder.getParameter( callingMessage, MessageParameter.RECEIVERS_TO, String.class ).replace( ',', ';' );
            String actionCC = MessageBuilder.getParameter( callingMessage, MessageParameter.RECEIVERS_CC, String.class ).replace( ',', ';' );
            // The sender list is passed on unchanged, without address extraction.
            String actionSender = MessageBuilder.getParameter( callingMessage, MessageParameter.SENDERS, String.class );

            actionCCC = extractAddresses( actionCCC );
            actionCC = extractAddresses( actionCC );

            ArrayList<SelectedAttachment> addedAttachments =
                    MessageBuilder.getParameter( callingMessage, MessageParameter.ADDED_ATTACHMENTS, ArrayList.class );
            ContentResolver contentResolver = context.getContentResolver();

            AbstractRequestData requestData;

            HDFeatures features = new HDFeatures( callingMessage );

            // Servers with the attachments feature get the V2 request; the V1 request has no
            // attachment field, though addedAttachments is still handed to executeRequest below.
            if( features.hasAttachments() ) {
                TicketAnswerActionRequestData requestDataV2 = new TicketAnswerActionRequestData( ticketID, actionCCC, actionCC, actionSender,
                        actionSubject, enteredMessage, false, effort );

                requestData = requestDataV2;

                // add attachments to request data
                ArrayList<LargeContent> selectedAttachments = new ArrayList<>();
                if( addedAttachments != null && addedAttachments.size() > 0 ) {
                    for( SelectedAttachment attachment : addedAttachments ) {
                        // Only metadata goes into the request: the content bytes are null, and
                        // name and last-modified time come from the selected attachment.
                        LargeContent contentEntry = new LargeContent( (byte[])null );
                        contentEntry.setContentType( LargeContent.LargeContentType.Attachment );
                        contentEntry.setName( attachment.getName() );
                        contentEntry.setLastModified( attachment.getModified() );

                        selectedAttachments.add( contentEntry );
                    }
                }

                // An empty array is set when no attachments were selected.
                requestDataV2.setAttachments( selectedAttachments.toArray( new LargeContent[selectedAttachments.size()] ) );
            }
            else {
                requestData = new TicketAnswerActionRequestDataV1( ticketID, actionCCC, actionCC, actionSender,
                        actionSubject, enteredMessage, effort );
            }

            // there must be no result handling
            client.executeRequest( "mobile_getticketansweraction", requestData, String.class, addedAttachments,
                    contentResolver, callingMessage );

            MessageBuilder msgBuilder = new MessageBuilder( MessageType.SUCCESS, callingMessage.what );
            msgBuilder.addParameter( MessageParameter.BASE_URL, client.getNewLocationURL().toString() );
            replyToMessenger.send( msgBuilder.create() );
        }
        finally {
            // Cleared in finally so progress from later requests on the same client does not reach
            // this caller, even when this request threw.
            client.setProgressListener( null );
        }
    }

    /**
     * extract addresses from a list of emails
     * Example:
     * Input: ";First User &lt;first.user@mail.example&gt;;second.user@mail.example"
     * Output: "first.user@mail.example; second.user@mail.example"
     *
     * @param emails input list
     * @return address list
     */
    private String extractAddresses( String emails ) {
        // Null or empty input is returned unchanged.
        if( emails != null && emails.length() > 0 ) {
            StringBuilder addresses = new StringBuilder();

            // split drops trailing empty entries but keeps a leading one: ";x" yields "" then "x",
            // and since appending "" leaves the builder empty, no separator is added and the
            // result is "x".
            for( String email : emails.split( ";" ) ) {
                // Takes the text between the first '<' and the last '>' and trims it; an entry
                // without '<', or whose last '>' does not come after it, is kept as is and
                // untrimmed.
                int id = email.indexOf( '<' );
                if( id >= 0 ) {
                    int id2 = email.lastIndexOf( '>' );
                    if( id2 > id ) {
                        email = email.substring( id + 1, id2 ).trim();
                    }
                }
                // The "; " separator is only placed between entries, never before the first.
                if( addresses.length() > 0 ) {
                    addresses.append( "; " );
                }
                addresses.append( email );
            }

            emails = addresses.toString();
        }
        return emails;
    }
}
