/*
 * Asks the server to mark one ticket as unread and replies with a bare SUCCESS message.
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
import com.inet.helpdesk.plugins.mobilerpc.data.TicketDetailsRequestData;

/**
 * MessageHandler implementation for setting a ticket as unread.
 */
public class TicketSetUnreadRequestHandler implements MessageHandler {

    @Override
    public void handle(Context context, RPCClient rpcClient, PreferencesManager preferencesManager, HDMobileDB hdDB, Message callingMessage, Messenger replyToMessenger) throws Throwable {
        // An interrupted worker returns before any request, and no reply is sent.
        if (Thread.currentThread().isInterrupted()) return;

        // Auto-unboxed to int, so a missing ticket id throws NullPointerException.
        int callingTicketId = MessageBuilder.getParameter(callingMessage, MessageParameter.TICKET_ID, Integer.class);

        // The ticket-details request type is reused as the payload, and the String result is
        // ignored.
        rpcClient.executeRequest("mobile_getticketsetunread", new TicketDetailsRequestData( callingTicketId, -1 ), String.class, callingMessage);

        MessageBuilder mb = new MessageBuilder(MessageType.SUCCESS, callingMessage.what);
        // The reply carries only the calling message's what code, with no base URL parameter.
        replyToMessenger.send(mb.create());

    }
}
