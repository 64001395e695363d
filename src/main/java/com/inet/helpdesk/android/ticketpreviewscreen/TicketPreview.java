package com.inet.helpdesk.android.ticketpreviewscreen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.general.HDPollActivity;
import com.inet.helpdesk.android.general.TTSProvider;
import com.inet.helpdesk.android.manager.TicketVersionPositionManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.preferences.PreferencesManager.KEY;
import com.inet.helpdesk.android.resourceticketscreen.TicketListFragment;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav2.Sorting.SortField;
import com.inet.helpdesk.android.service.handler.datav2.Sorting.SortType;
import com.inet.helpdesk.android.ticketdetailsscreen.StepChangeProvider;
import com.inet.helpdesk.android.ticketdetailsscreen.StepSelectionListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows the previews of a group's tickets on a phone, started by a click in the ticket list. There
 * is no ticket list here, so this activity requests further tickets itself. The selected id of the
 * StepChangeProvider is a ticket id.
 */
public class TicketPreview extends HDPollActivity implements StepChangeProvider, TTSProvider.TTSManager, TTSProvider.TTSStateListener {

    /**
     * -1 means no ticket is selected.
     */
    private int currentTicketID = -1;

    /**
     * True while a ticket list request is running, so a placeholder page shown again does not
     * send a second one.
     */
    private transient boolean loading;

    private transient Set<StepSelectionListener> stepListeners = new HashSet<>();

    private transient TicketVersionPositionManager positionManager = new TicketVersionPositionManager();

    private transient TicketPreviewFragment ticketPreviewFragment;

    private TTSProvider ttsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_ticketpreview);
        enableHomeBackButton(true);

        ticketPreviewFragment = (TicketPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.ticketpreview_fragment);

        setProgressBarIndeterminateVisibility(false);

        // As in TicketDetails: a retained provider is re-attached, a fresh instance creates one.
        if (ttsProvider == null) {
            ttsProvider = new TTSProvider();
            ttsProvider.init(this);
            ttsProvider.setListener(this);
        } else {
            ttsProvider.setListener(this);
            if (ttsProvider.isRunning()) {
                ttsStarted();
            }
        }
    }

    @Override
    public void finish() {
        if (ttsProvider != null) {
            ttsProvider.shutdown();
        }
        super.finish();
    }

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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // keep only the lower 16 bits of the request code
        requestCode = requestCode & 0xffff;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6000 && resultCode == RESULT_OK) {
            // a ticket was changed, so the tickets are loaded again and the caller is told
            setResult(RESULT_OK);
            loadTickets(true);
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        ticketPreviewFragment.setPagingEnabled(false);
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        ticketPreviewFragment.setPagingEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.reload, menu);
        menuInflater.inflate(R.menu.settings, menu);
        menuInflater.inflate(R.menu.help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_reload:
            loadTickets(true);
            return true;
        case R.id.menu_openticket:
            if (ttsProvider != null) {
                ttsProvider.stop();
            }
            openTicketDetails(ticketPreviewFragment.getSelectedTicketId());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected String getHelpTopic() {
        return "grouptree";
    }

    // implementation of StepChangeProvider
    @Override
    public void setSelectedID(int ticketID) {
        currentTicketID = ticketID;
        for (StepSelectionListener l : stepListeners) {
            l.notifyStepChange(ticketID, false);
        }
    }

    @Override
    public void addStepSelectionListener(StepSelectionListener l) {
        stepListeners.add(l);
        if (currentTicketID >= 0) {
            l.notifyStepChange(currentTicketID, true);
        }
    }

    @Override
    public int getCurrentStepID() {
        return currentTicketID;
    }

    @Override
    public TicketVersionPositionManager getPositionManager() {
        return positionManager;
    }

    @Override
    public TTSProvider getTTSProvider() {
        return ttsProvider;
    }

    @Override
    public void ttsStarted() {
        ticketPreviewFragment.ttsStarted();
    }

    @Override
    public void ttsStopped() {
        ticketPreviewFragment.ttsStopped();
    }
}
