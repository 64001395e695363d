/*
 * Runs the user-picker overlay of the ticket creation screen: a searchable list of users, groups
 * and locations, where groups and locations can be drilled into. Typed text goes to the adapter's
 * filter query provider, which decides whether loadUserList must send a new server request, then
 * restarts the cursor loader. handleAnswerMessage takes the server reply and notifies the
 * REQUESTUSERS content URI that the loader reads from. onLoadFinished then picks the loader,
 * empty, list or error pane and manages the two footer cells. Search state lives in the flags
 * object supplied by the caller; view fields are bound in onCreate, which must run before any
 * other method.
 */
package com.inet.helpdesk.android.ticketcreate;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.UserDrilldownFilter;
import com.inet.helpdesk.android.data.StringNormalizer;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.userdetails.UserDetailsDialogFragment;
import com.inet.helpdesk.shared.rpc.UserListEntry;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serves as the loader callbacks for LOADER_REQUESTUSERS. The loader only reads the local
 * REQUESTUSERS content, while server data arrives separately through handleAnswerMessage, so the
 * two paths meet only through the content URI notification.
 */
public class UserListController implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Serializable holder of the search state that is not tied to views. The caller supplies the
     * instance, and every controller method reads and writes it directly.
     */
    public static class UserListControllerFlags implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Null means the top-level list. It is set when a Group or Location row is tapped and
         * cleared by onClearFilterClicked. It is sent with each request and compared with the
         * filter echoed back in each answer.
         */
        private UserDrilldownFilter drillDownFilter;

        /**
         * Set by handleError and cleared when loadUserList starts. While non-null, onStart shows
         * the error pane again and onLoadFinished only swaps the cursor, leaving the panes as they
         * are.
         */
        private String userSearchErrorMessage;

        /**
         * True while the overlay is shown. It lets the enter animation in onStart run only once,
         * and lets the exit path in setSelectedUser run only once.
         */
        private boolean userOverlayVisible = false;

        /**
         * Set only by a SUCCESS answer and reset when a new text search or a drill-down starts.
         * onLoadFinished uses it to tell an empty cursor that has not been fetched yet (loader
         * pane) from a truly empty result (empty pane).
         */
        private boolean userlistLoaded = false;

        /**
         * True while a request is outstanding; loadUserList returns at once while it is set. A
         * SUCCESS answer and handleError clear it, and runQuery clears it on purpose so that a new
         * search is sent even while an older one is pending.
         */
        private boolean userlistLoading = false;

        /**
         * Whether the list without text may have further pages. It decides whether onLoadFinished
         * attaches the loading footer, which in turn enables paging on scroll.
         */
        private boolean userlistMoreData = false;

        /**
         * Result count of the last answer; MAX_VALUE means unknown. runQuery compares it with 50:
         * at 50 or more the result may have been cut off, so any new text needs a request. Below
         * 50, text that extends the last constraint needs none. Example: "ab" returned 12 rows, so
         * typing "abc" sends nothing and the loader refilters the cached rows.
         */
        private int lastCount = Integer.MAX_VALUE;

        /**
         * Count of the last unfiltered answer, copied from lastCount. runQuery sets
         * userlistMoreData when it is 50 or more.
         */
        private int totalCount = Integer.MAX_VALUE;

        /**
         * SEARCH_QUERY echoed in the last SUCCESS answer. runQuery uses it to test whether new
         * text extends the last search.
         */
        private String lastConstraint;

        /**
         * Current search text, null when the field is empty. onCreateLoader builds its selection
         * from it.
         */
        private String currentConstraint;
    }

    /**
     * Names the four panes that show makes visible, one at a time.
     */
    private static enum SHOW {
        LOADER, EMPTY, LIST, ERROR
    }

    /**
     * Id of the only loader this controller uses with the host's LoaderManager.
     */
    private static final int LOADER_REQUESTUSERS = 123;

    private transient View usersearchFadeOut;

    private transient View usersearchPane;

    private transient ListView usersearchList;

    private transient View usersearchLoader;

    private transient View usersearchEmpty;

    private transient TextView usersearchError;

    private transient View usersearchErrorPane;

    private transient View footerViewLoading;

    private transient View footerViewTooManySearchResults;

    private transient TextView usersearchFilter;

    private transient View usersearchActiveFilter;

    private transient TextView usersearchFilterDisplayName;

    private transient ImageView usersearchFilterImage;

    /**
     * Tracks whether footerViewLoading is attached, so it is never added twice or removed when
     * absent. The scroll listener also needs it before it requests another page.
     */
    private boolean loadingCellVisible = false;

    /**
     * Tracks whether footerViewTooManySearchResults is attached; see setTooManyResultsVisibility.
     */
    private boolean tooManyResultCellVisible = false;

    private transient RequestUserCursorAdapter usersearchAdapter;

    private UserListControllerFlags flags;

    /**
     * Hosting screen: used for view lookup, system services, the loader manager and sending
     * requests, and it receives the chosen user.
     */
    private TicketCreate reference;

    /**
     * Only stores the references; views and listeners are bound later in onCreate.
     */
    public UserListController(TicketCreate ref, UserListControllerFlags f) {
        this.reference = ref;
        this.flags = f;
    }

    /**
     * Binds all views and listeners. Every other method dereferences fields set here, so it has to
     * run first.
     */
    protected void onCreate() {
        // get the instances of the required view
        usersearchFadeOut = reference.findViewById(R.id.overlay_fadeout);
        usersearchPane = reference.findViewById(R.id.overlay_pane);
        usersearchList = (ListView)reference.findViewById(R.id.usersearch_list);
        usersearchLoader = reference.findViewById(R.id.usersearch_loader);
        usersearchEmpty = reference.findViewById(R.id.usersearch_empty);
        usersearchError = (TextView)reference.findViewById(R.id.usersearch_error);
        usersearchErrorPane = reference.findViewById(R.id.usersearch_error_pane);
        usersearchFilter = (TextView)reference.findViewById(R.id.usersearch_filter);
        usersearchActiveFilter = reference.findViewById(R.id.usersearch_activefilter);
        usersearchFilterDisplayName = (TextView)reference.findViewById(R.id.usersearch_filter_displayname);
        usersearchFilterImage = (ImageView)reference.findViewById(R.id.usersearch_filter_icon);

        // create an instance of the loading cell layout
        footerViewLoading = reference.getLayoutInflater().inflate(R.layout.listentry_loading, null);
        footerViewTooManySearchResults = reference.getLayoutInflater().inflate(R.layout.listentry_toomanyresults, null);

        // create an instance of the custom list adapter
        usersearchAdapter = new RequestUserCursorAdapter(reference);

        // !!MUST!! insert the loading cell into the
        // list view before setting the adapter
        usersearchList.addFooterView(footerViewLoading);
        usersearchList.addFooterView(footerViewTooManySearchResults);

        // bind the adapter to the view
        usersearchList.setAdapter(usersearchAdapter);
        // Removing both footers right after setAdapter leaves them detached while the list keeps
        // the footer-capable adapter it wrapped at setAdapter time. Later addFooterView and
        // removeFooterView calls depend on that.
        usersearchList.removeFooterView(footerViewLoading);
        usersearchList.removeFooterView(footerViewTooManySearchResults);

        // hook the scroll listener
        usersearchList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // intentionally blank
            }

            // Paging trigger for the list without text. Example: 100 rows with the footer, first
            // visible 20 and 10 visible gives 30 > 25, so the next page is requested. The
            // userlistLoading check keeps repeated scroll events from piling up requests.
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                if (!flags.userlistLoading && loadingCellVisible
                        && firstVisible + visibleCount > totalCount - 75) {
                    loadUserList(null);
                }
            }
        });

        // hook the click listener
        usersearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Footer rows give no cursor here, so taps on them end at the null check.
                final Cursor cur = ((Cursor)parent.getItemAtPosition(position));
                if (cur == null || cur.isClosed())
                    return;
                String username = cur.getString(cur.getColumnIndex("username"));
                String typeString = cur.getString(cur.getColumnIndex("entrytype"));
                // Type strings that do not match an entry type fall back to User, so such rows are
                // picked as users.
                UserListEntry.UserListEntryType entryType = UserListEntry.UserListEntryType.User;
                try {
                    entryType = UserListEntry.UserListEntryType.valueOf(typeString);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
                String displayName = cur.getString(cur.getColumnIndex("displayname"));
                switch (entryType) {
                    case User :
                        setSelectedUser(username, displayName);
                        break;
                    // Drill-down: the cleared text fires the TextWatcher, which reruns runQuery
                    // with a null constraint. With lastCount at MAX_VALUE it calls
                    // loadUserList(null), and loadUserList then adds CLEAR_CACHE because this is
                    // the first request of the drill-down.
                    case Group :
                    case Location :
                        // drill down into the next list.
                        show(SHOW.LOADER);
                        // determine the image id
                        int imageResourceId = entryType == UserListEntry.UserListEntryType.Group ? R.drawable.group
                                : R.drawable.customer;
                        // clear search filter.
                        flags.userlistLoaded = false;
                        // The image resource is kept in the filter so updateFilterView can show
                        // the icon again from flags alone.
                        flags.drillDownFilter = new UserDrilldownFilter(entryType, username, displayName,
                                imageResourceId);
                        // reset the last larger count, so that the list is reloaded even if the filter is the same.
                        flags.lastConstraint = null;
                        flags.lastCount = Integer.MAX_VALUE;
                        usersearchFilter.setText(""); //$NON-NLS-1$
                        updateFilterView();
                        scrollToTop();
                        break;
                }

            }
        });
        // hook the long click listener
        usersearchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cur = ((Cursor)parent.getItemAtPosition(position));
                if (cur == null || cur.isClosed())
                    return true;
                // retrieve the data from the cursor
                String username = cur.getString(cur.getColumnIndex("username"));
                String displayName = cur.getString(cur.getColumnIndex("displayname"));
                String typeString = cur.getString(cur.getColumnIndex("entrytype"));
                UserListEntry.UserListEntryType entryType = UserListEntry.UserListEntryType.User;
                try {
                    entryType = UserListEntry.UserListEntryType.valueOf(typeString);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
                if (entryType == UserListEntry.UserListEntryType.User) {
                    UserDetailsDialogFragment dialogfragment = UserDetailsDialogFragment.getInstance();
                    // set the data
                    Bundle args = new Bundle();
                    args.putString("DATA_USERNAME", username);
                    args.putString("DATA_DISPLAYNAME", displayName);

                    dialogfragment.setArguments(args);
                    dialogfragment.show(reference.getSupportFragmentManager(), "userdetails");
                }
                return true;
            }
        });

        // hook the search function
        usersearchAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            // Decides whether the server must be asked, and always restarts the loader afterwards.
            // Empty text is stored as null so that it matches the null SEARCH_QUERY of unfiltered
            // answers.
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // perform the query using the run query function of the content provider
                flags.currentConstraint = (constraint == null || constraint.length() == 0) ? null : constraint
                        .toString();
                // No text and no drill-down: no request is sent; the loader shows the cached
                // unfiltered rows. Example: totalCount 50 gives userlistMoreData true, so the
                // loading footer comes back.
                if (flags.currentConstraint == null && flags.drillDownFilter == null) {
                    // retrieve all users or a specific subset.
                    flags.userlistMoreData = flags.totalCount >= 50;
                } else {
                    // search
                    if (flags.lastCount >= 50) {
                        // if last count has reached the retrieval limit
                        // then start a new search
                        flags.userlistLoading = false;
                        // mark the list as not loaded for a new search
                        if (flags.currentConstraint != null) {
                            // Only text searches are marked as not loaded, which makes
                            // onLoadFinished show the loader pane for an empty cursor until the
                            // answer arrives.
                            flags.userlistLoaded = false;
                        }
                        // Example: "ab" returned 50 rows, so "abc" starts a new request, because
                        // rows beyond the limit may match.
                        loadUserList(flags.currentConstraint);
                    } else if (flags.lastConstraint != null
                            && ((flags.currentConstraint == null) || (!flags.currentConstraint
                                    .startsWith(flags.lastConstraint)))) {
                        // if the last search count is lower,
                        // but the new search is not the completing
                        // then start a new search without augmenting
                        flags.userlistLoading = false;
                        if (flags.currentConstraint != null) {
                            flags.userlistLoaded = false;
                        } else {
                            flags.userlistMoreData = true;
                        }
                        // Reached when fewer than 50 rows came back but the new text does not
                        // extend the last one, for example "ab" then "xy", or text cleared inside
                        // a drill-down. Any other case sends nothing and relies on local
                        // refiltering.
                        loadUserList(flags.currentConstraint);
                    }
                }
                // Restarted in every case, so onCreateLoader rebuilds the selection from the new
                // currentConstraint even when no request was sent.
                reference.getSupportLoaderManager().restartLoader(LOADER_REQUESTUSERS, null, UserListController.this);
                // The callers in this class ignore this return value; new rows reach the adapter
                // through onLoadFinished.
                final Cursor cursor = usersearchAdapter.getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    return cursor;
                } else {
                    return null;
                }
            }
        });

        // hook the search function
        usersearchFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // intentionally blank
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // intentionally blank
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Paging applies only to the list without text, so any text removes the loading
                // footer and stops scroll-triggered loads.
                if (s.length() > 0) {
                    flags.userlistMoreData = false;
                    loadingCellVisible = false;
                    usersearchList.removeFooterView(footerViewLoading);
                }
                // Called directly, so runQuery runs on the UI thread here.
                usersearchAdapter.runQueryOnBackgroundThread(s);
                scrollToTop();
            }
        });

        // Shows the drill-down header if the supplied flags already hold a filter.
        updateFilterView();
    }

    /**
     * Scrolls the current list to the top.
     */
    private void scrollToTop() {
        usersearchList.setSelection(0);
    }

    /**
     * Makes the overlay visible every time, but animates only when it was not already marked
     * visible. A stored error is shown again after the loader is set up.
     */
    protected void onStart() {
        usersearchFadeOut.setVisibility(View.VISIBLE);
        usersearchPane.setVisibility(View.VISIBLE);
        if (!flags.userOverlayVisible) {
            flags.userOverlayVisible = true;
            Animation fadeInAnim = AnimationUtils.loadAnimation(reference, R.anim.enter_fade);
            Animation slideUpAnim = AnimationUtils.loadAnimation(reference, R.anim.enter_slideup);
            // The backdrop fades from 100 to 500 ms and the pane slides up from 300 to 700 ms, so
            // the pane arrives over an already dimmed screen.
            fadeInAnim.setStartOffset(100);
            fadeInAnim.setDuration(400);
            slideUpAnim.setStartOffset(300);
            slideUpAnim.setDuration(400);
            usersearchFadeOut.startAnimation(fadeInAnim);
            usersearchPane.startAnimation(slideUpAnim);
        }
        // init the loader
        reference.getSupportLoaderManager().initLoader(LOADER_REQUESTUSERS, null, this);
        if (flags.userSearchErrorMessage != null) {
            showError();
        }
    }

    /**
     * The display name is passed for both name arguments of the entry. The whole path runs only
     * while the overlay is marked visible, so a second tap during the exit animation delivers
     * nothing.
     */
    private void setSelectedUser(String username, String displayName) {
        UserListEntry selectedUser = new UserListEntry(username, displayName, displayName, UserListEntry.UserListEntryType.User);
        if (flags.userOverlayVisible) {
            flags.userOverlayVisible = false;
            // hide the keyboard
            ((InputMethodManager)reference.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    usersearchPane.getWindowToken(), 0);
            Animation fadeOutAnim = AnimationUtils.loadAnimation(reference, R.anim.exit_fade);
            Animation slideDownAnim = AnimationUtils.loadAnimation(reference, R.anim.exit_slidedown);
            // return the value to the caller before the animation
            reference.setSelectedUser(selectedUser);
            fadeOutAnim.setDuration(400);
            slideDownAnim.setDuration(400);
            slideDownAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    usersearchFadeOut.setVisibility(View.GONE);
                    usersearchPane.setVisibility(View.GONE);
                    reference.showFieldsIfAvailable();
                }
            });
            usersearchFadeOut.startAnimation(fadeOutAnim);
            usersearchPane.startAnimation(slideDownAnim);
        }
    }

    /**
     * Exactly one of the four panes ends up visible; any value not listed falls to the loader
     * pane.
     */
    private void show(SHOW show) {
        switch (show) {
            case ERROR :
                usersearchList.setVisibility(View.GONE);
                usersearchEmpty.setVisibility(View.GONE);
                usersearchLoader.setVisibility(View.GONE);
                usersearchErrorPane.setVisibility(View.VISIBLE);
                break;
            case EMPTY :
                usersearchErrorPane.setVisibility(View.GONE);
                usersearchList.setVisibility(View.GONE);
                usersearchLoader.setVisibility(View.GONE);
                usersearchEmpty.setVisibility(View.VISIBLE);
                break;
            case LIST :
                usersearchErrorPane.setVisibility(View.GONE);
                usersearchEmpty.setVisibility(View.GONE);
                usersearchLoader.setVisibility(View.GONE);
                usersearchList.setVisibility(View.VISIBLE);
                break;
            case LOADER :
            default :
                usersearchErrorPane.setVisibility(View.GONE);
                usersearchList.setVisibility(View.GONE);
                usersearchEmpty.setVisibility(View.GONE);
                usersearchLoader.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Updates the filter view showing the text and image of the drilldown filter.
     */
    private void updateFilterView() {
        usersearchActiveFilter.setVisibility(flags.drillDownFilter != null ? View.VISIBLE : View.GONE);
        if (flags.drillDownFilter != null) {
            usersearchFilterDisplayName.setText(flags.drillDownFilter.getDisplayName());
            usersearchFilterImage.setImageResource(flags.drillDownFilter.getImageResourceID());
        }
    }

    /**
     * Clears the active filter.
     *
     * @param v View
     */
    public void onClearFilterClicked(View v) {
        // Returns to the top-level list and reruns the query with the text currently typed.
        flags.drillDownFilter = null;
        // With text present, MAX_VALUE makes runQuery send a fresh request. With empty text,
        // runQuery only restarts the loader on the cached unfiltered rows.
        flags.lastCount = Integer.MAX_VALUE;
        usersearchAdapter.runQueryOnBackgroundThread(usersearchFilter.getText());
        updateFilterView();
        scrollToTop();
    }

    /**
     * Loads again the user list.
     *
     * @param v View
     */
    public void onRetryUserClicked(View v) {
        // Resends the request for the current text after an error; loadUserList clears the stored
        // error first.
        show(SHOW.LOADER);
        loadUserList(flags.currentConstraint);
    }

    /**
     * Sends one RPC_QUERYREQUESTUSERS request and marks it in progress. A null filterText asks for
     * the list without text.
     */
    private void loadUserList(String filterText) {
        // do not load while already in progress
        if (flags.userlistLoading)
            return;
        flags.userlistLoading = true;

        // hide the error controls if this is a retry
        usersearchErrorPane.setVisibility(View.GONE);
        flags.userSearchErrorMessage = null;

        // getCount includes attached footers. An empty list shows the loader pane; a list without
        // text stays visible during paging; a filtered list keeps its current pane.
        if (usersearchList.getCount() == 0) {
            show(SHOW.LOADER);
        } else if (filterText == null && flags.drillDownFilter == null) {
            show(SHOW.LIST);
        }

        // activate the circle progress animation in the title
        reference.setProgressBarIndeterminateVisibility(true);

        // retrieve the users from the server
        MessageBuilder builder = new MessageBuilder(MessageType.RPC_QUERYREQUESTUSERS);
        builder.addParameter(MessageParameter.SEARCH_QUERY, filterText);
        // if there is a filter but no current contraint and last count is maximum, then clear the cache first.
        if (flags.drillDownFilter != null && flags.currentConstraint == null && flags.lastCount == Integer.MAX_VALUE) {
            builder.addParameter(MessageParameter.CLEAR_CACHE, Boolean.TRUE);
        }
        else if (flags.currentConstraint != null) {
            builder.addParameter(MessageParameter.CLEAR_CACHE, Boolean.TRUE);
        }
        // The drill-down filter is sent along and echoed in the answer; handleAnswerMessage
        // compares it to drop answers for a filter that has since changed.
        builder.addParameter(MessageParameter.DRILLDOWNFILTER, flags.drillDownFilter);
        reference.sendMessage(builder.create());
    }

    /**
     * msg.what holds the ordinal of the status MessageType. Only SUCCESS is acted on; any other
     * status leaves the state unchanged here.
     */
    public void handleAnswerMessage(Message msg, MessageType type) {
        if (type == MessageType.RPC_QUERYREQUESTUSERS) {
            MessageType status = MessageType.values()[msg.what];
            switch (status) {
                case SUCCESS : {
                    // deactivate the progress
                    reference.setProgressBarIndeterminateVisibility(false);
                    // retrieve the data
                    // get the last used filter
                    UserDrilldownFilter drillDownFilter = MessageBuilder.getParameter(msg,
                            MessageParameter.DRILLDOWNFILTER, UserDrilldownFilter.class);
                    // retrieve the constraint of the search
                    flags.lastConstraint = MessageBuilder.getParameter(msg, MessageParameter.SEARCH_QUERY,
                            String.class);
                    // retrieve the number of search result
                    flags.lastCount = MessageBuilder.getParameter(msg, MessageParameter.SEARCH_RESULT_COUNT,
                            Integer.class).intValue();

                    // store the relevant data
                    flags.userlistLoading = false;
                    // Counters and flags above are updated before the staleness checks below, so
                    // they reflect the latest answer even when that answer is not shown.
                    flags.userlistLoaded = true;
                    // An answer with neither text nor drill-down records the full count. Example:
                    // 50 rows gives totalCount 50 and lastCount MAX_VALUE, so a later search
                    // always starts a request.
                    if (flags.lastConstraint == null && flags.drillDownFilter == null) {
                        flags.totalCount = flags.lastCount;
                        // reset the last count to avoid the automatic reload, when there is no filter.
                        flags.lastCount = Integer.MAX_VALUE;
                    }
                    // if the last constraint is not the same as the current constraint,
                    // then it is outdated and do not further propagate it
                    // if the drilldownfilter does not match
                    if (flags.lastConstraint == null ? flags.currentConstraint != null : !flags.lastConstraint
                            .equals(flags.currentConstraint)) {
                        // The answer belongs to text that is no longer current, for example "ab"
                        // arriving after the user typed "abc", so the list and footer are left
                        // alone.
                        return;
                    }
                    if (drillDownFilter == null ? flags.drillDownFilter != null : !drillDownFilter
                            .equals(flags.drillDownFilter)) {
                        return;
                    }
                    // manually invoke the change notification
                    reference.getContentResolver().notifyChange(
                            Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.REQUESTUSERS.name()), null);
                    // show loading at the end of the list if updates
                    if (flags.lastConstraint == null) {
                        // determine if there is more data for this search
                        if (Boolean.TRUE.equals(MessageBuilder.getParameter(msg, MessageParameter.MORE_DATA,
                                Boolean.class))) {
                            if (!loadingCellVisible) {
                                loadingCellVisible = true;
                                usersearchList.addFooterView(footerViewLoading);
                                flags.userlistMoreData = true;
                            }
                        } else {
                            // remove loading cell
                            loadingCellVisible = false;
                            usersearchList.removeFooterView(footerViewLoading);
                            flags.userlistMoreData = false;
                        }
                    } else {
                        loadingCellVisible = false;
                        usersearchList.removeFooterView(footerViewLoading);
                        flags.userlistMoreData = false;
                    }
                    break;
                }
                default :
                    break;
            }
        }
    }

    /**
     * Idempotent: the tracking flag stops the footer from being added twice or removed when
     * absent.
     */
    private void setTooManyResultsVisibility(boolean visible) {
        if (visible) {
            if (tooManyResultCellVisible)
                return;
            tooManyResultCellVisible = true;
            usersearchList.addFooterView(footerViewTooManySearchResults);
        } else {
            if (!tooManyResultCellVisible)
                return;
            tooManyResultCellVisible = false;
            usersearchList.removeFooterView(footerViewTooManySearchResults);
        }
    }

    /**
     * Stores the message and clears userlistLoading, so the retry button can send a new request.
     */
    public void handleError(String details, MessageType messageType, int requestID, boolean willClose) {
        reference.setProgressBarIndeterminateVisibility(false);
        flags.userSearchErrorMessage = details;
        flags.userlistLoading = false;
        // show the error controls
        showError();
    }

    /**
     * Shows the error pane with the stored message. It is called from onStart as well, so the
     * error survives a restart of the overlay.
     */
    private void showError() {
        show(SHOW.ERROR);
        usersearchError.setText(flags.userSearchErrorMessage);
    }

    /**
     * Builds the selection from the flags at creation time, which is why runQuery restarts the
     * loader. Example: "Jo Smi" gives "normalized LIKE ? AND normalized LIKE ? AND issearch=?"
     * with "%Jo%", "%Smi%" and "1". A drill-down without text gives only "issearch=?" with "1".
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // retrieve the cursor for the supplied search parameters
        final Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.REQUESTUSERS.name());
        if (flags.currentConstraint == null && flags.drillDownFilter == null) {
            // The list without text reads only rows stored as non-search rows.
            return new CursorLoader(reference, uri, null, "issearch=?",
                    new String[] {"0"}, null);
        }
        // build the selection
        StringBuilder sb = new StringBuilder();
        final ArrayList<String> selectionArgsList = new ArrayList<String>();
        if (flags.currentConstraint != null) {
            final String[] constraintArray = flags.currentConstraint.split("\\s+");
            for (String constraint : constraintArray) {
                // Each word is matched against the normalized column after the same non-ASCII
                // removal.
                constraint = StringNormalizer.removeNonASCII(constraint);
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }
                sb.append("normalized LIKE ?");
                selectionArgsList.add("%" + constraint + "%");
            }
        }
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append("issearch=?");
        selectionArgsList.add("1");
        return new CursorLoader(reference, uri, null, sb.toString(),
                selectionArgsList.toArray(new String[selectionArgsList.size()]), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (usersearchAdapter != null) {
            usersearchAdapter.swapCursor(data);
        }
        if (flags.userSearchErrorMessage == null) {
            usersearchErrorPane.setVisibility(View.GONE);
            if (data != null && !data.isClosed()) {
                final boolean empty = data.getCount() == 0;
                // Plain list: fast scroll is on. An empty cursor before the first answer starts a
                // request; after it, the empty pane shows. Rows with more pages, or not yet
                // confirmed by an answer, get the loading footer.
                if (flags.currentConstraint == null && flags.drillDownFilter == null) {
                    // hide the too many results footer if any
                    setTooManyResultsVisibility(false);
                    // list showing normal users
                    // fastscroll
                    usersearchList.setFastScrollEnabled(true);
                    if (empty) {
                        if (flags.userlistLoaded) {
                            // display the empty overlay fragment
                            show(SHOW.EMPTY);
                        } else {
                            // load the user list
                            loadUserList(null);
                            show(SHOW.LOADER);
                        }
                    } else {
                        // begin loading if there is more data
                        // or no data loaded yet
                        if (flags.userlistMoreData || !flags.userlistLoaded) {
                            // display the loading cell if not
                            // already visible
                            if (!loadingCellVisible) {
                                loadingCellVisible = true;
                                usersearchList.addFooterView(footerViewLoading);
                            }
                        }
                        show(SHOW.LIST);
                    }
                } else {
                    // list with filter or a specific user list
                    // fastscroll
                    usersearchList.setFastScrollEnabled(flags.currentConstraint == null);
                    if (empty) {
                        // hide the too many results footer if any
                        setTooManyResultsVisibility(false);
                        // An empty search cursor counts as a real empty result only after its
                        // answer has arrived.
                        show(flags.userlistLoaded ? SHOW.EMPTY : SHOW.LOADER);
                    } else {
                        // if there is no data available for a specific user search,
                        // then show loader
                        if (!flags.userlistLoaded && flags.drillDownFilter != null && flags.currentConstraint == null) {
                            // hide the too many results footer if any
                            setTooManyResultsVisibility(false);
                            show(SHOW.LOADER);
                        } else {
                            // show the loading cell if there is more data
                            if (flags.userlistMoreData) {
                                // display the loading cell if not
                                // already visible
                                if (!loadingCellVisible) {
                                    loadingCellVisible = true;
                                    usersearchList.addFooterView(footerViewLoading);
                                }
                            }
                            // show too many results, if the maximum user count has been reached
                            setTooManyResultsVisibility(data.getCount() >= 50);
                            show(SHOW.LIST);
                        }
                    }
                }
            } else {
                // A null or closed cursor shows the loader pane.
                show(SHOW.LOADER);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (usersearchAdapter != null) {
            usersearchAdapter.swapCursor(null);
        }
    }
}
