/*
 * Shows a swipeable pager of ticket previews for one group, fed by a cursor loader over the
 * tickets content URI, and keeps the pager, the activity's position manager and an optional ticket
 * list in step. onCreate reads the group key and preselected ticket from the launching intent.
 * onStart starts or restarts the loader, and onLoadFinished gives the cursor to the position
 * manager and the adapter before choosing the page to show. Selection flows both ways: swipes
 * report the ticket id to the activity, while step changes from elsewhere move the pager through
 * showPreviewForTicketID. It also offers an open-ticket action and reads the current ticket's last
 * text aloud, fading a cancel bar in while speech runs.
 */
package com.inet.helpdesk.android.ticketpreviewscreen;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.general.HDCompatibilityActivity;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.StoppableViewPager;
import com.inet.helpdesk.android.general.TTSProvider;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.resourceticketscreen.TicketListFragment;
import com.inet.helpdesk.android.ticketdetailsscreen.StepChangeProvider;
import com.inet.helpdesk.android.ticketdetailsscreen.StepSelectionListener;
import com.inet.helpdesk.shared.model.Field;

/**
 * This fragment displays previews of Helpdesk tickets in a ViewPager.
 * The single previews are provided by the TicketPreviewAdapter as TicketPreviewDetailsFragments.
 */
public class TicketPreviewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, StepSelectionListener, TTSProvider.TTSStateListener {

    /**
     * Id of the single loader this fragment registers; onStart and restartLoader both refer to it
     * so they act on the same loader.
     */
    private static final int LOADER_ID = 1;
    /**
     * Set in onCreate; its string form is bound to the "groupkey like ?" selection in
     * onCreateLoader, so it must be set before the loader is created.
     */
    private GroupKey groupKey;
    private StoppableViewPager viewPager;
    private TicketPreviewAdapter ticketPreviewAdapter;

    private View ttsContainer;
    private View ttsLabel;

    /**
     * Id of the ticket that should be previewed, -1 when none has been chosen; onLoadFinished uses
     * it to decide which page to show after each load.
     */
    private int selectedTicketID = -1;

