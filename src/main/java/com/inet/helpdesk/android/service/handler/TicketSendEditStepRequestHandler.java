/*
 * Sends one edit action on a ticket to the server through the RPC client and reports progress and
 * the outcome to the caller's Messenger. Ticket id, action, effort, due date, entered text,
 * signature and added attachments are read from the incoming Message. The features carried by that
 * message decide which of two request shapes is built. While the request runs, a listener
 * installed on the shared RPC client turns its progress callbacks into PROGRESS replies. The
 * finally block removes that listener again, so later requests on the same client do not report to
 * this caller.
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
import com.inet.helpdesk.android.service.handler.datav1.TicketEditActionRequestDataV1;
import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditActionRequestData;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.ArrayList;
import java.util.Date;

/**
 * MessageHandler implementation for sending a ticket edit step request.
 *
 */
public class TicketSendEditStepRequestHandler implements MessageHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( final Context context, final RPCClient rpcClient, final PreferencesManager prefs, final HDMobileDB hdDB, final Message callingMessage,
			final Messenger replyToMessenger ) throws Throwable {
		// An interrupted worker leaves here before any work, and no reply of any kind is sent.
		if( Thread.currentThread().isInterrupted() ) {
			return;
		}

		try {
			// Resolved once, outside the listener, so every progress callback reuses the same
			// localized prefix.
			final String progressMsg = context.getString( R.string.loadingmessage_editing );
			rpcClient.setProgressListener( new MultipartProgressListener() {

                /**
				 * {@inheritDoc}
				 */
				@Override
                public void progress( int currentProgress, String message ) {
					MessageBuilder mb = new MessageBuilder( MessageType.PROGRESS, callingMessage.what );
					mb.addParameter( MessageParameter.PROGRESS_VALUE, currentProgress );
					// The optional detail is appended in parentheses: the message "a.pdf" yields
					// the prefix followed by " (a.pdf)", and a null message yields the prefix
					// alone.
					mb.addParameter( MessageParameter.PROGRESS_MESSAGE, progressMsg + (message == null ? "" : " (" + message + ")") );
					try {
						replyToMessenger.send( mb.create() );
					} catch( RemoteException e ) {
						// A failed delivery to the caller is only logged, so the upload itself
						// carries on.
						HDLog.i( e.getMessage(), e );
					}
				}

				/**
				 * {@inheritDoc}
				 */
                @Override
				public void failed() {
					// dont send progress when failed
				}
			} );

			// These three values are unboxed, so each must be present: a null result throws
			// NullPointerException here, before any request is sent.
			int callingTicketId = MessageBuilder.getParameter( callingMessage, MessageParameter.TICKET_ID, Integer.class ).intValue();
            int actionId = MessageBuilder.getParameter( callingMessage, MessageParameter.ACTION_ID, Integer.class ).intValue();
            int jobChange = MessageBuilder.getParameter( callingMessage, MessageParameter.EFFORT, Integer.class ).intValue();
			Date dueDate = MessageBuilder.getParameter( callingMessage, MessageParameter.DUE_DATE, Date.class );
			String sbEntered = MessageBuilder.getParameter( callingMessage, MessageParameter.ENTERED_TEXT, String.class );
			SelectedAttachment signature = MessageBuilder.getParameter( callingMessage, MessageParameter.SIGNATURE, SelectedAttachment.class );

			ArrayList<SelectedAttachment> addedAttachments = MessageBuilder.getParameter( callingMessage, MessageParameter.ADDED_ATTACHMENTS, ArrayList.class );
			ContentResolver cr = context.getContentResolver();

			AbstractRequestData data;
			// The feature set comes from the calling message, not from the server, so the caller
			// decides which request shape is used.
			HDFeatures features = new HDFeatures( callingMessage );
			if( features.hasAttachments() ) {
				TicketEditActionRequestData ticketEditActionRequestData = new TicketEditActionRequestData( callingTicketId, actionId, jobChange, dueDate, sbEntered, false );
				data = ticketEditActionRequestData;
				ArrayList<LargeContent> attachments = new ArrayList<LargeContent>();
				if( addedAttachments != null && addedAttachments.size() > 0 ) {
					// create placeholders of all attachments to send them to the server
					for( SelectedAttachment sa : addedAttachments ) {
						// Placeholders carry no bytes, only type, name and modification time; the
						// actual content travels separately through addedAttachments and the
						// ContentResolver passed to executeRequest.
						LargeContent largeContent = new LargeContent( (byte[]) null );
						largeContent.setContentType( LargeContent.LargeContentType.Attachment );
						largeContent.setName( sa.getName() );
						largeContent.setLastModified( sa.getModified() );
						attachments.add( largeContent );
					}
				}
				if( signature != null ) {
					// A signature without any selected attachments still needs a list to carry its
					// content, so one is created here.
					if( addedAttachments == null ) {
						addedAttachments = new ArrayList<SelectedAttachment>();
					}
					LargeContent largeContent = new LargeContent( (byte[]) null );
					largeContent.setContentType( LargeContent.LargeContentType.Signature );
					largeContent.setName( signature.getName() );
					largeContent.setLastModified( signature.getModified() );
					attachments.add( largeContent );
					// The signature goes last in both sequences, keeping placeholders and content
					// in the same order: attachments a and b plus signature s give placeholders
					// [a, b, s] and content [a, b, s].
					addedAttachments.add( signature );
				}
				// Set even when nothing was selected, in which case the server receives an empty
				// array.
				ticketEditActionRequestData.setAttachments( attachments.toArray( new LargeContent[attachments.size()] ) );
			} else {
				// The V1 shape has no place for placeholders, but addedAttachments is still passed
				// unchanged to executeRequest below.
				data = new TicketEditActionRequestDataV1( callingTicketId, actionId, jobChange, dueDate, sbEntered );
			}
			// The String result is discarded; an exception propagates out of handle, skips the
			// SUCCESS reply, and still reaches the finally block.
			rpcClient.executeRequest( "mobile_getticketeditaction", data, String.class, addedAttachments, cr, callingMessage );

			//Send a message back to the caller with the new base URL
			MessageBuilder mb = new MessageBuilder( MessageType.SUCCESS, callingMessage.what );
			mb.addParameter( MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString() );
			replyToMessenger.send( mb.create() );
		} finally {
			// Runs on success and failure alike, so the anonymous listener never outlives this
			// request.
			rpcClient.setProgressListener( null );
		}
	}

}
