package com.inet.helpdesk.android.general;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.help.Help;
import com.inet.helpdesk.android.manager.CursorChangeListener;
import com.inet.helpdesk.android.manager.PriorityManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.preferences.Settings;
import com.inet.helpdesk.android.resourceticketscreen.ChangeSortingDialog;
import com.inet.helpdesk.android.resourceticketscreen.ChangeViewDialog;
import com.inet.helpdesk.android.resourceticketscreen.TicketSortAdapter;
import com.inet.helpdesk.android.service.handler.datav2.Sorting;
import com.inet.helpdesk.android.ticketcreate.TicketCreate;
import com.inet.helpdesk.android.ticketdetailsscreen.ReastepsCursorAdapater;
import com.inet.helpdesk.android.ticketdetailsscreen.SelectReastepDialog;
import com.inet.helpdesk.android.ticketdetailsscreen.StepSelectionListener;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketOverviewFragment;

import java.util.ArrayList;

/**
 * Activity with all modern methods to configure the Action Bars and Menu entries.
 * 
 */
public abstract class HDCompatibilityActivity extends HDDataActivity {

    /**
     * Adapter that is holding all group entries
     */
    private ListSelectionAdapter   navigationAdapter;

    /**
     * Adapter that is holding all help entries
     */
    private ListSelectionAdapter   helpAdapter;

    /**
     * Is the adapter for the search menu already created?
     */
    private boolean                searchMenuPrepared;

    /**
     * The adapter for the sort menu
     */
    private TicketSortAdapter      ticketSortAdapter;

    /**
     * The adapter for the select step menu
     */
    private ReastepsCursorAdapater reastepCursorAdapter;

    /**
     * Is the adapter for the reastep menu already created?
     */
    private boolean                reastepMenuPrepared;

    /**
     * The listener updating the selected step and menu entries
     */
    private StepSelectionListener  reastepStepSelectionListener;

    /**
     * The listener updating the list of steps in the menu
     */
    private CursorChangeListener   reastepCursorChangeListener;

    /**
     * The spinner used for reastep selection
     */
    private Spinner                reastepSelectSpinner;

    @Override
    protected void onDestroy() {
        if (ticketSortAdapter != null) {
            // prepareSearchAdapter registered the adapter with the preferences manager, and the
            // adapter holds this activity. Removing it here stops the manager from keeping a
            // destroyed activity.
            getPreferencesManager().removeListener(ticketSortAdapter);
        }

        super.onDestroy();
    }

