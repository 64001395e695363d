/*
 * Loads users that can be chosen as request users into tblrequestuser, either as one page of a
 * plain listing or as search and drilldown results, then replies with a SUCCESS message. This only
 * happens when the server reports the create-ticket feature. In that case it builds filter
 * conditions from the search text and a group or location drilldown, picks a paging start, calls
 * "mobile_userlist" and inserts every returned entry in one transaction. Rows are flagged
 * issearch=0 for plain browsing and 1 for searches or drilldowns. This flag keeps the two sets
 * apart for paging and for the CLEAR_CACHE deletion.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.content.UserDrilldownFilter;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.data.StringNormalizer;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListResponseData;
import com.inet.helpdesk.shared.rpc.UserListEntry;
import com.inet.helpdesk.shared.rpc.UserListEntry.UserListEntryType;
import com.inet.helpdesk.shared.rpc.UserListEntry2;
import com.inet.helpdesk.shared.rpc.UserListFilterCondition;
import com.inet.helpdesk.shared.rpc.UserListFilterCondition.FilterConditionField;
import com.inet.helpdesk.shared.rpc.UserListFilterCondition.FilterConditionOperator;

import java.util.ArrayList;

/**
 * A handler for a query of the request users.
 */
public class QueryRequestUsersRequestHandler implements MessageHandler {

    /**
     * The block size used when loading users without a search query.
     */
    public static final int DEFAULT_LEGACY_BLOCK_SIZE = 100;

    /**
     * The maximum result set size for a search query.
     */
    private static final int DEFAULT_SEARCH_RESULT_SIZE = 50;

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
        final String query = MessageBuilder.getParameter(msg, MessageParameter.SEARCH_QUERY, String.class);
        // The parameter may be null. The Boolean.TRUE.equals checks below treat null the same as
        // false.
        final Boolean clearCache = MessageBuilder.getParameter(msg, MessageParameter.CLEAR_CACHE, Boolean.class);
        final UserDrilldownFilter drilldownFilter =
                MessageBuilder.getParameter(msg, MessageParameter.DRILLDOWNFILTER,
                        UserDrilldownFilter.class);

        // An empty string counts as no query, so "" browses instead of searching.
        final boolean isQuery = query != null && query.length() > 0;

        // initialize variables
        int rowsUpdated = 0;
        // This stays null when the create-ticket feature is missing, which leaves MORE_DATA out of
        // the reply and rowsUpdated at 0.
        Boolean moreData = null;

        // create SQL Helper
        final SQLiteDatabase writeDB = db.getWritableInstance();

