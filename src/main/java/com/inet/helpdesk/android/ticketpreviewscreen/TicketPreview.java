package com.inet.helpdesk.android.ticketpreviewscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.preferences.PreferencesManager.KEY;
import com.inet.helpdesk.android.resourceticketscreen.TicketListFragment;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav2.Sorting.SortField;
import com.inet.helpdesk.android.service.handler.datav2.Sorting.SortType;

/**
 * Shows the previews of a group's tickets on a phone, started by a click in the ticket list. There
 * is no ticket list here, so this activity requests further tickets itself. The selected id of the
 * StepChangeProvider is a ticket id.
 */
public class TicketPreview extends TicketListPreview {

    /**
     * True while a ticket list request is running, so a placeholder page shown again does not
     * send a second one.
     */
    private transient boolean loading;

    /**
     * Requests the next tickets of the group from the intent, with the sorting from the
     * preferences and the search query the list was showing.
     *
     * @param reload true if the server should send the tickets again from the start
     */
    public void loadTickets(boolean reload) {
        if (loading) {
            return;
        }
        loading = true;

        Intent intent = getIntent();
        PreferencesManager preferencesManager = getPreferencesManager();
        MessageBuilder mb = new MessageBuilder(MessageType.RPC_TICKETLISTREQUEST);
        mb.addParameter(MessageParameter.GROUPKEY, (GroupKey) intent.getSerializableExtra(TicketListFragment.DATA_GROUPKEY));
        mb.addParameter(MessageParameter.MORE_DATA, Boolean.TRUE);
        if (reload) {
            mb.addParameter(MessageParameter.RELOAD, Boolean.TRUE);
        }
        SortField sortfield = SortField.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_FIELD, SortField.LASTMODIFIED.name()));
        SortType sortdirection = SortType.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_DIRECTION, SortType.DESCENDING.name()));
        String searchQuery = intent.getStringExtra(TicketListFragment.DATA_SEARCHQUERY);
        if (searchQuery != null) {
            mb.addParameter(MessageParameter.SEARCH_QUERY, searchQuery);
        }
        mb.addParameter(MessageParameter.TICKETLIST_SORTFIELD, sortfield);
        mb.addParameter(MessageParameter.TICKETLIST_SORTDIRECTION, sortdirection);
        sendMessage(mb.create());
    }

    @Override
    public void handleAnswerMessage(Message msg, MessageType messageType) {
        if (MessageType.RPC_TICKETLISTREQUEST == messageType && MessageType.SUCCESS == MessageType.values()[msg.what]) {
            loading = false;
            showErrorOverlay(null);
            if (Boolean.TRUE.equals(MessageBuilder.getParameter(msg, MessageParameter.RESET_GROUPTREEVERSION, Boolean.class))) {
                MessageBuilder builder = new MessageBuilder(MessageType.CLEAR_GROUPTREE_VERSIONS);
                builder.addParameter(MessageParameter.GROUPTREEMODE, getPreferencesManager().get(KEY.GROUP_TREE_MODE, null));
                sendMessage(builder.create());
            }
            if (Boolean.TRUE.equals(MessageBuilder.getParameter(msg, MessageParameter.NOTIFY_REQUIRED, Boolean.class))) {
                getContentResolver().notifyChange(Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETS.name()), null);
            }
        }
    }

    @Override
    public void handleError(String description, MessageType messageType, int messagetype, boolean exit) {
        if (MessageType.RPC_TICKETLISTREQUEST == messageType) {
            loading = false;
            showErrorOverlay(description);
        }
    }

    @Override
    int getLayout() {
        return R.layout.view_ticketpreview;
    }

    @Override
    void reload(boolean clearCache) {
        loadTickets(true);
    }
}
