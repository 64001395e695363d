/*
 * Asks the server to escalate one ticket to a resource and, once the call returns, sends a success
 * reply carrying the server's current base URL. Both ids come from the incoming message, and the
 * call's String result is not used.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.plugins.mobilerpc.data.EscalationRequestData;

/**
 * Handler for the escalate ticket request
 */
public class EscalateTicketRequestHandler implements MessageHandler {
	@Override
	public void handle(Context context, RPCClient client,
			PreferencesManager preferences, HDMobileDB db,
			Message message, Messenger replyHandler) throws Throwable {
		if(Thread.currentThread().isInterrupted()) return;
		// Both ids are unboxed into int, so the ticket id and resource id parameters must be
		// present in the message.
		int ticketId = MessageBuilder.getParameter(message, MessageParameter.TICKET_ID,Integer.class);
	    int resourceId = MessageBuilder.getParameter(message, MessageParameter.RESOURCE_ID,Integer.class);
	    // Any failure is thrown out of handle, so no success reply is sent in that case.
	    client.executeRequest("mobile_escalation",new EscalationRequestData(ticketId, resourceId), String.class, message);
		MessageBuilder reply = new MessageBuilder(MessageType.SUCCESS, message.what);
		// The base URL is read after the call, so it reflects the location the client holds after
		// this request.
		reply.addParameter(MessageParameter.BASE_URL, client.getNewLocationURL().toString());
		replyHandler.send(reply.create());
	}
}
