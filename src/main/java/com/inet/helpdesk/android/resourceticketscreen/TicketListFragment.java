package com.inet.helpdesk.android.resourceticketscreen;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.content.HDMobileDB.CACHE;
import com.inet.helpdesk.android.general.HDCompatibilityActivity;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.HDListFragment;
import com.inet.helpdesk.android.general.HDPollActivity;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.preferences.PreferencesManager.KEY;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav2.Sorting.SortField;
import com.inet.helpdesk.android.service.handler.datav2.Sorting.SortType;
import com.inet.helpdesk.android.ticketdetailsscreen.StepChangeProvider;
import com.inet.helpdesk.android.ticketdetailsscreen.StepSelectionListener;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketListPreview;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketPreview;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketPreviewFragment;

/**
 * List with all tickets of specific group. This Fragment will show or opens preview Fragment depending the device. If
 * it is a tablet then preview part will display in the same design along with this list. In case of mobile device it will open
 * preview in a different activity.
 */

public class TicketListFragment extends HDListFragment implements LoaderManager.LoaderCallbacks<Cursor>, StepSelectionListener
{
    private static final int LOADER_ID = 0;

    public static final String DATA_ALREADY_LOADED = "DATA_ALREADY_LOADED";

    public static final String DATA_SEARCHQUERY = "DATA_SEARCHQUERY";

    public static final String DATA_SCROLL_POSITION = "DATA_SCROLL_POSITION";

    public static final String DATA_SELECTED_POSTION = "DATA_SELECTED_POSTION";

    public static final String DATA_SELECTED_TICKET = "DATA_SELECTED_TICKET";

    public static final String DATA_GROUPKEY = "DATA_GROUPKEY";

    public static final String DATA_GROUP_TITLE = "DATA_GROUP_TITLE";

    /**
     * Informs whether the ticket list request has to be sent after the loader has finished.
     */
    private boolean loadTicketMessageRequired;

    /**
     * Search query using it can get the tickets whose content matches with provided string.
     */
    private String searchQuery;

    /**
     * Title of this screen which shows at the toolbar
     */
    private String groupTitle;

    /**
     * Footer view shown while more tickets are loading.
     */
    private transient View footerView;

    /**
     * Key of the displayed ticket group.
     */
    private GroupKey groupKey;

    /** Reference to preferences manager */
    private transient PreferencesManager preferencesManager;

    /**
     * Current state of fragment
     */
    private State state = State.IDLE;

    /**
     * Last error message.
     */
    private String errorMessage = null;

    /**
     * Group tree mode used on the last load of tickets
     */
    private String groupTreeMode = null;

    /**
     * Check state of the {@link TicketListFragment}
     */
    private enum State
    {
        IDLE, // no messages sent, loads ticket from db
        LOADING, // waiting for answer
        LOADED, // list is up-to-date.
        ERROR // loading failed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The hosting activity must be an HDDataActivity, otherwise this cast throws
        // ClassCastException.
        preferencesManager = ((HDDataActivity)getActivity()).getPreferencesManager();
        //retrive group from preferencesManager. It makes an Object.
        this.groupKey = GroupKey.fromPreferences(preferencesManager);

        groupTreeMode = preferencesManager.get( KEY.GROUP_TREE_MODE, null );

        footerView = getLayoutInflater(savedInstanceState).inflate(R.layout.listentry_loading, null, false);

        // When the intent opened ticket details, the rest of onCreate is skipped, so the search
        // adapter is not prepared.
        if(handleIntent(getActivity().getIntent()))
            return;

        //searchManager helps to match the searched entry with available data.
        ((HDCompatibilityActivity)getActivity()).prepareSearchAdapter();
    }

