/*
 * Fills the local tblemailuser table with e-mail recipients fetched from the server, then replies
 * to the caller with a SUCCESS message. When the server reports the flexible group tree feature,
 * it clears the e-mail user cache, runs one "mobile_userlist" search for users matching the query,
 * and inserts one row per address. Otherwise it pages through "mobile_getuserswithemail" in blocks
 * of 500, resuming after the userid of the last inserted row. On that path it reports in MORE_DATA
 * whether a full block came back. Inserts run in one transaction, and observers of the EMAILUSERS
 * content URI are notified afterwards.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.data.StringNormalizer;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.plugins.mobilerpc.data.EmailUsersRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.EmailUsersResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListResponseData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;
import com.inet.helpdesk.shared.rpc.UserListEntry;
import com.inet.helpdesk.shared.rpc.UserListEntry.UserListEntryType;
import com.inet.helpdesk.shared.rpc.UserListEntry2;
import com.inet.helpdesk.shared.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.rpc.UserListFilterCondition.FilterConditionField;
import com.inet.helpdesk.shared.rpc.UserListFilterCondition.FilterConditionOperator;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A handler for a query of the users with e-mail addresses.
 */
public class QueryEmailUsersRequestHandler implements MessageHandler {

    /**
     * Block size used when loading the e-mail users from a legacy server.
     */
    private static final int DEFAULT_LEGACY_BLOCK_SIZE = 500;

    /**
     * Maximum result size for a search query.
     */
    private static final int DEFAULT_SEARCH_RESULT_SIZE = 50;

    /**
    * Compiled split pattern.
    */
    private static final Pattern MAIL_SPLIT_PATTERN = Pattern.compile("\\s*;\\s*");

    /** {@inheritDoc} */
    @Override
    public void handle(final Context context, final RPCClient rpcClient, final PreferencesManager prefs,
                       final HDMobileDB db, final Message msg, final Messenger replyMessenger)
        throws Throwable {

        // check if the thread has been interrupted
        if (Thread.currentThread().isInterrupted()) {
            // Returning here sends no reply at all, so the caller receives no SUCCESS message for
            // an interrupted request.
            return;
        }

        // get the parameter from the message
        final String query = MessageBuilder.getParameter(msg, MessageParameter.SEARCH_QUERY, String.class);

        // Observers registered on this URI are told to re-query after rows are written. The last
        // path segment is the enum constant name of the content type.
        final Uri tableURI = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.EMAILUSERS.name());

