/*
 * Fetches the content of one reastep of a ticket, plus the other users logged in on that ticket,
 * stores both locally, and replies with the ticket permissions and the last ticket version. The
 * RPC response type depends on the flexible group tree feature, and permissions from the older
 * type are converted into TicketPermissionsInfo. If the server returns blank content, the cached
 * description from the reasteps table is used. If that is empty too, a no-content HTML placeholder
 * is written. The content update, the clearing of the ticket-user cache and the user inserts run
 * in one transaction, and observers of both tables are notified afterwards.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.content.TblTicket;
import com.inet.helpdesk.android.content.TblUser;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav1.ReaStepContentResponseDataV1;
import com.inet.helpdesk.android.service.handler.datav1.TicketPermissionsInfoV1;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.plugins.mobilerpc.data.ReaStepContentRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.ReaStepContentResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

/**
 * A handler for a request of the content of a reastep.
 */
public class ReastepContentRequestHandler implements MessageHandler {

    /** {@inheritDoc} */
    @Override
    public void handle(final Context context, final RPCClient rpcClient, final PreferencesManager prefs,
                       final HDMobileDB db, final Message msg, final Messenger replyMessenger)
        throws Throwable {

        // check if the thread has been interrupted
        if (Thread.currentThread().isInterrupted()) {
            // An interrupted request returns without sending any reply.
            return;
        }

        // get the parameter from the message
        final int reastepid =
                MessageBuilder.getParameter(msg, MessageParameter.REASTEP_ID, Integer.class).intValue();
        // Both ids are unboxed from the message parameters, which the caller therefore has to
        // supply.
        final int ticketid =
                MessageBuilder.getParameter(msg, MessageParameter.TICKET_ID, Integer.class).intValue();

        ArrayList<User> otherLoggedInUsers = null;
        String reaStepContent = null;
        // The value from the message only serves as a starting point, since both RPC branches
        // below overwrite it.
        int ticketVersion = MessageBuilder.getParameter(msg, MessageParameter.LAST_TICKET_VERSION, Integer.class);
        TicketPermissionsInfo permissionsInfo = null;

        final Uri reastepsTableURI =
                Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.REASTEPS.name());
        final Uri ticketUserTableURI =
                Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETUSER.name());

        // check if the thread has been interrupted
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        final SQLiteDatabase writeDB = db.getWritableInstance();
        // One statement is compiled up front and reused for every user field. INSERT OR REPLACE
        // replaces a row that conflicts with a table constraint instead of failing.
        final SQLiteStatement reStepUserStatement = writeDB.compileStatement(
                "INSERT OR REPLACE INTO tblticketuser ( _id,  key,  value ) VALUES (?,?,?)");

        HDFeatures features = new HDFeatures(msg);
        // perform the RPC
        final ReaStepContentRequestData requestData = new ReaStepContentRequestData(ticketid, reastepid);
        if (features.hasFlexibleGroupTree()) {
            ReaStepContentResponseData latestResult = rpcClient.executeRequest("mobile_getreastepcontent",
                    requestData, ReaStepContentResponseData.class, msg);
            reaStepContent = latestResult.getReaStepContent();
            otherLoggedInUsers = latestResult.getOtherLoggedInUsers();
            ticketVersion = latestResult.getLastTicketVersion();
            permissionsInfo = latestResult.getPermissions();
        } else {
            ReaStepContentResponseDataV1 latestResult = rpcClient.executeRequest("mobile_getreastepcontent",
                    requestData, ReaStepContentResponseDataV1.class, msg);
            reaStepContent = latestResult.getReaStepContent();
            otherLoggedInUsers = latestResult.getOtherLoggedInUsers();
            ticketVersion = latestResult.getLastTicketVersion();
            TicketPermissionsInfoV1 ticketPermissionsInfo = latestResult.getPermissions();
            // The older permissions object only provides the editable, finishable and answerable
            // flags. The remaining two constructor arguments are fixed to false and true.
            permissionsInfo = new TicketPermissionsInfo(ticketPermissionsInfo.isEditable(),
                    ticketPermissionsInfo.isFinishable(), ticketPermissionsInfo.isAnswerable(), false, true);
        }

        // check if the thread has been interrupted
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        // if the result is invalid, try to use the one of the database as a fallback
        if (reaStepContent == null || reaStepContent.trim().length() == 0) {
            // The fallback reads the description column of the matching reastep through the
            // content provider, not directly from the database.
            final ContentResolver resolver = context.getContentResolver();
            final String[] projection = { "description" };
            final String selection = "tblreastep.reastepid=?";
            final String[] selectionArgs = { String.valueOf(reastepid) };

            final Cursor cursor =
                    resolver.query(reastepsTableURI, projection, selection, selectionArgs, null);
            // A fresh cursor's moveToNext moves to its first row. When no row matches, the cached
            // value is null.
            final String cachedReastepContent = cursor.moveToNext() ? cursor.getString(0) : null;
            cursor.close();

            // An empty cached text is ignored, which leaves the blank or null RPC value in place.
            if (cachedReastepContent != null && cachedReastepContent.length() > 0) {
                reaStepContent = cachedReastepContent;
            }
        }

        // now either the result of the RPC or the cached version is set
        // or both are null

        // create transaction
        int relatedUsersIndex = 0;
        try {
            writeDB.beginTransaction();

            // determine the content to insert or update
            final SQLiteStatement finalStatement;
            // Text that is only whitespace counts as missing and leads to the placeholder branch.
            if (reaStepContent != null && reaStepContent.trim().length() > 0) {
                finalStatement = writeDB.compileStatement("UPDATE tblreastep SET content=? WHERE reastepid=?;");
                finalStatement.bindString(1, reaStepContent);
            } else {
                // The placeholder is HTML, so this branch also sets htmlcontent to 1. The other
                // branch leaves htmlcontent unchanged.
                finalStatement =
                        writeDB.compileStatement("UPDATE tblreastep SET content=?, htmlcontent=1 WHERE reastepid=?;");

                finalStatement.bindString(1, TblTicket.getNoContentHtml(context));
            }
            finalStatement.bindLong(2, reastepid);
            finalStatement.execute();

            // check if the thread has been interrupted
            if (Thread.currentThread().isInterrupted()) {
                // Returning here, before setTransactionSuccessful, rolls back the content update.
                return;
            }

            // clear the old showrelatedusers data
            db.clearCache(HDMobileDB.CACHE.TICKETUSERS);

            // insert the related users to the table
            if (otherLoggedInUsers != null && otherLoggedInUsers.size() > 0) {

                for (final User user : otherLoggedInUsers) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // Users without a name or id are skipped but still use up an index, so each
                    // _id keeps the user's position in the server list. If the second user is
                    // skipped, the third is stored with _id 2.
                    if (TblUser.getUserNameOrID(user) == null) {
                        relatedUsersIndex++;
                        continue;
                    }

                    // Each field becomes one row: _id holds the user's position, key the field
                    // name, and value the field's JSON value.
                    for (final DataField dataField : user.getData()) {
                        final Field field = dataField.getField();
                        // Data fields without a Field are skipped.
                        if (field == null) {
                            continue;
                        }

                        reStepUserStatement.bindLong(1, relatedUsersIndex);
                        reStepUserStatement.bindString(2, field.name());
                        reStepUserStatement.bindString(3, dataField.getJsonValue());

                        reStepUserStatement.executeInsert();
                    }

                    relatedUsersIndex++;
                }
            }

            // Both statements are closed before the transaction is marked successful. A return
            // above leaves them open.
            reStepUserStatement.close();
            finalStatement.close();

            writeDB.setTransactionSuccessful();
        } finally {
            writeDB.endTransaction();
        }

        // check if the thread has been interrupted
        if (Thread.currentThread().isInterrupted()) {
            // If interrupted after the commit, the data stays stored but observers are not
            // notified and no reply is sent.
            return;
        }

        // notify the observers
        context.getContentResolver().notifyChange(reastepsTableURI, null);
        context.getContentResolver().notifyChange(ticketUserTableURI, null);

        // create and send success message
        final MessageBuilder builder = new MessageBuilder(MessageType.SUCCESS, msg.what);
        // The reply carries the permissions converted or received above, together with the version
        // reported by the server.
        builder.addParameter(MessageParameter.TICKET_PERMISSIONS_INFO, permissionsInfo);
        builder.addParameter(MessageParameter.LAST_TICKET_VERSION, ticketVersion);
        builder.addParameter(MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString());

        replyMessenger.send(builder.create());

    }
}
