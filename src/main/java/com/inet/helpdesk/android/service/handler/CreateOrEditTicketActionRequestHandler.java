/*
 * Sends a create or edit action for a ticket form to the server and reports the result back to the
 * caller. While the request uploads, a progress listener installed on the shared RPC client relays
 * upload progress to the reply messenger, and the finally block removes it again. Form fields are
 * flattened into a name-to-value map plus a list of HTML field names, and the preview field may be
 * merged into the original HTML text first. After the request, a dispatched ticket assigned to a
 * resource is dropped from the local dispatcher group table. The reply then carries the server's
 * current base URL.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.text.SpannableString;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.MultipartProgressListener;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketActionRequestData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handler for the create or edit ticket action request
 */
public class CreateOrEditTicketActionRequestHandler implements MessageHandler {
	/**
	 * @see com.inet.helpdesk.android.service.MessageHandler#handle(android.content.Context,
	 *      com.inet.helpdesk.android.rpc.RPCClient,
	 *      com.inet.helpdesk.android.preferences.PreferencesManager,
	 *      com.inet.helpdesk.android.content.HDMobileDB, android.os.Message,
	 *      android.os.Messenger)
	 */
	@Override
	public void handle(final Context context, final RPCClient client, final PreferencesManager preferences, HDMobileDB db, final Message callingMessage, final Messenger replyToMessenger) throws Throwable {
		Integer ticketId = MessageBuilder.getParameter(callingMessage, MessageParameter.TICKET_ID, Integer.class);
		String originalText = MessageBuilder.getParameter(callingMessage, MessageParameter.TICKET_ORIGINALTEXT, String.class);

		// A missing ticket id or the id -1 both mean a new ticket, so only a real id selects the
		// edit action at 194.
		boolean editTicket = ticketId != null && ticketId.intValue() != -1;
		
		// Returns without any reply if the worker was interrupted before the upload starts.
		if(Thread.currentThread().isInterrupted()) return;
		try {
			final String progressMsg = context.getString(R.string.loadingmessage_creating);
			client.setProgressListener(new MultipartProgressListener(){
				@Override
				public void progress(int progress, String fileName) {
					// Each progress message reuses the calling message's what code, so the caller
					// can match it to its request.
					MessageBuilder progressMessage = new MessageBuilder(MessageType.PROGRESS, callingMessage.what);
					progressMessage.addParameter(MessageParameter.PROGRESS_VALUE, progress);
					// Appends the current file name when there is one. For example, progress on
					// "a.png" gives the loading text followed by " (a.png)".
					progressMessage.addParameter(MessageParameter.PROGRESS_MESSAGE, progressMsg + (fileName==null?"":(" (" + fileName + ')')));
					try {
						replyToMessenger.send(progressMessage.create());
					} catch (RemoteException e) {
						HDLog.i(e.getMessage(), e);
					}
				}
				@Override
				public void failed() {
				}
			});
			@SuppressWarnings("unchecked")
			ArrayList<FormField> fields = MessageBuilder.getParameter(callingMessage, MessageParameter.TICKET_FORM,ArrayList.class);
			HashMap<String, String> fieldValues = new HashMap<String, String>();
			ArrayList<String> htmlFields = new ArrayList<String>();
			for(FormField field:fields){
				String value = field.getValue();
				// option 64 marks an HTML field
				boolean isHTML = field.hasOption(64);
				// Only the preview field gets special treatment. Other fields keep their raw
				// value, and their HTML flag comes only from option 64.
				if (Field.TICKETDATA_PREVIEW.name().equals(field.getField())) {
					// With original text present, the result is always sent as HTML, even if the
					// field lacks option 64.
					if (originalText != null) {
						isHTML = true;
						// An empty edit keeps the original text unchanged.
						if (value == null || value.length() == 0) {
							value = originalText;
						} else {
							// Finds the opening body tag, allowing spaces after "<" and attributes
							// after "body".
							Matcher matcher = Pattern.compile("<\\s*body(\\s|>)").matcher(originalText);
							if(matcher.find()){
								// Searches for the '>' that closes the body tag, starting from the
								// match. If the match ended on whitespace, the tag may have no
								// '>', and then the index is -1.
								int indexOf = originalText.indexOf('>',matcher.start());
								String body = Html.toHtml(new SpannableString(value));
								if(indexOf>=0){
									// The new text goes right after the body tag. For example,
									// "<html><body class=x>old</body>" with value "hi" becomes
									// "<html><body class=x>" followed by the HTML form of "hi",
									// then "old</body>". If the original has no body tag, the
									// value stays plain text, although it is still flagged as
									// HTML.
									value = originalText.substring(0, indexOf+1) + body + originalText.substring(indexOf+1);
								}else{
									value = body + originalText;
								}
							}

						}
					} else if (isHTML) {// convert to html if the field is an HTML field
						// Reached only for the preview field without original text; the plain
						// value is converted to HTML markup.
						value = Html.toHtml(new SpannableString(value));
					}
				}
				if(isHTML){
					htmlFields.add(field.getField());
				}
				fieldValues.put(field.getField(), value);
			}
			// Unboxed directly, so the dispatch parameter must be present in the message.
			boolean dispatch = MessageBuilder.getParameter(callingMessage, MessageParameter.DISPATCH, Boolean.class);

			@SuppressWarnings("unchecked")
			ArrayList<SelectedAttachment> fileList = MessageBuilder.getParameter(
					callingMessage, MessageParameter.ADDED_ATTACHMENTS, ArrayList.class);
			ContentResolver resolver = context.getContentResolver();
			
	            CreateOrEditTicketActionRequestData targetObject = new CreateOrEditTicketActionRequestData(editTicket?ActionType.editInquiry:ActionType.createInquiry, fieldValues, htmlFields, dispatch);
	            ArrayList<LargeContent> attachments = new ArrayList<LargeContent>();
	            if(fileList != null && fileList.size()>0) {
            		for(SelectedAttachment file : fileList) {                    		
                		// The descriptors carry only a name and a modification time and no bytes.
                		// The file contents travel separately as fileList in the request below.
                		LargeContent attachment = new LargeContent((byte[]) null);
                		attachment.setContentType(LargeContent.LargeContentType.Attachment);
                		attachment.setName(file.getName());
                		attachment.setLastModified(file.getModified());
                		attachments.add(attachment);
            		}
	            }
	            targetObject.setAttachments(attachments.toArray(new LargeContent[attachments.size()]));
			
			// The String result is not used; only failure, thrown as an exception, stops the
			// success reply.
			client.executeRequest("mobile_createoreditticketaction", targetObject, String.class, fileList, resolver,
					callingMessage);
			
			if(dispatch){
				String resourceId = fieldValues.get(Field.TICKETDATA_RESOURCEID.name());
				// A resource id of "0" or none means no assignee, so the ticket stays in the
				// dispatcher group list.
				if (resourceId != null && !"0".equals(resourceId)) {
					// Uses -1 when no ticket id was given, so no row with a real ticket id matches
					// in that case. TICKETS observers are then notified so lists refresh.
					db.getWritableInstance().execSQL("DELETE FROM tblticketgroup WHERE dispatcher=? AND tid=?", new String[]{"1", ticketId==null?"-1":ticketId.toString()});
					context.getContentResolver().notifyChange(Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETS.name()), null);
				}
			}
			MessageBuilder reply = new MessageBuilder(MessageType.SUCCESS, callingMessage.what);
			reply.addParameter(MessageParameter.BASE_URL, client.getNewLocationURL().toString());
			replyToMessenger.send(reply.create());
		}finally {
			// Clears the listener even on failure, so later requests on the same client do not
			// send progress to this caller.
			client.setProgressListener(null);
		}
	}
}
