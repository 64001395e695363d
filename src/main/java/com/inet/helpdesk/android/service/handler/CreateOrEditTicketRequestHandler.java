/*
 * Sends ticket data to the server to create or edit a ticket and replies with the form fields it
 * returns. The reply also carries display names for fields, read from the local field information
 * table, and the server's current base URL. Whether the ticket is new depends only on whether the
 * data holds a ticket id key.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketResponseData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler for the create or edit ticket request
 */
public class CreateOrEditTicketRequestHandler implements MessageHandler {
	
	@Override
    public void handle(Context context, RPCClient client, PreferencesManager prefs, HDMobileDB db, Message message, Messenger replyHandler) throws Throwable{
		// The ticket data map must be present, because its keys are read below without a null
		// check.
		HashMap<String,String> ticketData = MessageBuilder.getParameter(message, MessageParameter.TICKET_DATA, HashMap.class);
		@SuppressWarnings("unchecked")
		ArrayList<String> htmlFields = MessageBuilder.getParameter(message, MessageParameter.HTMLFIELDS, ArrayList.class);
		
		// The key's presence alone decides; any value under the ticket id key selects the edit
		// action.
		boolean newTicket = !ticketData.containsKey(Field.TICKETDATA_TICKETID.name());
		
		if(Thread.currentThread().isInterrupted()) return;
		CreateOrEditTicketResponseData response = client.executeRequest("mobile_createoreditticket", new CreateOrEditTicketRequestData(newTicket?ActionType.createInquiry:ActionType.editInquiry, ticketData, htmlFields), CreateOrEditTicketResponseData.class, message);

		// A second check after the network call skips the database read and the reply if the
		// worker was interrupted meanwhile.
		if(Thread.currentThread().isInterrupted()) return;

		// Reads every row of field names and display names with no filter or ordering.
		Cursor cursor = db.getWritableInstance().query("tblfieldinformation",
				new String[] { "field", "displayname" }, null, null, null,
				null, null);
		
		// Tags the display names with the language of the service's default locale.
		FieldInformation fieldInformation = new FieldInformation(HDRPCService.getDefaultLocale().getLanguage());
		try {
			// An empty table leaves fieldInformation without names, but it is still sent.
			if (cursor.moveToFirst()) {
				do {
					fieldInformation.addFieldDisplayName(cursor.getString(0), cursor.getString(1));
				} while (cursor.moveToNext());

			}
		} finally {
			// Closed in finally so the cursor is released even if adding a name throws.
			cursor.close();
		}
		
		MessageBuilder reply = new MessageBuilder(MessageType.SUCCESS, message.what);
		reply.addParameter(MessageParameter.TICKET_FORM, response.getFields());
    	reply.addParameter(MessageParameter.FIELDINFORMATION, fieldInformation);
		reply.addParameter(MessageParameter.BASE_URL, client.getNewLocationURL().toString());
		replyHandler.send(reply.create());
	}
}