        int rowsUpdated = 0;
        // This stays null on the search path, so MORE_DATA is only added to the reply when the
        // legacy paging path runs.
        Boolean moreData = null;
        HDFeatures features = new HDFeatures(msg);
        if (features.hasFlexibleGroupTree()) {
            // The search path replaces earlier results instead of appending to them, so the cached
            // e-mail users are dropped before each query.
            db.clearCache(HDMobileDB.CACHE.EMAILUSERS);

            ArrayList<UserListFilterCondition> filterConditions = new ArrayList<>();
            // The two conditions combine as follows: the first excludes entries whose e-mail
            // address equals null, and the second matches the e-mail user field against the query
            // text.
            filterConditions.add(new UserListFilterCondition(FilterConditionField.EmailAddress,
                    FilterConditionOperator.isNotEqual, null));
            filterConditions.add(new UserListFilterCondition(FilterConditionField.EmailUser,
                    FilterConditionOperator.isEqual, query));

            // The request is limited to DEFAULT_SEARCH_RESULT_SIZE (50) entries. The null second
            // argument gives no paging start, and no follow-up page is requested on this path.
            UserListResponseData userListResponseData = rpcClient.executeRequest("mobile_userlist",
                    new UserListRequestData(filterConditions, null, UserListEntryType.User, DEFAULT_SEARCH_RESULT_SIZE),
                    UserListResponseData.class, msg);

            final ArrayList<UserListEntry2> result = userListResponseData.getResult();
            if (result != null && result.size() > 0) {
                rowsUpdated = result.size();
                final SQLiteDatabase writeDB = db.getWritableInstance();
                final SQLiteStatement insertStatement = writeDB.compileStatement(
                        "INSERT INTO tblemailuser ( displayname,  email,  normalized)" + " VALUES (?,?,?)");
                try {
                    writeDB.beginTransaction();
                    for (UserListEntry value : result) {
                        // Commas are removed from the display name, so "Doe, John" is stored as
                        // "Doe John".
                        String displayName = value.getDisplayText().replace(",", "");
                        String detailDisplayText = value.getDetailDisplayText();
                        // The detail text carries the address. Without a ';' it is treated as a
                        // single address and inserted unchanged.
                        if (detailDisplayText.indexOf(';') < 0) {
                            String normalized = StringNormalizer
                                    .removeNonASCII(displayName + " " + detailDisplayText);

                            insertStatement.bindString(1, displayName);
                            insertStatement.bindString(2, detailDisplayText);
                            insertStatement.bindString(3, normalized);
                            insertStatement.executeInsert();
                            continue;
                        }
                        String[] split = MAIL_SPLIT_PATTERN.split(detailDisplayText);
                        for (String n : split) {
                            // The normalized column holds the display name and this one address
                            // joined by a space, with non-ASCII characters removed by
                            // StringNormalizer.
                            String normalized = StringNormalizer.removeNonASCII(displayName + " " + n);

                            insertStatement.bindString(1, displayName);
                            insertStatement.bindString(2, n);
                            insertStatement.bindString(3, normalized);
                            insertStatement.executeInsert();
                        }
                    }
                    insertStatement.close();
                    // Without this call, endTransaction in the finally block rolls back every
                    // insert of this batch.
                    writeDB.setTransactionSuccessful();
                } finally {
                    writeDB.endTransaction();
                }
            }
            // This runs even when the search returned nothing, so observers re-query the table
            // that was just cleared.
            context.getContentResolver().notifyChange(tableURI, null);
        } else {
            // determine the highest userid in the table
            final SQLiteDatabase writeDB = db.getWritableInstance();
            // -1 is sent when the table is empty and so asks for the first block. Otherwise the
            // userid of the most recently inserted row is the position to continue after.
            int highestUserId = -1;
            // Ordering by _id descending with a limit of "1" reads only the newest row.
            final Cursor cursor = writeDB.query("tblemailuser", new String[] { "userid" }, null, null, null, null,
                    "_id" + " DESC", "1");
            try {
                if (cursor.moveToFirst()) {
                    highestUserId = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }

            // execute the RPC
            EmailUsersResponseData response = rpcClient.executeRequest("mobile_getuserswithemail",
                    new EmailUsersRequestData(highestUserId, DEFAULT_LEGACY_BLOCK_SIZE), EmailUsersResponseData.class, msg);

            final ArrayList<User> users = response.getEmailUsers();
            if (users != null && users.size() > 0) {
                // This counts users, not addresses, and is compared with the block size of 500 to
                // decide MORE_DATA.
                rowsUpdated = users.size();
                final SQLiteStatement statement = writeDB.compileStatement(
                        "INSERT INTO tblemailuser ( displayname,  email,  normalized," + " userid) VALUES (?,?,?,?)");
                try {
                    writeDB.beginTransaction();
                    for (User user : users) {
                        final String displayname = user.getDisplayName().replace(",", "");
                        // A user may carry several addresses. Each one becomes its own row with
                        // the same userid, so the next highestUserId lookup finds this user.
                        final String[] mailAddresses = user.getValue(Field.USERDATA_EMAIL, String[].class);
                        final int userId = user.getValue(Field.USERDATA_USERID, Integer.class).intValue();
                        for (String mail : mailAddresses) {
                            final String normalizedmail = StringNormalizer
                                    .removeNonASCII(displayname + " " + mail);

                            statement.bindString(1, displayname);
                            statement.bindString(2, mail);
                            statement.bindString(3, normalizedmail);
                            // The userid is stored so that the next request can resume the paging
                            // after it.
                            statement.bindLong(4, userId);
                            statement.executeInsert();
                        }
                    }
                    statement.close();
                    writeDB.setTransactionSuccessful();
                } finally {
                    writeDB.endTransaction();
                }

                // On this path observers are notified only when rows were actually inserted.
                context.getContentResolver().notifyChange(tableURI, null);

                // a full block means the server may have more data
                moreData = Boolean.valueOf(rowsUpdated == DEFAULT_LEGACY_BLOCK_SIZE);
            } else {
                // A null or empty block ends the paging.
                moreData = Boolean.FALSE;
            }
        }

        // create and send success message
        final MessageBuilder builder = new MessageBuilder(MessageType.SUCCESS, msg.what);
        // MORE_DATA is only present in the reply for the legacy path, where moreData was assigned.
        if (moreData != null) {
            builder.addParameter(MessageParameter.MORE_DATA, moreData);
        }
        // The query is echoed back together with the number of entries received.
        builder.addParameter(MessageParameter.SEARCH_QUERY, query);
        builder.addParameter(MessageParameter.SEARCH_RESULT_COUNT, rowsUpdated);
        builder.addParameter(MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString());

        replyMessenger.send(builder.create());
    }
}