    /**
     * Handle the intent passed to the ticket list. This intent can be a search request or an open ticket details
     * deeplink request. Only call on onCreate!
     * 
     * @param intent the intent to handle, not null
     * @return true if the intent was handled and the activity was finished, false otherwise
     */
    public boolean handleIntent(Intent intent)
    {
        if(intent != null && Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if(query == null)
            {
                query = intent.getDataString();
                if(query != null)
                {
                    try
                    {
                        // A numeric data string is treated as a ticket id. The details screen
                        // opens, this activity finishes, and true is returned. Any other text
                        // falls through as an ordinary search.
                        int ticketId = Integer.parseInt(query);
                        ((HDCompatibilityActivity)getActivity()).openTicketDetails(ticketId);
                        getActivity().finish();
                        return true;
                    }
                    catch(NumberFormatException e)
                    {
                        // fall through, we got a normal search
                    }
                }
            }
            searchQuery = query;
            groupTitle = getString(R.string.search_for, query);
            getActivity().setTitle(groupTitle);
            // Searches use this fixed key instead of the group from the preferences, so later
            // loads and requests go to the search results.
            this.groupKey = new GroupKey(null, -2, null, -2);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // if the fragment for the preview part is visible that element is used to place the scrollbar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getTicketPreviewFragment() != null)
        {
            ListView listview = getListView();
            listview.setScrollbarFadingEnabled(false);
            listview.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        }

        // The footer added in manageListView is removed so the list starts without it. Afterwards
        // onLoadFinished, loadMoreTickets and the answer handlers add or remove it.
        getListView().removeFooterView(footerView);

        // update group title from intent. used in 'handy-mode'
        Intent intent = getActivity().getIntent();
        if(intent != null)
        {
            // A group passed in the intent replaces the key read from the preferences in onCreate,
            // and its title comes from the same intent.
            GroupKey group = (GroupKey)intent.getSerializableExtra(DATA_GROUPKEY);
            if(group != null)
            {
                setGroupTitle(intent.getStringExtra(DATA_GROUP_TITLE));
                this.groupKey = group;
            }
        }

        getActivity().setProgressBarIndeterminateVisibility(false);

        if(getActivity() instanceof StepChangeProvider)
            ((StepChangeProvider)getActivity()).addStepSelectionListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restartLoader()
    {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Change the title of the list.
     * 
     * @param title new title text.
     */
    public void setGroupTitle(String title)
    {
        this.groupTitle = title;
        // The activity title changes only when no resource list is shown.
        ResourceListFragment presourcelist = getResourceListFragment();
        if(presourcelist == null)
            getActivity().setTitle(title);
    }

    /**
     * Return whether the device has only 1 panel.
     * 
     * @return true if only one panel is available.
     */
    private boolean isHandyMode()
    {
        TicketPreviewFragment preview = getTicketPreviewFragment();
        if(preview == null)
        {
            // Handy mode means neither the preview pane nor the resource list is present.
            ResourceListFragment presourcelist = getResourceListFragment();
            return (presourcelist == null);
        }
        return false;
    }

    /**
     * Return the {@link TicketPreviewFragment} from the fragment manager or null if not available.
     * 
     * @return null or the fragment.
     */
    private TicketPreviewFragment getTicketPreviewFragment()
    {
        return (TicketPreviewFragment)getFragmentManager().findFragmentById(R.id.ticketpreview_fragment);
    }

    /**
     * Return the {@link ResourceListFragment} from the fragment manager or null if not available.
     * 
     * @return null or the fragment.
     */
    private ResourceListFragment getResourceListFragment()
    {
        return (ResourceListFragment)getFragmentManager().findFragmentById(R.id.resourcelist_fragment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ListAdapter createAdapter()
    {
        return new TicketListCursorAdapter(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void manageListView(ListView listview)
    {
        super.manageListView(listview);
        // add footer to display that more load is happening.
        listview.addFooterView(footerView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // initLoader reuses an existing loader with this id. Only loadTickets restarts it.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        // last loading failed, show its error again
        if(state == State.ERROR)
        {
            showError(errorMessage);
        }

        // active loading show loading indicator when resuming
        if(state == State.LOADING || state == State.IDLE)
        {
            showError(null);
        }

        // last operation is not error and active loading finishes the loading
        if(!(state == State.ERROR || state == State.LOADED))
        {
            Intent intent = getActivity().getIntent();
            if(intent != null)
            {
                if(Intent.ACTION_SEARCH.equals(intent.getAction()))
                {
                    // A search reloads with force=true, which skips the same-group check but never
                    // clears caches.
                    if(searchQuery != null)
                        loadTickets(groupKey, true, false);
                }
                else
                {
                    GroupKey group = (GroupKey)intent.getSerializableExtra(DATA_GROUPKEY);
                    if(group != null)
                    {
                        this.groupKey = group;
                        boolean isPreloaded = intent.getBooleanExtra(DATA_ALREADY_LOADED, false);
                        // A preloaded list restores the scroll offset, selected row and ticket
                        // from the extras, which default to 0, -1 and -1. It is marked LOADED so
                        // no request is sent.
                        if(isPreloaded)
                        {
                            int position = intent.getIntExtra(DATA_SCROLL_POSITION, 0);
                            int pos = intent.getIntExtra(DATA_SELECTED_POSTION, -1);
                            int ticket = intent.getIntExtra(DATA_SELECTED_TICKET, -1);

                            TicketListCursorAdapter adapter = (TicketListCursorAdapter)getListAdapter();
                            adapter.setSelectedTicketID(ticket);
                            getListView().setSelectionFromTop(pos, position);
                            if(getActivity() instanceof StepChangeProvider)
                            {
                                ((StepChangeProvider)getActivity()).setSelectedID(ticket);
                            }
                            state = State.LOADED;
                            showError(null);
                            getActivity().setProgressBarIndeterminateVisibility(false);
                        }
                        else
                        {
                            loadTickets(groupKey, false, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop()
    {
        // Stopping marks the list as LOADED. The next onStart then skips its reload block, and a
        // non-forced loadTickets for the same group is ignored.
        state = State.LOADED;
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showError(String error)
    {
        super.showError(error);
        // disable thr progressbar [Loading...]
        if(error != null)
            getActivity().setProgressBarIndeterminateVisibility(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showNotAvailableHint()
    {
        // stop the spinner, otherwise it keeps running behind the hint
        getListView().setScrollbarFadingEnabled(true);
        getActivity().setProgressBarIndeterminateVisibility(false);

        super.showNotAvailableHint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleAnswerMessage(Message msg, MessageType originatorType)
    {
        if(MessageType.RPC_TICKETLISTREQUEST == originatorType)
        {
            // msg.what is used as an index into MessageType.values(). A value outside that range
            // throws ArrayIndexOutOfBoundsException.
            MessageType messagetype = MessageType.values()[msg.what];
            if(MessageType.CACHE_CLEARED == messagetype)
            {
                showError(null);
            }

            else if(MessageType.PROGRESS == messagetype)
            {
                // The result count changes the title only for searches. A missing count leaves the
                // title as it is.
                if(searchQuery != null)
                {
                    Integer value = MessageBuilder.getParameter(msg, MessageParameter.SEARCH_RESULT_COUNT, Integer.class);
                    if(value != null)
                    {
                        groupTitle = getString(R.string.search_result, value.toString(), searchQuery);
                        getActivity().setTitle(groupTitle);
                    }
                }
            }

            else if(MessageType.SUCCESS == messagetype)
            {
                errorMessage = null;
                state = State.LOADED;

                getListView().setScrollbarFadingEnabled(true);
                getActivity().setProgressBarIndeterminateVisibility(false);
                // loading finished, remove footerView(Loading...)
                getListView().removeFooterView(footerView);

                // A reset flag clears the group tree versions for the current mode and reloads the
                // resource list, if one is shown.
                Boolean param = MessageBuilder.getParameter(msg, MessageParameter.RESET_GROUPTREEVERSION, Boolean.class);
                if( Boolean.TRUE.equals( param ) )
                {
                    MessageBuilder builder = new MessageBuilder( MessageType.CLEAR_GROUPTREE_VERSIONS );
                    builder.addParameter( MessageParameter.GROUPTREEMODE, preferencesManager.get( KEY.GROUP_TREE_MODE, null ) );
                    sendMessage( builder.create() );

                    // trigger reload of resources
                    ResourceListFragment resourceListTarget = getResourceListFragment();
                    if( resourceListTarget != null )
                    {
                        resourceListTarget.loadResources( false, false );
                    }
                }

                ((HDPollActivity)getActivity()).showErrorOverlay(null);
                showError(null);

                if(Boolean.TRUE.equals(MessageBuilder.getParameter(msg, MessageParameter.NOTIFY_REQUIRED, Boolean.class)))
                {
                    // This is the same URI that onCreateLoader queries, so the active CursorLoader
                    // reloads from the database.
                    getActivity().getContentResolver().notifyChange(Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETS.name()), null);
                }
            }
        }
        // A successful update request leads to a forced reload of the current group, without
        // clearing the caches.
        if(MessageType.RPC_TICKETLISTUPDATEREQUEST == originatorType)
        {
            // remove the overlay if it is visible
            ((HDPollActivity)getActivity()).showErrorOverlay(null);
            MessageType messagetype = MessageType.values()[msg.what];

            // reload the tickets after a successful update
            if(MessageType.SUCCESS == messagetype)
            {
                reload(false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleError(String error, MessageType originatorType)
    {
        if(MessageType.RPC_TICKETLISTREQUEST == originatorType)
        {
            this.errorMessage = error;
            this.state = State.ERROR;

            getListView().setScrollbarFadingEnabled(true);
            getActivity().setProgressBarIndeterminateVisibility(false);
            getListView().removeFooterView(footerView);

            // When rows are already shown, only the overlay appears, so the cached list stays
            // visible. An empty list gets the full error view instead.
            TicketListCursorAdapter adapter = (TicketListCursorAdapter)getListAdapter();
            //if data is available then show only overlay
            if(adapter != null && adapter.getCount() > 0)
                ((HDPollActivity)getActivity()).showErrorOverlay(error);
            else
                // not data present so that's give an alert.
                showError(error);
        }

        if(MessageType.RPC_TICKETLISTUPDATEREQUEST == originatorType)
        {
            ((HDPollActivity)getActivity()).showErrorOverlay(error);
        }

    }

    /**
     * Request to reload the tickets from server.
     * 
     * @param force true if the cached ticket groups and tickets should be cleared before loading.
     */
    public void reload(boolean force)
    {
        // force is true because we want to refresh tickets. it doesn't matter whether list is in sync or not.
        loadTickets(this.groupKey, true, force);
    }

    /**
     * Sends a request to the server for the ticketlist from the backend, the request will not delete the current list
     * before loading. This ensure that the user see the update on the list without wait for the end of the loading.
     */
    public void startSilentReload()
    {
        // A polling request does not change state or the footer, and it does not set RELOAD or
        // MORE_DATA, so the current list stays in place while the answer arrives.
        MessageBuilder mb = new MessageBuilder( MessageType.RPC_TICKETLISTREQUEST );
        mb.addParameter( MessageParameter.GROUPKEY, this.groupKey );
        // valueOf throws IllegalArgumentException if the stored preference is not a constant name.
        // When the preference is missing, the defaults are LASTMODIFIED and DESCENDING.
        SortField sortfield = SortField.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_FIELD, SortField.LASTMODIFIED.name()));
        SortType sortdirection = SortType.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_DIRECTION, SortType.DESCENDING.name()));
        if(searchQuery != null)
        {
            mb.addParameter( MessageParameter.SEARCH_QUERY, searchQuery );
        }
        mb.addParameter( MessageParameter.TICKETLIST_SORTFIELD, sortfield );
        // mark the request as polling request
        mb.addParameter( MessageParameter.POLLING, Boolean.TRUE );
        mb.addParameter( MessageParameter.TICKETLIST_SORTDIRECTION, sortdirection );
        sendMessage( mb.create() );
    }

    /**
     * Load the tickets for the specification.
     * 
     * @param groupKey key of the ticket group to load.
     * @param force true to load even when there is still a loading process active for the same group, false
     *            to skip loading in that case.
     * @param reloadTicketGroups1 true if the cached ticket groups and tickets should be cleared and reloaded.
     */
    public void loadTickets(GroupKey groupKey, boolean force, boolean reloadTicketGroups1)
    {
        String currentGroupTreeMode = preferencesManager.get( KEY.GROUP_TREE_MODE, null );
        // A null mode counts as equal only to a stored null mode. The stored mode is updated
        // before the early return, so a skipped call still records the current preference.
        boolean sameGroupTreeMode = (currentGroupTreeMode == null) ? (groupTreeMode == null) : currentGroupTreeMode.equals(groupTreeMode);
        groupTreeMode = currentGroupTreeMode;
        boolean sameGroup = sameGroupTreeMode && groupKey.equals(this.groupKey);
        // Every state except IDLE counts as active, including LOADED and ERROR. So a non-forced
        // call for the same group and mode does nothing once any load has started or finished.
        boolean activeLoading = (state != State.IDLE);
        if(!force && activeLoading && sameGroup)
            return;

        this.groupKey = groupKey;
        errorMessage = null;
        state = State.LOADING;

        // Searches never clear the caches. Both the ticket group cache and the ticket cache are
        // cleared, in that order.
        if(reloadTicketGroups1 && searchQuery == null)
        {
            // clear the cached ticket groups and tickets
            MessageBuilder mb = new MessageBuilder( MessageType.RPC_CLEARCACHE );
            mb.addParameter( MessageParameter.CACHE, CACHE.TICKETGROUP );
            sendMessage( mb.create() );

            mb = new MessageBuilder( MessageType.RPC_CLEARCACHE );
            mb.addParameter( MessageParameter.CACHE, CACHE.TICKETS );
            sendMessage( mb.create() );
        }

        // The loader path does not send the request here. It sets loadTicketMessageRequired, and
        // the first onLoadFinished that follows sends the request with RELOAD set. The else branch
        // is reached only for the same group without force, which means the state was IDLE.
        if(!sameGroup || force)
        {
            // set up the new loading
            loadTicketMessageRequired = true;
            restartLoader();
        }
        else
        {
            MessageBuilder mb = new MessageBuilder( MessageType.RPC_TICKETLISTREQUEST );
            mb.addParameter( MessageParameter.GROUPKEY, groupKey );
            SortField sortfield = SortField.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_FIELD, SortField.LASTMODIFIED.name()));
            SortType sortdirection = SortType.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_DIRECTION, SortType.DESCENDING.name()));
            if(searchQuery != null)
            {
                mb.addParameter( MessageParameter.SEARCH_QUERY, searchQuery );
            }
            if(reloadTicketGroups1)
            {
                mb.addParameter( MessageParameter.RELOAD, Boolean.TRUE );
            }
            mb.addParameter( MessageParameter.TICKETLIST_SORTFIELD, sortfield );
            mb.addParameter( MessageParameter.TICKETLIST_SORTDIRECTION, sortdirection );
            sendMessage( mb.create() );

        }
    }

    /**
     * Send a request to the server to update the cached database using the update request
     */
    public void sendUpdateTrigger()
    {
        // No update trigger is sent while a load is running or while the list shows search
        // results.
        if(state == State.LOADING)
            return;

        if(searchQuery == null)
        {
            MessageBuilder mb = new MessageBuilder( MessageType.RPC_TICKETLISTUPDATEREQUEST );
            mb.addParameter( MessageParameter.GROUPKEY, groupKey );
            sendMessage( mb.create() );
        }
    }

    /**
     * Ask the server to load more tickets.
     */
    public void loadMoreTickets()
    {
        // no operation, a loading process is already active
        if(state == State.LOADING)
            return;

        // State is set before sending, so a second call returns early until an answer or error
        // arrives. The footer is removed only after the request has been sent.
        state = State.LOADING;
        // progress is running
        getActivity().setProgressBarIndeterminateVisibility(true);
        getListView().setScrollbarFadingEnabled(false);

        MessageBuilder mb = new MessageBuilder( MessageType.RPC_TICKETLISTREQUEST );
        mb.addParameter( MessageParameter.GROUPKEY, this.groupKey );
        // morecontent flag is true as it is fetching more contents
        mb.addParameter( MessageParameter.MORE_DATA, Boolean.TRUE );
        SortField sortfield = SortField.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_FIELD, SortField.LASTMODIFIED.name()));
        SortType sortdirection = SortType.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_DIRECTION, SortType.DESCENDING.name()));
        if(searchQuery != null)
        {
            mb.addParameter( MessageParameter.SEARCH_QUERY, searchQuery );
        }
        mb.addParameter( MessageParameter.TICKETLIST_SORTFIELD, sortfield );
        mb.addParameter( MessageParameter.TICKETLIST_SORTDIRECTION, sortdirection );
        sendMessage( mb.create() );

        // remove footer to don't display that loader again and again in list
        // new footer data entered will be visible to user.
        getListView().removeFooterView(footerView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        Uri baseUri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETS.name());
        String[] projection = { "tblticketgroup._id as _id", "ticketid", "attachments", "prio", "filename", "lastmodified", "owner", "previewtext", "subject", "status", "workflowid" };
        // The group key string is matched with LIKE, so any '%' or '_' in it acts as a wildcard.
        // The dispatcher argument is "1" or "0", depending on the dispatcher view preference.
        return new CursorLoader(getActivity(), baseUri, projection, "groupkey like ? AND visible<>0 AND dispatcher=?", new String[] { groupKey.toString(), GroupKey.isDispatcherView(preferencesManager) ? "1" : "0" }, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c)
    {
        TicketListCursorAdapter adapter = (TicketListCursorAdapter)getListAdapter();
        // A closed cursor is replaced by null, so the adapter never holds it.
        adapter.swapCursor((c == null || c.isClosed()) ? null : c);

        if(state == State.LOADED)
        {
            getListView().removeFooterView(footerView);

            // An empty result shows the normal hint when there is no resource list or a resource
            // is selected. Otherwise it asks the user to select an entry.
            if(c != null && adapter.getCount() == 0)
            {
                ResourceListFragment plist = getResourceListFragment();
                if(plist == null)
                    showHint();
                else if(plist.hasResourceSelected())
                    showHint();
                else
                    showSelectEntryHint();
            }
        }
        else if(state == State.LOADING)
        {
            // The flag is consumed once, so later cursor updates during the same load do not send
            // duplicate requests. Those later updates only show the spinner and footer, and only
            // while rows exist.
            if(loadTicketMessageRequired)
            {
                // trigger message to load the first part of the tickets
                loadTicketMessageRequired = false;
                MessageBuilder mb = new MessageBuilder( MessageType.RPC_TICKETLISTREQUEST );
                mb.addParameter( MessageParameter.GROUPKEY, this.groupKey );
                SortField sortfield = SortField.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_FIELD, SortField.LASTMODIFIED.name()));
                SortType sortdirection = SortType.valueOf(preferencesManager.get(KEY.TICKETS_LISTSORT_DIRECTION, SortType.DESCENDING.name()));
                if(searchQuery != null)
                {
                    mb.addParameter( MessageParameter.SEARCH_QUERY, searchQuery );
                }
                mb.addParameter( MessageParameter.RELOAD, Boolean.TRUE );
                mb.addParameter( MessageParameter.TICKETLIST_SORTFIELD, sortfield );
                mb.addParameter( MessageParameter.TICKETLIST_SORTDIRECTION, sortdirection );
                sendMessage( mb.create() );

            }
            else

                if(c != null && adapter.getCount() > 0)
                {
                    // start loading indicator (progressbar)
                    getActivity().setProgressBarIndeterminateVisibility(true);

                    // view type 1 marks the last entry as footer entry
                    if(getListView().getFooterViewsCount() == 0 && 1 != adapter.getItemViewType(adapter.getCount() - 1))
                    {
                        // show footer if list is not empty and there are more ticket available on server
                        getListView().addFooterView(footerView);
                    }

                    getListView().setScrollbarFadingEnabled(false);
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader)
    {
        ((CursorAdapter)getListAdapter()).swapCursor(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.sort_tickets, menu);

        MenuItem sort = menu.findItem(R.id.menu_sort);
        ((HDCompatibilityActivity)getActivity()).configureSortMenu(sort);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Clicking the footer view gives a null item from the wrapping adapter, so that click is
        // ignored.
        Cursor cursor = (Cursor)l.getAdapter().getItem(position);
        if(cursor == null)
            return;

        int ticket = cursor.getInt(cursor.getColumnIndex("ticketid"));
        // Without handy mode, either a preview pane or a resource list is present. When only the
        // resource list exists, the preview opens in a new activity that receives the list state
        // and DATA_ALREADY_LOADED.
        if(!isHandyMode())
        {
            TicketPreviewFragment preview = getTicketPreviewFragment();
            if(preview == null)
            {
                // start a new ticket preview activity
                Intent intent = new Intent(getActivity(), TicketListPreview.class);
                intent.putExtra(DATA_GROUPKEY, this.groupKey);
                intent.putExtra(DATA_ALREADY_LOADED, Boolean.TRUE);
                intent.putExtra(DATA_SCROLL_POSITION, v.getTop());
                intent.putExtra(DATA_SELECTED_POSTION, position);
                intent.putExtra(DATA_SELECTED_TICKET, ticket);
                intent.putExtra(DATA_GROUP_TITLE, this.groupTitle);
                // The same request code, 6000, is used for both preview activities.
                getActivity().startActivityForResult(intent, 6000);
                // slide animation
                getActivity().overridePendingTransition(R.anim.enter_slideleft, R.anim.exit_slideleft);
            }

            else
            {
                TicketListCursorAdapter adapter = (TicketListCursorAdapter)getListAdapter();
                long selectedTicket = adapter.getSelectedTicketID();
                // Only the row views currently on screen are re-highlighted. Rows that scroll in
                // later depend on the adapter's selected ticket id. The row tag must be a Long to
                // be compared.
                if(ticket != selectedTicket)
                {
                    int size = l.getChildCount();
                    for(int index = 0; index < size; ++index)
                    {
                        View c = l.getChildAt(index);
                        if(c != null)
                        {
                            Object tag = c.getTag(R.id.displayname); // contains current ticket id.
                            if(tag instanceof Long)
                            {
                                long tid = ((Long)tag).longValue();
                                if(selectedTicket == tid)
                                {
                                    // previously selected ticket
                                    adapter.resetHighLight(c);
                                }
                                else
                                    if(ticket == tid)
                                    {
                                        // ticket selected through single click
                                        adapter.highLight(c);
                                    }
                            }
                        }
                    }
                }

                // update ticket preview
                ((StepChangeProvider)getActivity()).setSelectedID(ticket);
                // The selection is stored after the loop, because the loop needs the previous id
                // to reset the old highlight.
                adapter.setSelectedTicketID(ticket);
            }

        }
        else
        {
            Intent intent = new Intent(getActivity(), TicketPreview.class);
            intent.putExtra(DATA_GROUPKEY, this.groupKey);
            intent.putExtra(DATA_SELECTED_POSTION, position);
            intent.putExtra(DATA_SELECTED_TICKET, ticket);
            intent.putExtra(DATA_GROUP_TITLE, this.groupTitle);
            intent.putExtra(DATA_SEARCHQUERY, this.searchQuery);
            // request code dummy for getting result back
            getActivity().startActivityForResult(intent, 6000);
        }
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    public void notifyStepChange(int id, boolean initial)
    {
        StepChangeProvider provider = (StepChangeProvider)getActivity();
        if(provider == null)
        {
            return;
        }
        // A negative position means the id is not in the list, so the selection is left unchanged.
        int position = provider.getPositionManager().getPositionForID(id);
        if(position < 0)
            return;

        TicketListCursorAdapter adapter = (TicketListCursorAdapter)getListAdapter();
        ListView l = getListView();
        long selectedTicket = adapter.getSelectedTicketID();
        int size = l.getChildCount();
        for(int index = 0; index < size; ++index)
        {
            View c = l.getChildAt(index);
            if(c != null)
            {
                Object tag = c.getTag(R.id.displayname);
                if(tag instanceof Long)
                {
                    long tid = ((Long)tag).longValue();
                    if(selectedTicket == tid)
                        adapter.resetHighLight(c);
                    else
                        if(id == tid)
                            adapter.highLight(c);
                }
            }
        }
        adapter.setSelectedTicketID(id);

        // Both bounds are inclusive, so a target at the first or last visible row is scrolled to
        // as well, since that row may be only partly shown.
        if(position <= l.getFirstVisiblePosition() || position >= l.getLastVisiblePosition())
        {
            // An initial selection jumps to its row. smoothScrollToPosition exists only from FROYO
            // on, so older versions always jump.
            if(initial || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                l.setSelection(position);
            else
                l.smoothScrollToPosition(position);
        }
    }

    /**
     * {@inheritDoc}}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if( item.getItemId() == R.id.menu_reload )
        {
            // This makes the stored mode differ from the preference value it was copied from, so
            // the next loadTickets sees sameGroup as false and restarts the loader. With a null
            // preference the stored value becomes "", and with a non-null preference it becomes
            // null.
            if( groupTreeMode == null )
            {
                // preset a group tree mode change, to force a reload of the tickets
                groupTreeMode = "";
            }
            else
            {
                groupTreeMode = null;
            }
        }
        return super.onOptionsItemSelected( item );
    }
}
