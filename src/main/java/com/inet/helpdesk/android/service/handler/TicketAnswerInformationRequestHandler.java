/*
 * Fetches from the server what is needed to compose an answer to one ticket and returns it to the
 * caller as a success message, without touching the local database. The ticket id, the client's
 * ticket version and the answer-all flag come from the incoming message. HDFeatures then picks one
 * of two request and response formats, and both branches fill the same locals. The older format's
 * permissions are converted into the current TicketPermissionsInfo. The values, plus the RPC
 * client's base URL, are packed into a reply that carries the request's what code and go out
 * through the callback Messenger.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav1.TicketAnswerRequestDataV1;
import com.inet.helpdesk.android.service.handler.datav1.TicketAnswerResponseDataV1;
import com.inet.helpdesk.android.service.handler.datav1.TicketPermissionsInfoV1;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerResponseData;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

/**
 * A MessageHandler for loading the ticket answer information asynchronously.
 */
public class TicketAnswerInformationRequestHandler implements MessageHandler
{

    @Override
    public void handle( Context context, RPCClient rpcClient, PreferencesManager preferencesManager,
                        HDMobileDB database, Message message, Messenger callback )
            throws Throwable
    {
        // Returning here sends no reply at all, so a cancelled request leaves the caller without
        // any callback message.
        if( Thread.currentThread().isInterrupted() )
        {
            return;
        }

        // These are unboxed into primitives, so the message must carry all three parameters; a
        // missing one would throw a NullPointerException at unboxing.
        int ticketId = MessageBuilder.getParameter( message, MessageParameter.TICKET_ID, Integer.class );
        int clientTicketVersion = MessageBuilder.getParameter( message, MessageParameter.LAST_TICKET_VERSION, Integer.class );
        boolean answerAll = MessageBuilder.getParameter( message, MessageParameter.ANSWERALL, Boolean.class );

        // These are left unassigned so that each branch below must set every one before the reply
        // is built, which Java's definite-assignment check enforces.
        TicketPermissionsInfo permissionInfo;

        int lastTicketVersion;
        boolean effortMandatory;
        User preferredSender;
        ArrayList<User> senders;
        ArrayList<User> receiversTo;
        ArrayList<User> receiversCC;
        String signature;

        // Server capabilities are read from the incoming message itself, so the sender of the
        // message decides which protocol format is used.
        HDFeatures hdFeatures = new HDFeatures( message );
        if( hdFeatures.hasFlexibleGroupTree() )
        {
            // Both protocol versions call the same RPC method name; only the request and response
            // classes differ.
            TicketAnswerRequestData ticketAnswerRequestData = new TicketAnswerRequestData( ticketId, clientTicketVersion, answerAll, false );
            TicketAnswerResponseData ticketAnswerResponseData = rpcClient.executeRequest( "mobile_getticketanswerinformation",
                                                                                          ticketAnswerRequestData,
                                                                                          TicketAnswerResponseData.class,
                                                                                          message );


            permissionInfo = ticketAnswerResponseData.getPermissions();
            lastTicketVersion = ticketAnswerResponseData.getLastTicketVersion();
            effortMandatory = ticketAnswerResponseData.isEffortMandatory();
            preferredSender = ticketAnswerResponseData.getPreferredSender();
            senders = ticketAnswerResponseData.getSenders();
            receiversTo = ticketAnswerResponseData.getReceiversTo();
            receiversCC = ticketAnswerResponseData.getReceiversCC();
            signature = ticketAnswerResponseData.getSignature();
        }
        else
        {
            TicketAnswerRequestDataV1 ticketAnswerRequestData = new TicketAnswerRequestDataV1( ticketId, clientTicketVersion, answerAll );
            TicketAnswerResponseDataV1 ticketAnswerResponseData = rpcClient.executeRequest( "mobile_getticketanswerinformation",
                                                                                            ticketAnswerRequestData,
                                                                                            TicketAnswerResponseDataV1.class,
                                                                                            message );
            TicketPermissionsInfoV1 permissionInfoV1 = ticketAnswerResponseData.getPermissions();
            // The older permissions carry only the editable, finishable and answerable flags. The
            // remaining two constructor arguments are fixed at false and true for every server
            // without the feature.
            permissionInfo = new TicketPermissionsInfo( permissionInfoV1.isEditable(),
                                                        permissionInfoV1.isFinishable(),
                                                        permissionInfoV1.isAnswerable(),
                                                        false,
                                                        true );

            lastTicketVersion = ticketAnswerResponseData.getLastTicketVersion();
            effortMandatory = ticketAnswerResponseData.isEffortMandatory();
            preferredSender = ticketAnswerResponseData.getPreferredSender();
            senders = ticketAnswerResponseData.getSenders();
            receiversTo = ticketAnswerResponseData.getReceiversTo();
            receiversCC = ticketAnswerResponseData.getReceiversCC();
            signature = ticketAnswerResponseData.getSignature();
        }

        // The reply reuses message.what so the caller can match it to the request it sent.
        MessageBuilder mb = new MessageBuilder( MessageType.SUCCESS, message.what );

        mb.addParameter( MessageParameter.TICKET_PERMISSIONS_INFO, permissionInfo );
        mb.addParameter( MessageParameter.LAST_TICKET_VERSION, lastTicketVersion );
        mb.addParameter( MessageParameter.EFFORT_MANDATORY, effortMandatory );
        mb.addParameter( MessageParameter.PREFERRED_SENDER, preferredSender );
        mb.addParameter( MessageParameter.SENDERS, senders );
        mb.addParameter( MessageParameter.RECEIVERS_TO, receiversTo );
        mb.addParameter( MessageParameter.RECEIVERS_CC, receiversCC );
        // The signature travels under the ENTERED_TEXT key rather than a key of its own.
        mb.addParameter( MessageParameter.ENTERED_TEXT, signature );
        // The base URL is read from the RPC client after the request above has run, so it reflects
        // the client's state at reply time.
        mb.addParameter( MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString() );

        Message returnMessage = mb.create();
        // A failure to deliver the reply propagates out through the declared throws Throwable.
        callback.send( returnMessage );
    }
}