        HDFeatures features = new HDFeatures(msg);
        if (features.hasCreateTicket()) {
            // The list stays null for plain browsing without a drilldown, so no conditions are
            // sent.
            ArrayList<UserListFilterCondition> filterConditions = null;
            if (isQuery || drilldownFilter != null) {
                filterConditions = new ArrayList<>();
                if (isQuery) {
                    filterConditions.add(new UserListFilterCondition(FilterConditionField.SearchText,
                            FilterConditionOperator.isEqual, query));
                }
                if (drilldownFilter != null) {
                    // A drilldown type other than Group or Location adds no condition. Without a
                    // query as well, this sends an empty but non-null list.
                    if (drilldownFilter.getType() == UserListEntryType.Group) {
                        filterConditions.add(new UserListFilterCondition(FilterConditionField.Group,
                                FilterConditionOperator.isEqual, drilldownFilter.getKey()));
                    } else if (drilldownFilter.getType() == UserListEntryType.Location) {
                        filterConditions.add(new UserListFilterCondition(FilterConditionField.Location,
                                FilterConditionOperator.isEqual, drilldownFilter.getKey()));
                    }
                }
            }

            String lastUsername = null;
            // Paging continues after the last browsed (not searched) username only when browsing
            // without search and without clearing; otherwise null requests the first page.
            if (!isQuery && !Boolean.TRUE.equals(clearCache)) {
                // Only browsed rows (issearch=0) are read, so search rows inserted later don't
                // move the paging position. The newest such username is where the next page
                // starts. With a drilldown but no query, the position still comes from browsed
                // rows, since only the query and clearCache are checked here.
                final Cursor cursor = writeDB.query("tblrequestuser", new String[] { "username" }, "issearch=?", new String[] { "0" }, null,
                        null, "_id" + " DESC", "1");
                try {
                    if (cursor.moveToFirst()) {
                        lastUsername = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }

            // The page size is 50 entries for a search and 100 for browsing.
            final UserListResponseData latestResult = rpcClient.executeRequest("mobile_userlist",
                    new UserListRequestData(filterConditions, lastUsername, UserListEntryType.User,
                            isQuery ? DEFAULT_SEARCH_RESULT_SIZE : DEFAULT_LEGACY_BLOCK_SIZE), UserListResponseData.class,
                    msg);

            // get the result and check if there was any new data
            final ArrayList<UserListEntry2> list = latestResult.getResult();
            // A null list leaves rowsUpdated at 0 and skips the whole write, including the
            // CLEAR_CACHE deletion.
            if (list != null) {
                rowsUpdated = list.size();

                // create transaction for several bulk inserts/queries
                try {
                    writeDB.beginTransaction();

                    // Returning inside the try still runs endTransaction. Because
                    // setTransactionSuccessful was not called, nothing is committed, and no reply
                    // is sent.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // clear search results
                    if (Boolean.TRUE.equals(clearCache)) {
                        // Only search and drilldown rows are deleted; browsed rows are kept. This
                        // runs even for an empty result list, so clearing with no results empties
                        // the search set.
                        writeDB.execSQL("DELETE FROM tblrequestuser WHERE issearch=1");
                    }

                    // insert the result rows
                    if (list.size() > 0) {
                        final SQLiteStatement insertStatement =
                                writeDB.compileStatement("INSERT INTO tblrequestuser ( username,  displayname,"
                                        + "  detail,  normalized,  entrytype,  issearch) VALUES (?,?,?,?,?,?)");

                        try {
                            for (UserListEntry value : list) {
                                // An interruption part-way through rolls back every row inserted
                                // so far in this transaction.
                                if (Thread.currentThread().isInterrupted()) {
                                    return;
                                }

                                // metadata
                                final String username = value.getIdName();
                                final String displayname = value.getDisplayText();
                                final String detail = value.getDetailDisplayText();

                                // The entry type is stored as its enum constant name.
                                final String entryType = value.getEntryType().name();

                                // normalize name and displayname
                                final String normalized =
                                        StringNormalizer.removeNonASCII(displayname + " " + detail);

                                insertStatement.bindString(1, username);
                                insertStatement.bindString(2, displayname);
                                insertStatement.bindString(3, detail);
                                insertStatement.bindString(4, normalized);
                                insertStatement.bindString(5, entryType);
                                // The issearch flag is 0 only when neither a query nor a drilldown
                                // filter was given. That is the same condition under which these
                                // rows later supply the paging position.
                                insertStatement.bindLong(6, (!isQuery && drilldownFilter == null) ? 0 : 1);

                                insertStatement.executeInsert();
                            }
                        } finally {
                            // The statement is closed here even when the loop returns early.
                            insertStatement.close();
                        }
                    }

                    // complete the transaction
                    writeDB.setTransactionSuccessful();
                } finally {
                    writeDB.endTransaction();
                }
            }

            // Searches never report more data. For browsing, the server's hasMoreResults flag
            // decides.
            moreData = !isQuery && latestResult.isHasMoreResults();
        }
        // If the thread is interrupted at this point, the committed rows stay in the table but no
        // reply is sent.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        // create and send success message
        final MessageBuilder builder = new MessageBuilder(MessageType.SUCCESS, msg.what);
        if (moreData != null) {
            builder.addParameter(MessageParameter.MORE_DATA, moreData);
        }
        builder.addParameter(MessageParameter.SEARCH_QUERY, query);
        builder.addParameter(MessageParameter.SEARCH_RESULT_COUNT, rowsUpdated);
        // The drilldown filter is echoed back along with the query and the count.
        builder.addParameter(MessageParameter.DRILLDOWNFILTER, drilldownFilter);
        builder.addParameter(MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString());

        replyMessenger.send(builder.create());
    }
}
