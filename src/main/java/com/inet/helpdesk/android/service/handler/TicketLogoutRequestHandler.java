/*
 * Logs the user out of the ticket service by sending a mobile_logoutfromtickets request with an
 * empty TicketLogoutData body; the String result is discarded and no reply message is sent through
 * the messenger, even on success.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketLogoutData;

public class TicketLogoutRequestHandler implements MessageHandler {

    @Override
    public void handle( Context context, RPCClient client, PreferencesManager preferences, HDMobileDB database,
                        Message msg, Messenger messenger ) throws Throwable {
        // An interrupted thread skips the logout request entirely.
        if( Thread.currentThread().isInterrupted()) {
            return;
        }

        client.executeRequest( "mobile_logoutfromtickets", new TicketLogoutData(), String.class, msg );
    }

}
