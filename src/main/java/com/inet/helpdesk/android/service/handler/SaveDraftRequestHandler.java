/*
 * Replaces the stored draft in tbldraft with the key-value pairs of the draft passed in the
 * message. The delete and the inserts share one transaction, so a failure leaves the previous
 * draft in place. A null draft just empties the table. No reply message is sent.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.data.Draft;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;

import java.util.Map;

/**
 * A message handler that stores a draft in the local database.
 */
public class SaveDraftRequestHandler implements MessageHandler {

    /** {@inheritDoc} */
    @Override
    public void handle(final Context context, final RPCClient rpcClient, final PreferencesManager prefs,
                       final HDMobileDB db, final Message msg, final Messenger replyMessenger)
        throws Throwable {

        // get the parameter from the message
        final Draft draft = MessageBuilder.getParameter(msg, MessageParameter.DRAFT, Draft.class);

        // replace the old db data
        final SQLiteDatabase writeDB = db.getWritableInstance();
        final SQLiteStatement stmt =
                writeDB.compileStatement("INSERT INTO tbldraft ( key,  value) VALUES (?,?)");
        try {
            writeDB.beginTransaction();
            // Every row is deleted first, so the table only ever holds the pairs of the latest
            // draft.
            writeDB.execSQL("DELETE FROM tbldraft");

            // insert new data
            if (draft != null) {
                for (Map.Entry<String, String> draftValueEntry : draft.getValues().entrySet()) {
                    stmt.bindString(1, draftValueEntry.getKey());
                    stmt.bindString(2, draftValueEntry.getValue());
                    stmt.executeInsert();
                }
            }
            stmt.close();

            // Without this call, endTransaction rolls back the delete as well, and the old draft
            // is kept.
            writeDB.setTransactionSuccessful();
        } finally {
            writeDB.endTransaction();
        }
    }
}
