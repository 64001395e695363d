/*
 * Loads a group's ticket list from the help desk server over RPC and mirrors it into the local
 * SQLite database, sending the result back to the requesting Messenger. handle registers
 * per-thread listeners on NotifyArrayList and NotifyInteger, and only for the duration of the
 * request; during it, each ticket is stored with its owner's user data, each ticket id is
 * collected, and search result counts are forwarded. Servers with a flexible group tree get a sync
 * request carrying the locally known ids and versions, and the group tree node's count and version
 * are then updated. Other servers get block-wise paging after the last visible ticket, and their
 * reply is adapted into the same response type. A dummy ticket with id -1 stands in for tickets
 * the server has that are not yet listed. The instance fields are shared by handle, the listeners
 * and writeGrouping.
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
import android.os.RemoteException;
import android.util.SparseIntArray;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.content.TblTicket;
import com.inet.helpdesk.android.content.TblUser;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.SearchManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.rpc.RPCException;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.android.service.HandlerInterruptedException;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav1.TicketRequestDataV1;
import com.inet.helpdesk.android.service.handler.datav2.Sorting;
import com.inet.helpdesk.android.service.handler.datav2.TicketSyncRequestDataV2;
import com.inet.helpdesk.android.service.handler.realtimeresponse.NotifyArrayList;
import com.inet.helpdesk.android.service.handler.realtimeresponse.NotifyInteger;
import com.inet.helpdesk.android.service.handler.realtimeresponse.TicketResponseData;
import com.inet.helpdesk.android.service.handler.realtimeresponse.TicketSyncResponseData;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Handles a ticket list request message. The instance fields carry state between the request's
 * listeners and the helper methods, so one handle call must finish before the next starts on the
 * same instance.
 */
public class TicketListRequestHandler implements MessageHandler {
    /**
     * Set when ticket rows changed but observers were not notified yet, or when the dummy row
     * changed. It is returned to the sender as NOTIFY_REQUIRED.
     */
    private boolean notifyPending;
    /**
     * Guards the one-time hiding and rewriting of the group's rows. Once true, writeGrouping does
     * nothing and the block-wise listener skips its own hide step.
     */
    private boolean hasWrittenIDs;
    /**
     * This list contains all visible ticketIDs of the current GroupKey
     */
    private ArrayList<Number> list = new ArrayList<>();
    /**
     * Page size. Block-wise requests ask for exactly this many tickets. Sync requests ask for at
     * least this many, plus this many more when MORE_DATA is set.
     */
    private static final int BLOCK_SIZE = 25;

