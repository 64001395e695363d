/*
 * Asks the server whether the cached ticket list for one group needs refreshing. The group key and
 * tree mode from the message select a row of the local GROUPTREE content, whose stored version and
 * ticket count are sent with the key's types and IDs in a mobile_checkupdate request. An update
 * type of 1 is answered with SUCCESS and any other value with PROGRESS, each carrying the client's
 * base URL, so the caller learns whether to start the actual update. Interruption is checked
 * before reading the message, before the query and before the network call, returning silently
 * each time.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketListUpdateRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketListUpdateResponseData;

public class TicketListUpdateRequestHandler implements MessageHandler {

    @Override
    public void handle( Context context, RPCClient client, PreferencesManager preferences, HDMobileDB database,
                        Message msg, Messenger messenger ) throws Throwable {
        if( Thread.currentThread().isInterrupted()) {
            return;
        }

        GroupKey groupKey = MessageBuilder.getParameter( msg, MessageParameter.GROUPKEY, GroupKey.class );
        String grouptreeMode = MessageBuilder.getParameter( msg, MessageParameter.GROUPTREEMODE, String.class );

        // Whether this is the dispatcher view is derived from the tree mode string and sent along
        // with the request.
        boolean isDispatcherView = GroupKey.isDispatcherView( grouptreeMode );

        if( Thread.currentThread().isInterrupted()) {
            return;
        }

        // Both stay 0 when no cached row matches, so the server receives version 0 and count 0 for
        // a group never stored locally.
        int mobileVersion = 0;
        int ticketCount = 0;

        Uri filteredGroups = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.GROUPTREE.name() );
        ContentResolver cr = context.getContentResolver();
        // LIKE treats the key string and mode as patterns; without % or _ in them this matches the
        // exact value, ignoring ASCII case.
        Cursor filteredCursor = cr.query( filteredGroups, new String[]{"version", "numberoftickets"},
                "groupkey like ? AND grouptreemode like ?",
                new String[]{groupKey.toString(), grouptreeMode}, null );

        try {
            // Only the first matching row is read, and the cursor is closed in finally even if
            // reading a column throws.
            if( filteredCursor.moveToFirst() ) {
                mobileVersion = filteredCursor.getInt( 0 );
                ticketCount = filteredCursor.getInt( 1 );
            }
        }
        finally {
            filteredCursor.close();
        }

        if( Thread.currentThread().isInterrupted()) {
            return;
        }

        TicketListUpdateRequestData requestData = new TicketListUpdateRequestData( groupKey.getFirstType(), groupKey.getSecondType(),
                groupKey.getFirstID(), groupKey.getSecondID(), ticketCount, mobileVersion, isDispatcherView );

        // request new ticket data
        TicketListUpdateResponseData responseData = (TicketListUpdateResponseData)client.executeRequest(
                "mobile_checkupdate", requestData, TicketListUpdateResponseData.class, msg );

        // update not necessary
        if( responseData.getUpdateType() == 1 ) {
            // success, do not start update
            MessageBuilder msgBuilder = new MessageBuilder( MessageType.SUCCESS, msg.what );
            msgBuilder.addParameter( MessageParameter.BASE_URL, client.getNewLocationURL().toString() );
            messenger.send( msgBuilder.create() );
        }
        else {
            // progress, start update
            MessageBuilder msgBuilder = new MessageBuilder( MessageType.PROGRESS, msg.what );
            // PROGRESS here tells the caller that an update should start; no progress value is
            // attached.
            msgBuilder.addParameter( MessageParameter.BASE_URL, client.getNewLocationURL().toString() );
            messenger.send( msgBuilder.create() );
        }
    }

}