    /**
     * Generates the group navigation.
     * 
     * On Android 3.0 and newer the groups are shown in the action bar's navigation spinner,
     * on older versions a list selection adapter is created.
     * 
     * This method also updates the navigation dialog if any is on the screen.
     * 
     * @param keys the keys of the groups
     * @param entries the titles
     */
    protected void createGroupTreeNavigation(ArrayList<String> keys, ArrayList<String> entries) {

        // on Android 3.0 and newer, update the list on the navigation spinner
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // There is no null check here, so this path needs an activity with an action bar. keys
            // and entries must be parallel lists with at least one element, since one index picks
            // both a key and its title.
            ActionBar actionBar = getActionBar();

            // if there's just one group entry- remove the spinner and show the group as title
            if (keys.size() == 1) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setSubtitle(entries.get(0));
                // Returning here also skips refreshing an open change-view dialog at the end of
                // this method. onNavigationChanged is not called for a single group.
                return;

            } else {

                // use an spinner
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

                // set the title, entries and update method
                final ArrayList<String> navigationKeys = keys;
                // getThemedContext exists from API 14. It makes the drop-down match the action bar
                // theme.
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? actionBar.getThemedContext() : this,
                        R.layout.spinner_actionbar_dropdownentry, android.R.id.text1, entries.toArray(new String[entries.size()]));
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_actionbar_listentry);
                actionBar.setListNavigationCallbacks(spinnerAdapter, new ActionBar.OnNavigationListener() {
                    @Override
                    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                        String oldTreeMode = getPreferencesManager().get(PreferencesManager.KEY.GROUP_TREE_MODE, null);
                        // Restoring the saved entry below also runs through this callback.
                        // Comparing with the stored GROUP_TREE_MODE keeps a re-selection of the
                        // current group from counting as a navigation change.
                        if (oldTreeMode == null || !oldTreeMode.equals(navigationKeys.get(itemPosition))) {
                            onNavigationChanged(navigationKeys.get(itemPosition));
                        }
                        return true;
                    }
                });

                // and set the selected entry
                String oldTreeMode = getPreferencesManager().get(PreferencesManager.KEY.GROUP_TREE_MODE, null);
                // If the stored key matches no group, no entry is selected here and the spinner
                // keeps its default.
                if (oldTreeMode != null) {
                    for (int x = 0; x < keys.size(); x++) {
                        if (keys.get(x).equals(oldTreeMode)) {
                            actionBar.setSelectedNavigationItem(x);
                            break;
                        }
                    }
                } else {
                    actionBar.setSelectedNavigationItem(0);
                }
            }
        }

        // on older versions, create a list selection adapter
        else {

            // default case: create a new navigation panel and show it as a view panel
            navigationAdapter = new ListSelectionAdapter(this, keys, entries, false);

            // and set the selected entry
            String oldTreeMode = getPreferencesManager().get(PreferencesManager.KEY.GROUP_TREE_MODE, null);
            // If the stored key matches no group, the adapter stays without a selection and the
            // title stays unchanged.
            if (oldTreeMode != null) {
                for (int x = 0; x < keys.size(); x++) {
                    if (keys.get(x).equals(oldTreeMode)) {
                        navigationAdapter.setSelectedItemKey(keys.get(x));
                        setTitle(entries.get(x));
                        break;
                    }
                }
            } else {
                navigationAdapter.setSelectedItemKey(keys.get(0));
                setTitle(entries.get(0));
            }
        }

        // check if there's already a dialog opened, if yes update it's value
        Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag("changeViewDialog");
        if (dialogFragment instanceof ChangeViewDialog) {
            ((ChangeViewDialog) dialogFragment).setAdapter(navigationAdapter);
        }
    }

    /**
     * Generates a new flat navigation
     * 
     * @param keys the keys of the help topics
     * @param entries the titles
     */
    protected void createHelpNavigation(ArrayList<String> keys, ArrayList<String> entries) {

        // set the new menu to the GUI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Like the group navigation, this needs an action bar, and keys and entries must be
            // parallel and non-empty.
            ActionBar actionBar = getActionBar();
            actionBar.setTitle(R.string.help);

            // if there's just one entry, remove the drop-down and show just the entry
            if (keys.size() == 1) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setSubtitle(entries.get(0));
                // A single help topic gets no listener, so onHelpTopicChanged is never called for
                // it.
                return;

            } else {

                // use an spinner
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

                // set the title, entries and update method
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? actionBar.getThemedContext() : this, R.layout.spinner_actionbar_dropdownentry, android.R.id.text1,
                        entries.toArray(new String[entries.size()])) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View result = super.getView(position, convertView, parent);
                        // The title is hidden while the spinner shows, so the collapsed spinner
                        // puts the help caption into its headline view when the layout has one.
                        TextView textView = (TextView) result.findViewById(R.id.headline);
                        if (textView != null) {
                            textView.setText(R.string.help);
                        }
                        return result;
                    }
                };
                spinnerAdapter.setDropDownViewResource(R.layout.spinner_actionbar_listentry);
                actionBar.setListNavigationCallbacks(spinnerAdapter, new ActionBar.OnNavigationListener() {
                    @Override
                    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                        onHelpTopicChanged(itemPosition);
                        return true;
                    }
                });
            }
        }

        // on older versions create a list selection adapter
        else {
            helpAdapter = new ListSelectionAdapter(this, keys, entries, true);
            // keys must hold at least one topic, since the first is always preselected.
            helpAdapter.setSelectedItemKey(keys.get(0));
            setTitle(getString(R.string.help));
        }
    }

    /**
     * Helper interface getting the currently shown help adapter
     * 
     * @return help adapter
     */
    protected ListSelectionAdapter getHelpAdapter() {
        return helpAdapter;
    }

    /**
     * Sets the title of the current screen
     * 
     * @param title
     *            Title
     */
    @Override
    public void setTitle(CharSequence title) {

        // the title may be a path separated by line breaks
        // we should parse this into two sub-strings
        if (title != null) {
            // Example: "Tickets\nGroup A\nSub" becomes the title "Tickets" with the subtitle
            // "Group A / Sub" from API 11, and "Tickets (Group A / Sub)" before that. split drops
            // trailing empty parts, so "Tickets\n" counts as one line and is passed on unchanged.
            String[] titles = title.toString().split("\n");
            // A single-line title leaves any earlier action bar subtitle in place.
            if (titles.length > 1) {

                // on Android 3.0 and newer create a subtitle and set the full path a subtitle
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    StringBuilder subtitle = new StringBuilder();
                    for (int i = 1; i < titles.length; i++) {
                        if (subtitle.length() > 0) {
                            subtitle.append(" / ");
                        }
                        subtitle.append(titles[i]);
                    }

                    // create the new proper page title
                    title = titles[0];

                    // and update the subtitle bar
                    if (subtitle.length() > 0) {
                        getActionBar().setSubtitle(subtitle.toString());
                    }
                } else {

                    // on devices with Android 2.x set the title as "title (subtitle / subSubtitle)"
                    StringBuilder nameBuilder = new StringBuilder();
                    boolean hasSubtitles = false;

                    for (int i = 0; i < titles.length; i++) {
                        if (i == 0) {
                            nameBuilder.append(titles[i]);
                        } else {
                            if (!hasSubtitles) {
                                nameBuilder.append(" (");
                                hasSubtitles = true;
                            } else {
                                nameBuilder.append(" / ");
                            }
                            nameBuilder.append(titles[i]);
                        }
                    }

                    // don't forget to close the parenthesis after the last element
                    if (hasSubtitles) {
                        nameBuilder.append(")");
                    }

                    title = nameBuilder.toString();
                }
            }
        }

        // set the standard header to the app header
        super.setTitle(title);
    }

    /**
     * Enables the up navigation.
     * 
     * @param enable
     *            should the up/ back stack' navigation enabled or disabled?
     */
    protected void enableHomeBackButton(boolean enable) {

        // use the new API to enable Up navigation on 3.0 or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            // Themes without an action bar give null here; the method then does nothing.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(enable);

                // if available, enable the home- button that is causing an "back" action
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    actionBar.setHomeButtonEnabled(enable);
                }
            }
        }
    }

    /**
     * Creates the options menu
     * 
     * @param menu
     *            menu
     * 
     * @return true if the menu is to be displayed, if you return false it will not be shown. Default return value is true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // create the menu entries
        boolean result = super.onCreateOptionsMenu(menu);

        // search needs to be configured the new way
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            if (searchItem != null) {
                SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                // The item's action view must be a SearchView, or this cast fails.
                SearchView searchView = (SearchView) searchItem.getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                searchView.setIconifiedByDefault(false);
                searchView.setFocusable(false);

                // add a callback that will stop TTS in order to avoid issues with speaking search results
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        onSearchViewEvent();
                        // Returning false keeps the SearchView's default handling, so the search
                        // still runs after TTS is stopped.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });

                // add a callback that will stop TTS in order to avoid issues with speaking search results
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSearchViewEvent();
                    }
                });

                // add a callback that will stop TTS in order to avoid issues with speaking search results
                searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        onSearchViewEvent();
                        // Returning false keeps the default suggestion handling after TTS is
                        // stopped.
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int position) {
                        onSearchViewEvent();
                        return false;
                    }
                });
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested() {
        onSearchViewEvent();
        // This stops TTS before the platform search dialog opens.
        return super.onSearchRequested();
    }

    /**
     * Event thrown as soon as the search view be in focus.
     * Will stop TTS in order to avoid issues with speaking search results
     */
    private void onSearchViewEvent() {
        if (this instanceof TTSProvider.TTSManager) {
            TTSProvider provider = ((TTSProvider.TTSManager) this).getTTSProvider();
            if (provider != null) {
                provider.stop();
            }
        }
    }

    /**
     * Method to prepare the menu during the onPrepareOptionMenu method
     * 
     * @param menu
     *            the menu
     * @return result method
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While the dispatcher view is active, the search entry is hidden, not just disabled.
        disableMenuItem(menu, R.id.menu_search, !GroupKey.isDispatcherView(getPreferencesManager()));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Method to handle menu selection
     * 
     * @param item
     *            the selected menu item
     * @return boolean value
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like the back key rather than opening a parent screen.
                onBackPressed();
                return true;
            case R.id.menu_settings:
                // stop TTS
                if (this instanceof TTSProvider.TTSManager) {
                    TTSProvider provider = ((TTSProvider.TTSManager) this).getTTSProvider();
                    if (provider != null) {
                        provider.stop();
                    }
                }
                // set the intent to open the Settings activity
                Intent intent = new Intent(this, Settings.class);
                startActivity(intent);

                overridePendingTransition(R.anim.enter_slideup, R.anim.hold);
                return true;
            case R.id.menu_newrequest:
                // stop TTS
                if (this instanceof TTSProvider.TTSManager) {
                    TTSProvider provider = ((TTSProvider.TTSManager) this).getTTSProvider();
                    if (provider != null) {
                        provider.stop();
                    }
                }
                // open the activity for the creation of a new ticket
                Intent createintent = new Intent(this, TicketCreate.class);
                // This shares request code 6000 with openTicketDetails, so results from both
                // screens arrive with the same code.
                startActivityForResult(createintent, 6000);
                return true;
            case R.id.menu_search:
                // invoke search popup for older android versions
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    onSearchRequested();
                }
                return true;
            case R.id.menu_sort:
                // open the sorting dialog
                ChangeSortingDialog dlg = ChangeSortingDialog.newInstance(ticketSortAdapter);
                dlg.show(getSupportFragmentManager(), "changeSortDialog");
                return true;
            case R.id.menu_help:
                // stop TTS
                if (this instanceof TTSProvider.TTSManager) {
                    TTSProvider provider = ((TTSProvider.TTSManager) this).getTTSProvider();
                    if (provider != null) {
                        provider.stop();
                    }
                }
                // open the help activity
                Intent helpintent = new Intent(this, Help.class);
                helpintent.putExtra("DATA_TOPIC", getHelpTopic());
                startActivity(helpintent);
                return true;
            case R.id.menu_selectReastep:
                // set up the dialog
                SelectReastepDialog dlg2 = SelectReastepDialog.newInstance(reastepCursorAdapter);
                dlg2.show(getSupportFragmentManager(), "selectReastepDialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Open a ticket details screen
     * 
     * @param entryID
     *            the ticket id
     */
    public void openTicketDetails(int entryID) {
        // set the intent to open the Details Activity
        Intent intent = new Intent(this, TicketDetails.class);
        // This uses request code 6000, the same one used for creating a new ticket.
        intent.putExtra("DATA_SELECTED_TICKET", entryID);
        startActivityForResult(intent, 6000);
        overridePendingTransition(R.anim.enter_fade, R.anim.hold);
    }

    /**
     * Method to setup the sort adapter and update the current sort selection
     */
    public void prepareSearchAdapter() {
        // The sort adapter is built once per activity. Later calls, such as each menu rebuild,
        // reuse it and its preference listener.
        if (searchMenuPrepared) {
            return;
        }
        searchMenuPrepared = true;

        // create the adapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ticketSortAdapter = new TicketSortAdapter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? getActionBar().getThemedContext() : this, false, this);
        } else {
            // Below API 11 the version check in this call is always false, so the plain activity
            // is the context.
            ticketSortAdapter = new TicketSortAdapter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? getActionBar().getThemedContext() : this, true, this);
        }

        // add the listener to update the spinners on the tickets- list
        getPreferencesManager().addListener(ticketSortAdapter);

        // search for a still opened dialog fragment to avoid rotation issues
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("changeSortDialog");
        if (fragment instanceof ChangeSortingDialog) {
            ((ChangeSortingDialog) fragment).setAdapter(ticketSortAdapter);
        }
    }

    /**
     * Updates the sort adapter
     * 
     * @param sort
     *            the sort menu
     */
    public void configureSortMenu(MenuItem sort) {

        // prepare the adapter
        prepareSearchAdapter();

        // Below API 11 only the adapter is prepared, and the sort item is not wired to a spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // on Android 3.0, set the listener
            Spinner spinner = (Spinner) sort.getActionView();
            spinner.setAdapter(ticketSortAdapter);

            // set the current entry
            String oldField = getPreferencesManager().get(PreferencesManager.KEY.TICKETS_LISTSORT_FIELD, Sorting.SortField.LASTMODIFIED.name());
            // Only the stored field is preselected, defaulting to LASTMODIFIED. If no item matches
            // it, the spinner keeps its own selection.
            for (int i = 0; i < ticketSortAdapter.getCount(); i++) {
                if (oldField.equals(ticketSortAdapter.getItem(i))) {
                    spinner.setSelection(i);
                    break;
                }
            }

            // and listen for a callback now
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedItem = (String) parent.getItemAtPosition(position);
                    PreferencesManager prefs = getPreferencesManager();

                    // the selection may be a value from the sort direction or the field. So let's try both values
                    boolean changed = false;
                    try {
                        // Every adapter item must be the name of a SortField or a SortType. A
                        // field name ends here; anything else falls through to SortType.valueOf,
                        // which throws if the name is neither.
                        Sorting.SortField field = Sorting.SortField.valueOf(selectedItem);
                        // The spinner also reports selections the user did not make, such as the
                        // one restored above. Only a value that differs from the adapter's current
                        // field or direction is stored and reported.
                        if (!selectedItem.equals(ticketSortAdapter.getSortField())) {
                            changed = true;
                            prefs.put(PreferencesManager.KEY.TICKETS_LISTSORT_FIELD, field.name());
                        }
                    } catch (IllegalArgumentException e) {
                        // not a sort field, so it is a sort direction
                        Sorting.SortType type = Sorting.SortType.valueOf(selectedItem);
                        if (!selectedItem.equals(ticketSortAdapter.getSortDirection())) {
                            changed = true;
                            prefs.put(PreferencesManager.KEY.TICKETS_LISTSORT_DIRECTION, type.name());
                        }
                    }

                    // notify the callbacks on change
                    if (changed) {
                        onSortingChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Sets a custom title onto the title bar, showing the app icon on a background drawn with the given colors.
     * On versions before API level 13 only the title is set.
     * 
     * @param subject
     *            the ticket subject
     * @param colorMap
     *            the color settings
     */
    public void showCustomTitle(String subject, PriorityManager.ColorMap colorMap) {
        // handle we are with a device with API level 13 or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // API 13 or higher only. R.layout.title_subject must contain the view title_subject,
            // which is read back from the custom view right after it is set.
            ActionBar actionBar = getActionBar();
            actionBar.setCustomView(R.layout.title_subject);

            // get the custom GUI elements
            TextView titleSubject = (TextView) actionBar.getCustomView().findViewById(R.id.title_subject);
            titleSubject.setText(subject);

            // so let's get all needded elements to draw the bitmap
            float density = getResources().getDisplayMetrics().density;
            // At least one pixel is kept per density unit: density 0.75 rounds to 1, density 2
            // gives 2.
            int padding = Math.round(1.0f * density);
            Bitmap iconbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

            // now create the bitmap object that will hold the content
            Bitmap b = Bitmap.createBitmap(iconbitmap.getWidth() + padding * 10, iconbitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);

            // first: draw the entry with it's color settings
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            // now use a gradient to draw the background by using the color-coded settings
            if (colorMap != null) {
                LinearGradient grad = new LinearGradient(0, 0, 0, b.getHeight(), colorMap.getStartColor(), colorMap.getEndColor(), Shader.TileMode.CLAMP);
                paint.setShader(grad);
            }

            // a smooth path that is drawing the background into a rounded rectangle
            Path path = new Path();
            // With those numbers the background runs from x 48 to 116 and y 4 to 92, with corner
            // radius 8, so it starts under the icon's center.
            RectF rect = new RectF(iconbitmap.getWidth() / 2, + 2 * padding, b.getWidth(), b.getHeight() - 2 * padding);
            path.addRoundRect(rect, 4 * padding, 4 * padding, Path.Direction.CW);
            canvas.drawPath(path, paint);

            // the icon should have a kind of "shadow" so let's create a blur on a bigger circle
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(R.color.HDBlackDark));
            paint.setAlpha(200);
            paint.setMaskFilter(new BlurMaskFilter(2.0f * padding, BlurMaskFilter.Blur.NORMAL));
            path = new Path();
            // With those numbers the circle has center (52, 48), radius 44 and a 4 pixel blur. It
            // is drawn before the icon, so it shows as a shadow behind it.
            path.addCircle(iconbitmap.getWidth() / 2 + 2 * padding, iconbitmap.getHeight() / 2, iconbitmap.getWidth() / 2 - 2 * padding, Path.Direction.CW);
            canvas.drawPath(path, paint);

            // and draw the icon into the area
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The icon is drawn last so it lies on top of the background and the shadow. The
            // source bitmap is no longer read afterwards, so it is recycled.
            canvas.drawBitmap(iconbitmap, 0, 0, paint);
            iconbitmap.recycle();
            iconbitmap = null;

            // set this new bitmap to the title bar
            BitmapDrawable draw = new BitmapDrawable(getResources(), b);
            actionBar.setIcon(draw);

            // disable the GUI title and subtitle
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            setTitle(subject);
        }
    }

    /**
     * Hack to call the "invalidateOptionsMenu" - method that is only available on newer Android versions
     */
    public void rebuildOptionsMenu() {

        // recreate the view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Below API 11 nothing is needed, because the menu is prepared again each time it
            // opens.
            super.invalidateOptionsMenu();
        }
    }

    /**
     * Disables one menu entry
     * 
     * @param menu
     *            the menu
     * @param menuEntryId
     *            the menu id
     * @param enable
     *            shall the menu action be enabled or disabled
     */
    public void disableMenuItem(Menu menu, int menuEntryId, boolean enable) {
        MenuItem menuEntry = menu.findItem(menuEntryId);
        if (menuEntry != null) {
            // This hides or shows the entry; true makes it visible. Ids not in the menu are
            // ignored.
            menuEntry.setVisible(enable);
        }
    }

    /**
     * Called if the sorting of the tickets has been changed.
     */
    public void onSortingChanged() {
    }

    /**
     * Called as soon as the group was selected.
     * 
     * @param groupKey
     *            the new selected group key
     */
    public void onNavigationChanged(String groupKey) {
    }

    /**
     * Called as soon as the help topic has been changed.
     * 
     * @param position
     *            the index of the new selected help topic
     */
    public void onHelpTopicChanged(int position) {
    }

    /**
     * Returns the help topic of this screen, passed to the help activity.
     * 
     * @return the help topic
     */
    protected abstract String getHelpTopic();

    /**
     * Method to create the action bar buttons "Apply" and "Cancel"
     * 
     * @return the created view
     */
    protected View createDiscardApplyPanel() {
        // From API 11 this returns the inflated button bar. Below that it returns null and only
        // shows the layout's button pane.
        View result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getActionBar();
            LayoutInflater inflater = ((LayoutInflater) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? actionBar.getThemedContext() : this).getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // The view is inflated without a parent; its layout params are given when it is set as
            // the custom view.
            result = inflater.inflate(R.layout.actionbar_sig_ok_cancel, null);

            result.findViewById(R.id.text_sig_accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handlers get null as the view, so overrides must not rely on it.
                    onApplyClick(null);
                }
            });
            result.findViewById(R.id.text_sig_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDiscardClick(null);
                }
            });
            // The mask covers home, title and custom, but only custom is set, so the home icon and
            // title are hidden while the buttons show.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(result, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        } else {
            // Below API 11 the layout must contain button_pane.
            findViewById(R.id.button_pane).setVisibility(View.VISIBLE);
        }
        return result;
    }

    /**
     * Prepares the steps adapter and updates the current step selection
     */
    public void prepareReastepAdapter() {
        if (reastepMenuPrepared) {
            return;
        }
        reastepMenuPrepared = true;

        // create the adapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            reastepCursorAdapter = new ReastepsCursorAdapater(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? getActionBar().getThemedContext() : this, this, true) {
                @Override
                public void notifyDataSetChanged() {
                    if (reastepSelectSpinner != null) {
                        // Each change of the step list first drops the spinner's selection without
                        // animation, so an old position is not left pointing at a different row.
                        // The step listener sets the right one again.
                        reastepSelectSpinner.setSelection(AdapterView.INVALID_POSITION, false);
                    }
                    super.notifyDataSetChanged();
                }
            };
        } else {
            // Below API 11 the version check in this call is always false, so the plain activity
            // is the context.
            reastepCursorAdapter = new ReastepsCursorAdapater(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? getActionBar().getThemedContext() : this, this, false);
        }

        // listen to step selection changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (reastepStepSelectionListener == null) {
                reastepStepSelectionListener = new StepSelectionListener() {
                    @Override
                    public void notifyStepChange(int stepID, boolean initial) {
                        // The field is read on every call, so the change goes to the adapter held
                        // at that moment.
                        reastepCursorAdapter.setSelectedReaID(stepID);
                        if (reastepSelectSpinner != null) {
                            // This maps the step ID to its spinner row through the screen's
                            // position manager.
                            reastepSelectSpinner.setSelection(((TicketDetails) HDCompatibilityActivity.this).getPositionManager().getPositionForID(stepID));
                        }
                    }
                };
            }
            // This cast requires the activity to be a TicketDetails; any other subclass throws
            // ClassCastException here.
            TicketDetails screen = (TicketDetails) HDCompatibilityActivity.this;
            screen.addStepSelectionListener(reastepStepSelectionListener);

            if (reastepCursorChangeListener == null) {
                reastepCursorChangeListener = new CursorChangeListener() {
                    @Override
                    public void cursorChanged(Cursor cursor) {
                        reastepCursorAdapter.swapCursor(cursor);
                    }
                };
            }
            screen.addCursorChangeListener(4, reastepCursorChangeListener);
        } else {
            // Below API 11 there is no spinner, so only the adapter's selected step is updated.
            if (reastepStepSelectionListener == null) {
                reastepStepSelectionListener = new StepSelectionListener() {
                    @Override
                    public void notifyStepChange(int stepID, boolean initial) {
                        reastepCursorAdapter.setSelectedReaID(stepID);
                    }
                };
            }
            TicketDetails screen = (TicketDetails) HDCompatibilityActivity.this;
            screen.addStepSelectionListener(reastepStepSelectionListener);

            if (reastepCursorChangeListener == null) {
                reastepCursorChangeListener = new CursorChangeListener() {
                    @Override
                    public void cursorChanged(Cursor cursor) {
                        reastepCursorAdapter.swapCursor(cursor);
                    }
                };
            }
            screen.addCursorChangeListener(4, reastepCursorChangeListener);
        }

        // search for a still opened dialog fragment to avoid rotation issues
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("selectReastepDialog");
        // A step dialog restored after rotation gets the new adapter in the same way.
        if (fragment instanceof SelectReastepDialog) {
            ((SelectReastepDialog) fragment).setAdapter(reastepCursorAdapter);
        }
    }

    /**
     * Sets up the step selection spinner
     * 
     * @param selectReastep
     *            the step selection menu
     */
    public void configureSelectReastepMenu(MenuItem selectReastep) {

        // prepare the adapter
        prepareReastepAdapter();

        // Below API 11 only the adapter is prepared. The step dialog opened from
        // menu_selectReastep uses that same adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // on Android 3.0, set the listener
            reastepSelectSpinner = (Spinner) selectReastep.getActionView();
            reastepSelectSpinner.setAdapter(reastepCursorAdapter);

            // and listen for a callback now
            AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    TicketDetails screen = (TicketDetails) HDCompatibilityActivity.this;
                    // When the step listener moves the spinner to the step that is already
                    // current, the step at that position is the current one and nothing happens, so
                    // the two listeners do not keep triggering each other.
                    if (screen.getCurrentStepID() != screen.getPositionManager().getIDforPosition(position)) {
                        Fragment top = getSupportFragmentManager().findFragmentById(R.id.ticketdetailsscreen_fragment);
                        if (top instanceof TicketOverviewFragment) {
                            ((TicketOverviewFragment) top).showReastepTab();
                        }
                        // This passes the spinner position, not the row id. The step listener maps
                        // step IDs back to positions through the screen's position manager.
                        screen.setSelectedID(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            };
            reastepSelectSpinner.setOnItemSelectedListener(selectListener);
        }
    }

    /**
     * Method thrown by the discard panel if the "Apply" button is clicked
     * 
     * @param view
     *            the Apply button
     */
    public void onApplyClick(View view) {
    }

    /**
     * Method thrown by the discard panel if the "Discard" button is clicked
     * 
     * @param view
     *            the Discard button
     */
    public void onDiscardClick(View view) {
    }
}