    @Override
    public void handle(final Context context, final RPCClient client, final PreferencesManager preferencesManager, HDMobileDB db, final Message msg,
            final Messenger sender) throws Throwable {
        // The fields outlive a single call, so the id list and the write guard are reset for each
        // request.
        list.clear();
        hasWrittenIDs = false;
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        Boolean paramMoreData = MessageBuilder.getParameter(msg, MessageParameter.MORE_DATA, Boolean.class);
        Boolean reload = MessageBuilder.getParameter(msg, MessageParameter.RELOAD, Boolean.class);
        Boolean polling = MessageBuilder.getParameter(msg, MessageParameter.POLLING, Boolean.class);
        // A missing MORE_DATA parameter counts as false.
        final boolean moreData = paramMoreData != null && paramMoreData == true;
        final GroupKey groupKey = MessageBuilder.getParameter(msg, MessageParameter.GROUPKEY, GroupKey.class);
        final String groupTreeMode = MessageBuilder.getParameter(msg, MessageParameter.GROUPTREEMODE, String.class);
        final String searchQuery = MessageBuilder.getParameter(msg, MessageParameter.SEARCH_QUERY, String.class);
        // Selects the dispatcher column value (1 or 0) used in every tblticketgroup filter, and
        // the dispatcher variant of the sync procedure.
        final boolean dispatcherView = GroupKey.isDispatcherView(groupTreeMode);
        ContentType ticketsType = ContentType.TICKETS;
        ContentType groupTreeType = ContentType.GROUPTREE;
        // These URIs are only used for content resolver queries and change notifications.
        // Observers of the ticket list listen on the first, and the group tree on the second.
        final Uri ticketQueryUri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ticketsType.name());
        final Uri groupTreeQueryUri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + groupTreeType.name());
        Sorting.SortField sortField = MessageBuilder.getParameter(msg, MessageParameter.TICKETLIST_SORTFIELD, Sorting.SortField.class);
        Sorting.SortType sortType = MessageBuilder.getParameter(msg, MessageParameter.TICKETLIST_SORTDIRECTION, Sorting.SortType.class);
        Locale defaultLocale = HDRPCService.getDefaultLocale();
        // The sort language is the default locale's language code, lowercased with that same
        // locale.
        Sorting sorting = new Sorting(sortField, sortType, defaultLocale.getLanguage().toLowerCase(defaultLocale));
        HDFeatures featureSet = new HDFeatures(msg);
        // Without a flexible group tree, a fresh load (not a next page) drops the cached tickets
        // and groups first. It then notifies observers and tells the sender CACHE_CLEARED before
        // any network work.
        if (!featureSet.hasFlexibleGroupTree() && !moreData) {
            db.clearCache(HDMobileDB.CACHE.TICKETS);
            db.clearCache(HDMobileDB.CACHE.TICKETGROUP);
            context.getContentResolver().notifyChange(ticketQueryUri, null);
            sender.send(new MessageBuilder(MessageType.CACHE_CLEARED, msg.what).create());
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        // The ticket and user statements are compiled once and reused for every incoming ticket.
        // They are closed in the outer finally block.
        SQLiteDatabase access = db.getWritableInstance();
        SQLiteStatement ticketStatement = TblTicket.getTicketStatement(access, false);
        // Owner data is replaced rather than merged: all keys of the username are deleted, then
        // one row is inserted per field.
        SQLiteStatement deleteUser = access.compileStatement("DELETE FROM tbluser WHERE username = ?");
        SQLiteStatement insertUser = access
                .compileStatement("INSERT OR REPLACE INTO tbluser ( username,  key,  value ) VALUES (?,?,?)");
        try {
            // Paging state for the block-wise path. lastVisibleTicketID -1 means no earlier page
            // exists, so the server starts from the top.
            int sortID = 0;
            int lastVisibleTicketID = -1;
            boolean writeSearchResultIDS = featureSet.hasFlexibleGroupTree();
            if (!featureSet.hasFlexibleGroupTree() && moreData) {
                // get the latest groupindex;
                Cursor cursor = access.query("tblticketgroup", new String[] { "_id", "tid" }, "groupkey like ? AND tid>-1 AND dispatcher=?",
                        new String[] { groupKey.toString(), dispatcherView ? "1" : "0" }, null, null, "_id DESC", "1");
                try {
                    if (cursor.moveToFirst()) {
                        sortID = cursor.getInt(0) + 1;
                        lastVisibleTicketID = cursor.getInt(1);
                    }
                } finally {
                    cursor.close();
                }
            }
            SearchManager searchManager = new SearchManager(context.getApplicationContext());
            String cacheQuery = searchManager.getSearchQuery();
            // True when the cached query differs, including null versus non-null. Example: cached
            // null with "abc" is true; null with null is false.
            boolean queryChanged = cacheQuery == null ? searchQuery != null : !cacheQuery.equals(searchQuery);
            int searchID = searchQuery == null ? -1 : searchManager.getSearchID();
            // The server is asked to write search result ids on a first block-wise page, on a
            // changed query, or on an explicit reload. Otherwise the cached search id is reused.
            // The value set a few lines above is always overwritten here.
            if ((!featureSet.hasFlexibleGroupTree() && lastVisibleTicketID == -1) || queryChanged || Boolean.TRUE.equals(reload)) {
                writeSearchResultIDS = true;
            } else {
                writeSearchResultIDS = false;
            }
            // First we have to clean the database from the last search results
            if (searchQuery != null && writeSearchResultIDS) {
                // Nice to have would be a progress wheel here since this may take a while
                SQLiteStatement deleteStatement;
                try {
                    access.beginTransaction();
                    deleteStatement = access.compileStatement("UPDATE tblticketgroup SET visible=0 WHERE groupkey like ?");
                    try {
                        deleteStatement.bindString(1, groupKey.toString());
                        deleteStatement.execute();
                    } finally {
                        deleteStatement.close();
                    }

                    access.setTransactionSuccessful();
                } finally {
                    access.endTransaction();
                }
                context.getContentResolver().notifyChange(ticketQueryUri, null);
            }

            final TicketSyncResponseData resultEx;
            final int sortIDFinal = sortID;
            final boolean moreDataFinal = moreData;
            final SQLiteDatabase accessFinal = access;
            // Invoked for each entry the request reports through NotifyArrayList. A Ticket is
            // written at once with its group row and owner. A Number is a ticket id, collected
            // into list for writeGrouping.
            NotifyArrayList.setListenerForCurrentThread(new NotifyArrayList.ListChangeListener<Object>() {
                private long lastNotifyTime;

                // Used to delete the dummy ticket row exactly once, when the first real ticket
                // arrives. Rows are reinserted later if the list is still incomplete.
                private boolean firstEntry = false;
                // Number of tickets handled so far. It offsets each block-wise sort index and
                // drives the notification throttle.
                private int counter;

                @Override
                public void notifyNewDataset(Object obj) {
                    if (obj instanceof Ticket) {
                        Ticket entry = (Ticket) obj;
                        int tid = entry.getId();

                        // Only the first call does any work, because writeGrouping sets
                        // hasWrittenIDs. So the ids collected before the first ticket are written
                        // then. If no ticket arrives, the call after the request writes them
                        // instead.
                        if (featureSet.hasFlexibleGroupTree()) {
                            writeGrouping(context, accessFinal, groupKey, 0, dispatcherView, groupTreeMode);
                        } else {
                            // On a fresh block-wise load, the group's rows for this view are
                            // hidden once before the first ticket's row is written. The flag set
                            // right after prevents a repeat.
                            if (!hasWrittenIDs && !moreDataFinal) {
                                SQLiteStatement deleteStatement = accessFinal
                                        .compileStatement("UPDATE tblticketgroup SET visible=0 WHERE groupkey like ? AND dispatcher=?");
                                try {
                                    deleteStatement.bindString(1, groupKey.toString());
                                    deleteStatement.bindLong(2, dispatcherView ? 1 : 0);
                                    deleteStatement.execute();
                                } finally {
                                    deleteStatement.close();
                                }
                            }
                            hasWrittenIDs = true;
                            list.add(tid);
                            ArrayList<Number> item = new ArrayList<>();
                            item.add(tid);
                            // Each ticket gets its own visible row with index sortIDFinal +
                            // counter. Example: sortID 25 and the third ticket (counter 2) give
                            // _id 27.
                            writeGroup(groupKey, item, accessFinal, true, dispatcherView, sortIDFinal + counter);
                        }
                        // Throwing here stops the running request from inside the listener. The
                        // thrown exception leaves handle, so no SUCCESS message is sent.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new HandlerInterruptedException();
                        }
                        // The dummy deletion, the ticket row and the owner's user rows commit
                        // together per ticket, so a reader never sees a ticket without its owner
                        // data.
                        try {
                            accessFinal.beginTransaction();
                            if (!firstEntry) {
                                firstEntry = true;
                                accessFinal.execSQL("DELETE FROM tbltickets WHERE ticketid=-1");
                            }
                            TblTicket.executeStatement(ticketStatement, false, context, entry);
                            User user = entry.getValue(Field.TICKETDATA_OWNER, User.class);
                            String username = TblUser.getUserNameOrID(user);
                            deleteUser.bindString(1, username);
                            deleteUser.execute();
                            // Fields whose Field is null are skipped; only named fields are stored
                            // under the username.
                            for (DataField dataField : user.getData()) {
                                Field field = dataField.getField();
                                if (field == null) {
                                    continue;
                                }
                                insertUser.bindString(1, username);
                                insertUser.bindString(2, field.name());
                                insertUser.bindString(3, dataField.getJsonValue());
                                insertUser.executeInsert();
                            }
                            accessFinal.setTransactionSuccessful();
                        } finally {
                            accessFinal.endTransaction();
                        }
                        // Limit loading speed to reduce the load for frontend drawing.
                        // For the first seven entries the ui is notified after every 100ms
                        // to make sure we get some data quickly.
                        // After that the update cycle is a second
                        try {
                            // The 10 ms pause per ticket bounds the write rate. An interrupt
                            // during the pause is turned into HandlerInterruptedException, the
                            // same as the check above.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            throw new HandlerInterruptedException();
                        }
                        counter++;
                        // counter is incremented first, so tickets 1 to 6 use the 100 ms gap and
                        // later ones use 1000 ms. A skipped notification sets notifyPending, so
                        // the final SUCCESS message tells the UI to refresh.
                        if (System.currentTimeMillis() - lastNotifyTime > ((counter < 7) ? 100 : 1000)) {
                            lastNotifyTime = System.currentTimeMillis();
                            context.getContentResolver().notifyChange(ticketQueryUri, null);
                            notifyPending = false;
                        } else {
                            notifyPending = true;
                        }
                    }
                    if (obj instanceof Number) {
                        list.add((Number) obj);
                    }

                }
            });
            // While searching, each count the request reports is forwarded as a PROGRESS message.
            // A failed send is only logged, so the load continues.
            NotifyInteger.setListenerForCurrentThread(new NotifyInteger.ValueChangeListener() {

                @Override
                public void notifyValueSet(int newValue) {
                    if (searchQuery != null) {
                        MessageBuilder builder = new MessageBuilder(MessageType.PROGRESS, msg.what);
                        builder.addParameter(MessageParameter.SEARCH_RESULT_COUNT, newValue);
                        try {
                            sender.send(builder.create());
                        } catch (RemoteException e) {
                            HDLog.i(e.getMessage(), e);
                        }
                    }
                }
            });
            boolean notifyGroupTreeData = false;
            try {
                if (featureSet.hasFlexibleGroupTree()) {
                    // Sums the visible column over the group's local rows, giving the number of
                    // tickets currently shown for this group and view.
                    int visibleTickets = 0;
                    {
                        ContentResolver contentResolver = context.getContentResolver();
                        Cursor versionCursor = contentResolver.query(ticketQueryUri, new String[] { "ticketid", "version", "visible" },
                                "groupkey like ? AND dispatcher=?", new String[] { groupKey.toString(), dispatcherView ? "1" : "0" },
                                null);
                        int[] ids;

                        int[] versions;
                        try {
                            // Keyed by ticket id with ascending keys; a repeated id keeps its last
                            // version. Negative ids, such as the dummy -1, are excluded. The
                            // parallel ids and versions arrays tell the server which tickets and
                            // versions the client already holds.
                            SparseIntArray inputIds = new SparseIntArray();
                            int cursorCount = versionCursor.getCount();
                            if (versionCursor.getCount() > 0) {
                                for (int i = 0; i < cursorCount; i++) {
                                    if (!versionCursor.moveToNext()) {
                                        break;
                                    }
                                    int ticketid = versionCursor.getInt(0);
                                    int version = versionCursor.getInt(1);
                                    if (ticketid >= 0) {
                                        inputIds.append(ticketid, version);
                                        visibleTickets += versionCursor.getInt(2);
                                    }
                                }
                            }
                            ids = new int[inputIds.size()];
                            versions = new int[inputIds.size()];
                            for (int i = 0; i < inputIds.size(); i++) {
                                ids[i] = inputIds.keyAt(i);
                                versions[i] = inputIds.valueAt(i);
                            }
                        } finally {
                            versionCursor.close();
                        }
                        // At least one block, or as many as are shown now, plus a block when
                        // paging on. Example: 10 visible gives 25; 60 visible with MORE_DATA gives
                        // 85.
                        int changedBlocks = Math.max(BLOCK_SIZE, visibleTickets);
                        int count = moreData ? changedBlocks + BLOCK_SIZE : changedBlocks;
                        String proc = dispatcherView ? "mobile_getticketlistasdispatchersync" : "mobile_getticketlistsync";
                        TicketSyncRequestDataV2 data = new TicketSyncRequestDataV2(sorting, count, groupKey.getFirstType(),
                                groupKey.getFirstID(), groupKey.getSecondType(), groupKey.getSecondID(), searchQuery, searchID,
                                writeSearchResultIDS, ids, versions);
                        // The call returns only after the listeners have handled every reported
                        // ticket and id.
                        resultEx = client.executeRequest(proc, data, TicketSyncResponseData.class, msg);
                        // Writes the collected ids if no ticket did so earlier. It then drops rows
                        // the server reported as removed and stores the node's new count and
                        // version. notifyGroupTreeData is true when the count changed.
                        writeGrouping(context, accessFinal, groupKey, 0, dispatcherView, groupTreeMode);
                        clearRemovedEntries(resultEx.getRemovedTickets(), groupKey, accessFinal);
                        notifyGroupTreeData = updateGroupTree(groupKey, groupTreeMode, resultEx, accessFinal);
                    }
                } else {
                    // Block-wise request for 25 tickets after lastVisibleTicketID. Group ids are
                    // parsed as integers, with -1 when absent.
                    TicketRequestDataV1 data = new TicketRequestDataV1(lastVisibleTicketID, sorting, BLOCK_SIZE,
                            groupKey.getFirstID() == null ? -1 : Integer.parseInt(groupKey.getFirstID()),
                            groupKey.getSecondID() == null ? -1 : Integer.parseInt(groupKey.getSecondID()), searchQuery, searchID,
                            writeSearchResultIDS);
                    TicketResponseData resultV1 = client.executeRequest("mobile_getticketlist", data, TicketResponseData.class, msg);
                    resultEx = new TicketSyncResponseData();
                    resultEx.setSearchId(resultV1.getSearchId());
                    // A full block of 25 ids is reported as 26, so the count exceeds the visible
                    // size and a dummy row is added for the next page. Example: 12 ids give 12,
                    // and no dummy is added.
                    resultEx.setCount(new NotifyInteger(list.size() == BLOCK_SIZE ? BLOCK_SIZE + 1 : list.size()));
                    // Both adapted lists only override size(), so both report the number of
                    // collected ids. That is all the checks below use.
                    resultEx.setVisibleTickets(new NotifyArrayList<Integer>() {

                        private static final long serialVersionUID = 1L;

                        @Override
                        public int size() {
                            return list.size();
                        }
                    });
                    resultEx.setChangedTickets(new NotifyArrayList<Ticket>() {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public int size() {
                            return list.size();
                        }
                    });
                    // The block-wise path reports the search result count once, after the request.
                    if (searchQuery != null) {
                        MessageBuilder builder = new MessageBuilder(MessageType.PROGRESS, msg.what);
                        builder.addParameter(MessageParameter.SEARCH_RESULT_COUNT, resultEx.getCount());
                        sender.send(builder.create());
                    }
                }
            } catch (RPCException ex) {
                // The node's stored version is lowered so the next load fetches it again. Polling
                // requests then end quietly; other requests rethrow to the caller.
                HDLog.i("Exception during request list loading. resetting version of group node");
                decrementGroupTreeVersion(groupKey, groupTreeMode, accessFinal, preferencesManager);
                if (Boolean.TRUE.equals(polling)) {
                    return;
                }
                throw ex;
            } finally {

                // The listeners are always removed, so later requests on this thread do not write
                // into this handler's state.
                NotifyArrayList.setListenerForCurrentThread(null);
                NotifyInteger.setListenerForCurrentThread(null);
            }
            // Caching the id with the query lets the next call detect a changed query and
            // otherwise reuse the server's search.
            searchManager.insertIntoCache(resultEx.getSearchId(), searchQuery);
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // The dummy's group row gets index sortID + 1000000 from writeGroup, which keeps it
            // apart from the indices of real tickets.
            if (resultEx.getCount() > resultEx.getVisibleTickets().size()) {
                // we have to insert a dummyticket if not all tickets are synched yet
                try {
                    accessFinal.beginTransaction();
                    insertDummyTicket(ticketStatement);
                    ArrayList<Number> dummy = new ArrayList<>();
                    dummy.add(-1);
                    writeGroup(groupKey, dummy, accessFinal, true, dispatcherView, sortID);
                    accessFinal.setTransactionSuccessful();
                } finally {
                    accessFinal.endTransaction();
                }
                notifyPending = true;
                context.getContentResolver().notifyChange(ticketQueryUri, null);

            }
            // no changed tickets were sent, so the dummyticket is removed again
            else if (resultEx.getChangedTickets().size() == 0) {
                // Meaning that only visibleTickets were sent
                try {
                    // No notification is sent here; notifyPending passes the refresh to the
                    // receiver of the SUCCESS message.
                    accessFinal.beginTransaction();
                    accessFinal.execSQL("DELETE FROM tbltickets WHERE ticketid=-1");
                    accessFinal.setTransactionSuccessful();
                } finally {
                    accessFinal.endTransaction();
                }
                notifyPending = true;
            }
            context.getContentResolver().notifyChange(groupTreeQueryUri, null);
            // Finish the "activity" and notify the UI next round.
            MessageBuilder messageBuilder = new MessageBuilder(MessageType.SUCCESS, msg.what);

            // NOTIFY_REQUIRED asks the UI to requery pending changes. RESET_GROUPTREEVERSION
            // signals that the node's ticket count changed.
            if (notifyPending) {
                messageBuilder.addParameter(MessageParameter.NOTIFY_REQUIRED, Boolean.TRUE);
            }
            if (notifyGroupTreeData) {
                messageBuilder.addParameter(MessageParameter.RESET_GROUPTREEVERSION, Boolean.TRUE);
            }
            // The server base URL reported by the client is returned with every success.
            messageBuilder.addParameter(MessageParameter.BASE_URL, client.getNewLocationURL().toString());
            sender.send(messageBuilder.create());
        } finally {
            ticketStatement.close();
            deleteUser.close();
            insertUser.close();
        }
    }

    /**
     * Decrement the grouptree version of the node by one. Used if the request to load tickets has failed.
     */
    private void decrementGroupTreeVersion(final GroupKey groupKey, final String groupTreeMode, final SQLiteDatabase accessFinal,
            PreferencesManager preferencesManager) {
        // Lowers the node's stored version by one for this mode, then writes -1 under the
        // preference key of the group tree mode.
        SQLiteStatement stmt2 = accessFinal.compileStatement("UPDATE tblgrouptree SET version=version-1 WHERE groupkey like ? AND "
                + "grouptreemode like ?");
        try {
            stmt2.bindString(1, groupKey.toString());
            stmt2.bindString(2, groupTreeMode);
            stmt2.execute();
        } finally {
            stmt2.close();
        }
        PreferencesManager.KEY key = null;
        if ("onlyMyResources".equals(groupTreeMode)) {
            key = PreferencesManager.KEY.GROUPTREE_VERSION_MYRESSOURCES;
        } else if ("allResources".equals(groupTreeMode)) {
            key = PreferencesManager.KEY.GROUPTREE_VERSION_ALLRESSOURCES;
        } else if ("openInquiries".equals(groupTreeMode)) {
            key = PreferencesManager.KEY.GROUPTREE_VERSION_OPENINQUIRIES;
        }
        String value = String.valueOf(-1);
        preferencesManager.put(key, value);
    }

    /**
     * Reads the node's previous ticket count, then stores the new count and the response's max
     * version. Returns true only if a row existed and its count changed. Example: 30 to 31 gives
     * true; no row gives oldCount -1 and false.
     */
    private boolean updateGroupTree(final GroupKey groupKey, final String groupTreeMode, final TicketSyncResponseData resultEx,
            final SQLiteDatabase accessFinal) {
        boolean notify = false;
        Cursor cursor = accessFinal.query("tblgrouptree", new String[] { "numberoftickets" },
                "groupkey like ? AND grouptreemode like ?",
                new String[] { groupKey.toString(), groupTreeMode }, null, null, null);
        int oldCount = -1;
        try {
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
                oldCount = cursor.getInt(0);
            }
        } finally {
            // Closing cursor
            if (cursor != null) {
                cursor.close();
            }
        }
        SQLiteStatement stmt2 = accessFinal.compileStatement(
                "UPDATE tblgrouptree SET numberoftickets=?, version=? WHERE groupkey like ? AND grouptreemode like ?");
        try {
            stmt2.bindLong(1, (long) resultEx.getCount());
            stmt2.bindLong(2, (long) resultEx.getMaxVersion());
            stmt2.bindString(3, groupKey.toString());
            stmt2.bindString(4, groupTreeMode);
            stmt2.execute();
        } finally {
            stmt2.close();
        }
        if (oldCount >= 0 && resultEx.getCount() != oldCount) {
            notify = true;
        }
        return notify;
    }

    /**
     * Returns the parent group key stored for the node in this mode. It returns null when the node
     * has no row or its parent is null, which ends the upward walk in writeGrouping.
     */
    private GroupKey getParentKey(final GroupKey key, final String groupTreeMode, final SQLiteDatabase db) {
        Cursor cursor = db.query("tblgrouptree", new String[] { "parentgroupkey" },
                "groupkey like ? AND grouptreemode like ?",
                new String[] { key.toString(), groupTreeMode }, null, null, null);
        try {
            if (!cursor.moveToNext()) {
                return null;
            }
            String parentKey = cursor.getString(0);
            if (parentKey == null) {
                return null;
            }
            return GroupKey.fromString(parentKey);
        } finally {
            cursor.close();
        }
    }

    /**
     * Fills the ticket statement's fifteen parameters with -1, empty strings, zeros and one null.
     * The resulting row is the one removed by the ticketid=-1 deletes in handle.
     */
    private void insertDummyTicket(SQLiteStatement stmt) {
        stmt.bindLong(1, -1);
        stmt.bindString(2, "");
        stmt.bindString(3, "");
        stmt.bindString(4, "");
        stmt.bindLong(5, -1);
        stmt.bindLong(6, -1);
        stmt.bindString(7, "");
        stmt.bindString(8, "");
        stmt.bindLong(9, -1);
        stmt.bindLong(10, -1);
        stmt.bindLong(11, -1);
        stmt.bindLong(12, 0);
        stmt.bindString(13, "");
        stmt.bindLong(14, 0);
        stmt.bindNull(15);
        stmt.executeInsert();
    }

    /**
     * Runs at most once per request because of hasWrittenIDs. The hide step and all group writes
     * share one transaction. Both callers pass id 0, so the ids are also written as hidden rows
     * under the key built from null (when the first type is not negative) and under every
     * ancestor.
     */
    private void writeGrouping(Context context, final SQLiteDatabase accessFinal, final GroupKey groupKey, final int id,
            final boolean dispatcherView, final String groupTreeMode) {
        // hide the current entries of the group, then write the collected ids to the group and its parent groups
        if (!hasWrittenIDs) {
            try {
                accessFinal.beginTransaction();
                SQLiteStatement deleteStatement = accessFinal
                        .compileStatement("UPDATE tblticketgroup SET visible=0 WHERE groupkey like ? AND dispatcher = ?");
                try {
                    deleteStatement.bindString(1, groupKey.toString());
                    deleteStatement.bindLong(2, dispatcherView ? 1 : 0);
                    deleteStatement.execute();
                } finally {
                    deleteStatement.close();
                }
                writeGroup(groupKey, list, accessFinal, true, dispatcherView, id);
                if (id == 0) {
                    if (groupKey.getFirstType() >= 0) {
                        writeGroup(GroupKey.fromString(null), list, accessFinal, false, dispatcherView, id);
                    }
                    GroupKey key = groupKey;
                    while ((key = getParentKey(key, groupTreeMode, accessFinal)) != null) {
                        writeGroup(key, list, accessFinal, false, dispatcherView, id);
                    }
                }
                accessFinal.setTransactionSuccessful();
            } finally {
                accessFinal.endTransaction();
            }
            hasWrittenIDs = true;
        }
    }

    /**
     * First deletes this group's rows for each id the server reported as removed, in both views.
     * Then it deletes every ticket row that no tblticketgroup row references anymore, found
     * through the outer join's null groupkey.
     */
    private void clearRemovedEntries(int[] removedTickets, GroupKey groupKey, SQLiteDatabase db) {
        if (removedTickets != null && removedTickets.length > 0) {
            SQLiteStatement stmt = db.compileStatement("DELETE FROM tblticketgroup WHERE groupkey like ? AND tid = ?");
            stmt.bindString(1, groupKey.toString());
            for (int i = 0; i < removedTickets.length; i++) {
                stmt.bindLong(2, removedTickets[i]);
                stmt.execute();
            }
            stmt.close();
        }
        // remove tickets that are no longer in the list
        SQLiteStatement stmt = db
                .compileStatement("DELETE FROM tbltickets WHERE ticketid IN (" + "SELECT ticketid FROM tbltickets LEFT OUTER JOIN tblticketgroup ON " +
                        "tbltickets.ticketid=tblticketgroup.tid WHERE groupkey is null" + ")");
        stmt.execute();
        stmt.close();
    }

    /**
     * Binds index, ticket id, group key, visible flag and dispatcher flag per ticket. Visible rows
     * replace conflicting rows; hidden rows never overwrite existing ones.
     */
    private void writeGroup(GroupKey groupKey, ArrayList<Number> tickets, SQLiteDatabase db, boolean visibleIndices, boolean dispatcherView,
            int id) {
        SQLiteStatement st = db
                .compileStatement("INSERT OR " + (visibleIndices ? "REPLACE" : "IGNORE") + " INTO " + "tblticketgroup" + " VALUES(?,?,?,?,?)");
        try {
            for (int i = 0; i < tickets.size(); i++) {
                int tid = tickets.get(i).intValue();
                // Hidden rows are shifted by 10000 and the dummy by a further 1000000. Example:
                // the fourth id (i 3) written to an ancestor with id 0 gets index 10003.
                int localId = i + (visibleIndices ? 0 : 10000) + id;
                if (tid == -1) {
                    localId += 1000000;
                }
                st.bindLong(1, localId);
                st.bindLong(2, tid);
                st.bindString(3, groupKey.toString());
                st.bindLong(4, visibleIndices ? 1 : 0);
                st.bindLong(5, dispatcherView ? 1 : 0);
                st.execute();
            }
        } finally {
            st.close();
        }
    }
}