    public TicketPreviewFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Only when no ticket list fragment shares the layout; otherwise the title is left alone
        // here.
        if(getFragmentManager().findFragmentById(R.id.ticketlist_fragment) == null) {
            //without a ticket list fragment, the title is taken from the intent
            Intent intent = getActivity().getIntent();
            if(intent != null) {
                String groupTitle = intent.getStringExtra("DATA_GROUP_TITLE");
                getActivity().setTitle(groupTitle);
            }
        }
        Intent intent = getActivity().getIntent();
        if(intent != null) {
            if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
                // Search intents carry no group key, so a fixed key with -2 values is built
                // instead of reading DATA_GROUPKEY.
                groupKey = new GroupKey(null, -2, null, -2);
            } else {
                groupKey = (GroupKey) intent.getSerializableExtra("DATA_GROUPKEY");
            }
            // With the default -1 the following call returns at once, because selectedTicketID
            // already holds -1; a real id is recorded so onLoadFinished can jump to it once data
            // arrives.
            int ticketID = intent.getIntExtra("DATA_SELECTED_TICKET", -1);
            showPreviewForTicketID(ticketID);
        }
    }

    /**
     * Here the child views are inflated.
     * This is mainly a ViewPager whose page changes are reported to this fragment.
     * On older APIs a click listener is set on the open button that calls openTicketDetails(..) on the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.view_ticketpreviewpager, container, false);

        viewPager = (StoppableViewPager) view.findViewById(R.id.pager);
        ticketPreviewAdapter = new TicketPreviewAdapter(getFragmentManager(), getActivity());
        viewPager.setAdapter(ticketPreviewAdapter);
        viewPager.setPageMarginDrawable(R.drawable.pager_divider);
        // 8 + 4 = 12 dp converted to pixels for the current screen; at a density of 2.0 this gives
        // 24 px, and the cast below drops any fraction.
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f + 4f, getResources().getDisplayMetrics());
        viewPager.setPageMargin((int) margin);
        // Page changes are delivered to onPageSelected, which reports the newly shown ticket to
        // the activity.
        viewPager.setOnPageChangeListener(this);
        
        ttsContainer = view.findViewById(R.id.tts_container);
        ttsLabel = ttsContainer.findViewById(R.id.tts_label);
        // The cancel button only stops speech; hiding the bar is left to ttsStopped.
        ttsContainer.findViewById(R.id.tts_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must implement TTSProvider.TTSManager, otherwise this cast
                // throws; a null provider means speech is unavailable and the click does nothing.
                TTSProvider provider = ((TTSProvider.TTSManager) getActivity()).getTTSProvider();
                if(provider != null) {
                    provider.stop();
                }
            }
        });
        
        // The activity must be an HDCompatibilityActivity; the click handler below captures this
        // reference.
        final HDCompatibilityActivity activity = (HDCompatibilityActivity) getActivity();
        
        View actionPane = view.findViewById(R.id.action_pane);
        // Below API 11 the open action is a button in the layout; from API 11 on the pane is
        // hidden and onPrepareOptionsMenu shows a menu item instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            //below API 11 the open button is shown in the layout itself
            actionPane.setVisibility(View.VISIBLE);
            Button button = (Button) view.findViewById(R.id.action_open);
            String mode = activity.getPreferencesManager().get(PreferencesManager.KEY.GROUP_TREE_MODE, null);
            // The GROUP_TREE_MODE preference picks the wording: "openInquiries" gives the inquiry
            // label, any other value or null gives the request label.
            button.setText(getString("openInquiries".equals(mode) ? R.string.openInquiry : R.string.openRequest));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is read from the page shown at click time; -1 means no preview is
                    // present and the click is ignored.
                    int ticketID = getSelectedTicketId();
                    if(ticketID != -1) {
                        TTSProvider provider = ((TTSProvider.TTSManager) getActivity()).getTTSProvider();
                        if(provider != null) {
                            // Speech is stopped before the details screen opens.
                            provider.stop();
                        }
                        activity.openTicketDetails(ticketID);
                    }
                }
            });
        } else {
            actionPane.setVisibility(View.GONE);
        }
        
        return view;
    }

    /**
     * Enables or disables the ViewPager's ability to change pages (i.e. swiping).
     *
     * @param pagingEnabled True to enable swiping.
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        // Only usable after onCreateView has created the pager.
        viewPager.setPagingEnabled(pagingEnabled);
    }


    /**
     * Starts the ticket loader, or restarts it if it already exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        LoaderManager loaderManager = getLoaderManager();

        //if the desired loader already exists -> restart it instead of creating a new one
        if(loaderManager.getLoader(LOADER_ID) == null) {
            loaderManager.initLoader(LOADER_ID, null, this);
        } else {
            loaderManager.restartLoader(LOADER_ID, null, this);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registers this fragment for step changes; the activity must implement
        // StepChangeProvider.
        super.onActivityCreated(savedInstanceState);
        ((StepChangeProvider)getActivity()).addStepSelectionListener(this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETS.name());
        // Selects visible tickets whose groupkey matches the group key string and whose dispatcher
        // column is "1" or "0" according to the dispatcher-view preference; no projection or sort
        // order is given.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                uri,
                null,
                "groupkey like ? AND visible<>0 AND dispatcher=?",
                new String[]{groupKey.toString(), GroupKey.isDispatcherView(((HDDataActivity) getActivity()).getPreferencesManager()) ? "1" : "0"},
                null
        );
        return cursorLoader;
    }

    /**
     * The position manager receives the cursor before any position lookup below, so
     * getPositionForID and getIDforPosition work on the new rows.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((StepChangeProvider)getActivity()).getPositionManager().setCursor(data);
        ticketPreviewAdapter.setCursor(data);

        View hintView = getView().findViewById(R.id.hint);
        // An empty result shows the hint with the inquiries or requests wording; a null cursor
        // falls into the other branch and hides the hint.
        if(data != null && data.getCount() == 0) {
            String mode = ((HDDataActivity) getActivity()).getPreferencesManager().get(PreferencesManager.KEY.GROUP_TREE_MODE, null);
            if(hintView instanceof TextView) {
                ((TextView) hintView).setText(getString(R.string.information_noopentickets, getString("openInquiries".equals(mode) ? R.string.inquiries : R.string.requests)));
            }
            // The options menu is rebuilt in both branches so the speech item reflects the new
            // ticket count.
            hintView.setVisibility(View.VISIBLE);
            ((HDCompatibilityActivity)getActivity()).rebuildOptionsMenu();
        } else {
            hintView.setVisibility(View.GONE);
            ((HDCompatibilityActivity)getActivity()).rebuildOptionsMenu();
            // Three cases: with a selected id at a new position the pager jumps there without
            // animation; if the pager already shows that position no page change happens, so the
            // list is notified directly; with no selection the first page is shown.
            if(selectedTicketID != -1) {
                if(data != null && !data.isClosed()) {
                    int ticketPosition = ((StepChangeProvider)getActivity()).getPositionManager().getPositionForID(selectedTicketID);
                    // A position at or beyond the row count is not applied; e.g. id 42 at position
                    // 3 with 5 rows moves the pager from page 0 to page 3.
                    if(ticketPosition < data.getCount()) {
                        if(ticketPosition != viewPager.getCurrentItem()) {
                            viewPager.setCurrentItem(ticketPosition, false);
                        } else {
                            TicketListFragment listFragment = (TicketListFragment) getFragmentManager().findFragmentById(R.id.ticketlist_fragment);
                            if(listFragment != null) {
                                listFragment.notifyStepChange(selectedTicketID, true);
                            }
                        }
                    }
                }
            } else {
                // Nothing was selected, so the first ticket is shown and the list is told to mark
                // its id.
                viewPager.setCurrentItem(0, false);
                int ticketID;
                ticketID = ((StepChangeProvider)getActivity()).getPositionManager().getIDforPosition(0);
                TicketListFragment listFragment = (TicketListFragment) getFragmentManager().findFragmentById(R.id.ticketlist_fragment);
                if(listFragment != null) {
                    listFragment.notifyStepChange(ticketID, true);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        ticketPreviewAdapter.setCursor(null);
    }

    /**
     * Shows a preview for the ticket with the id in the ViewPager, if the previewed ticket is not already current.
     *
     * @param ticketID The ticket id to show.
     */
    public void showPreviewForTicketID(int ticketID) {
        // Repeating the current id does nothing, which also stops notifyStepChange from moving the
        // pager again for a ticket it already shows.
        if (this.selectedTicketID == ticketID) return;
        this.selectedTicketID = ticketID;

        // set the current item in the viewPager
        int position = ((StepChangeProvider)getActivity()).getPositionManager().getPositionForID(ticketID);
        // A negative position means the id is not in the current cursor; the pager stays put but
        // the id stays recorded for the next load.
        if (position >= 0) {
            this.viewPager.setCurrentItem(position, true);
        }
    }

    /**
     * Returns the id of the currently previewed ticket.
     *
     * @return The id of the ticket that is being shown. If no ticket is shown at the moment, this is -1
     */
    public int getSelectedTicketId() {
        // The id comes from the current page's fragment arguments under the TICKETDATA_TICKETID
        // key; Bundle.getInt returns 0 when that key is absent.
        int ticketID = -1;
        if(ticketPreviewAdapter != null) {
            Fragment f = ticketPreviewAdapter.getItem(viewPager.getCurrentItem());
            if(f instanceof TicketPreviewDetailsFragment) {
                Bundle args = ((TicketPreviewDetailsFragment)f).getArguments();
                if(args != null) {
                    ticketID = args.getInt(Field.TICKETDATA_TICKETID.name());
                }
            }
        }
        return ticketID;
    }

    @Override
    public void onPageSelected(int position) {
        // After a swipe the shown ticket becomes the selection, and the activity is told so other
        // views can follow.
        this.selectedTicketID = getSelectedTicketId();

        ((StepChangeProvider)getActivity()).setSelectedID(selectedTicketID);
    }

    @Override
    public void onPageScrolled(int command, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        TTSProvider.TTSManager manager = ((TTSProvider.TTSManager) getActivity());
        TTSProvider provider = manager.getTTSProvider();

        HDCompatibilityActivity activity = (HDCompatibilityActivity) getActivity();
        if(activity != null) {
            // Speech stays enabled only when a provider exists and the adapter has at least one
            // ticket.
            activity.disableMenuItem(menu, R.id.menu_texttospeech, provider != null && ticketPreviewAdapter != null && ticketPreviewAdapter.getCount() > 0);
        }
        
        final MenuItem openItem = menu.findItem(R.id.menu_openticket);
        if(openItem != null) {
            int ticketID = getSelectedTicketId();
            // With no ticket shown there is nothing to open, so the item is hidden.
            if(ticketID == -1) {
                openItem.setVisible(false);
            } else {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    //no need for the menu item on older APIs, because the open button is shown in the layout
                    openItem.setVisible(false);
                } else {
                    openItem.setVisible(true);
                }
                String mode = ((HDDataActivity) getActivity()).getPreferencesManager().get(PreferencesManager.KEY.GROUP_TREE_MODE, null);
                // The title follows the same GROUP_TREE_MODE rule as the layout button.
                openItem.setTitle(getString("openInquiries".equals(mode) ? R.string.openInquiry : R.string.openRequest));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.menu_texttospeech:
            TTSProvider provider = ((TTSProvider.TTSManager) getActivity()).getTTSProvider();
            if(provider != null) {
                Cursor cursor = ticketPreviewAdapter.getCursor();
                if(cursor != null && !cursor.isClosed()) {
                    // The adapter's cursor is shared, so its position is saved here and restored
                    // after reading the current row.
                    int pos = cursor.getPosition();
                    // The pager index is used as the cursor row, so page n reads row n; a failed
                    // move stops any speech.
                    if(cursor.moveToPosition(viewPager.getCurrentItem())) {
                        String text = cursor.getString(cursor.getColumnIndex("lasttext"));
                        if(text != null && text.trim().length() > 0) {
                            boolean html = cursor.getInt(cursor.getColumnIndex("htmlcontent")) != 0;
                            if(html) {
                                // Head, script and style blocks and img tags are removed before
                                // converting to plain text so their content is not spoken; (?s)
                                // lets . match line breaks. E.g. "<p>Hi</p><script>x()</script>"
                                // becomes "<p>Hi</p>" and then "Hi".
                                text = text.replaceAll("(?s)<head.*?</head>|<script.*?</script>|<style.*?</style>|<img.*?>", "");
                                text = Html.fromHtml(text).toString();
                            }
                            // Markup-only text leaves nothing to say, so speech is stopped instead
                            // of started.
                            if(text.trim().length() > 0) {
                                provider.speak(getActivity(), text);
                            } else {
                                provider.stop();
                            }
                        } else {
                            provider.stop();
                        }
                    } else {
                        provider.stop();
                    }
                    cursor.moveToPosition(pos);
                } else {
                    provider.stop();
                }
            }
            break;
        default:
            // Other items go to the superclass; the speech item is reported as handled by
            // returning true below.
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus are always inflated; onPrepareOptionsMenu decides which items are visible or
        // enabled.
        inflater.inflate(R.menu.open_ticket, menu);
        inflater.inflate(R.menu.texttospeech, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void notifyStepChange(int ticketID, boolean initial) {
        // Called by the step change provider; the same-id guard in showPreviewForTicketID avoids
        // redundant page moves.
        showPreviewForTicketID(ticketID);
    }
    
    /**
     * Lets callers force a fresh query with the same selection and arguments.
     */
    public void restartLoader() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void ttsStarted() {
        // Runs only when the bar is INVISIBLE, so a second start while it is already shown does
        // nothing.
        if(ttsContainer != null && ttsContainer.getVisibility() == View.INVISIBLE) {
            //show on the view's thread
            ttsContainer.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    // By the time the posted code runs the fragment may be detached; then no
                    // animation is started.
                    if(activity != null) {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.enter_fade);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The bar becomes visible as the fade-in begins so the animation
                                // can be seen.
                                ttsContainer.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                        ttsContainer.startAnimation(anim);
                        // The label keeps pulsing with repeat_fade while speech runs; ttsStopped
                        // clears it.
                        ttsLabel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.repeat_fade));
                    }
                }
            });
        }
    }

    @Override
    public void ttsStopped() {
        // Runs only when the bar is VISIBLE, matching the INVISIBLE check in ttsStarted.
        if(ttsContainer != null && ttsContainer.getVisibility() == View.VISIBLE) {
            //hide on the view's thread
            ttsContainer.post(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.exit_fade);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Set to INVISIBLE only after the fade-out ends, keeping its
                                // layout space and letting ttsStarted show it again.
                                ttsContainer.setVisibility(View.INVISIBLE);
                            }
                        });
                        ttsContainer.startAnimation(anim);
                        ttsLabel.clearAnimation();
                    }
                }
            });
        }
    }

}
