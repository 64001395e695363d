/*
 * Shows the resource list and, when the layout has one, the ticket list, both as fragments of this
 * activity. On creation and on each new intent, it reads the user's permissions from the content
 * provider and builds the group tree modes this user may pick. It then chooses the active mode,
 * stores it in the preferences and uses it for the hint texts of both fragments. Poll answers and
 * errors are passed on to both fragments, and a change of navigation stores the new mode and
 * reloads the resources.
 */
package com.inet.helpdesk.android.resourceticketscreen;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.TblUserPermissionsInfo;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDPollActivity;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.core.model.user.UserPermissionsInfo;

import java.util.ArrayList;

/**
 * Activity that handles the group tree.
 */
public class ResourceTicketList extends HDPollActivity {

    /**
     * True if the whole view must be reloaded on resume.
     */
    private boolean reloadRequired;


    /**
     * Found in the layout and used without a null check by the answer, error and navigation
     * handlers, so the layout must always contain it.
     */
    private ResourceListFragment resourceListFragment;

    /**
     * Null when the layout has no ticket list, so every use checks for null first.
     */
    private TicketListFragment ticketListFragment;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The layout must be set before prepareViews looks up the fragments by their ids.
        setContentView(R.layout.view_resourcelist);
        // handleIntent runs first because it returns the mode that the hint texts depend on.
        prepareViews(handleIntent());
    }

    @Override
    protected void onActivityResult( int requestcode, int resultCode, Intent data )
    {
        // we need only the lower 16 bit
        requestcode = requestcode & 0xffff;
        super.onActivityResult( requestcode, resultCode, data );
        // Only successful results are handled; cancelled results leave the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestcode) {
                case 6000:
                    // with a flexible group tree tickets may have moved into other groups,
                    // so the groups are loaded again on resume
                    if (new HDFeatures(getPreferencesManager()).hasFlexibleGroupTree()) {
                        reloadRequired = true;
                    } else {
                        // Without a flexible group tree the groups stay fixed, so the resources
                        // are reloaded at once instead of waiting for resume.
                        resourceListFragment.loadResources(false,false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (reloadRequired) {
            // the reload is required only with a flexible group tree, where tickets could have moved into other groups
            reloadRequired = false;
            executeNow(10);
        }
    }

    /**
     * Initializes the fragments.
     */
    private void prepareViews( String groupTreeMode ) {
        // Both fragments come from the inflated layout, so no fragment transaction is needed here.
        FragmentManager fragmentManager = getSupportFragmentManager();

        resourceListFragment = (ResourceListFragment)fragmentManager.findFragmentById( R.id.resourcelist_fragment );
        if (resourceListFragment != null) {
            View hint = resourceListFragment.getView().findViewById(R.id.hint);
            if(hint instanceof TextView) {
                // In the "openInquiries" mode the hint names inquiries, and in every other mode it
                // names requests.
                String type = "openInquiries".equals(groupTreeMode) ? getString(R.string.inquiries) : getString(R.string.requests);
                ((TextView)hint).setText(getString(R.string.information_noopentickets, type));
            }
        }


        ticketListFragment = (TicketListFragment)fragmentManager.findFragmentById( R.id.ticketlist_fragment );
        if (ticketListFragment != null) {
            View hint = ticketListFragment.getView().findViewById(R.id.hint);
            if(hint instanceof TextView) {
                String type = "openInquiries".equals(groupTreeMode) ? getString(R.string.inquiries) : getString(R.string.requests);
                ((TextView)hint).setText(getString(R.string.information_noopentickets, type));
            }
        }

        // The indeterminate progress indicator is hidden once both fragments are set up.
        setProgressBarIndeterminateVisibility( false );

    }

    /**
     * Returns the active group tree mode and builds the navigation, keeping the two lists aligned
     * so that index i of the names belongs to index i of the modes.
     */
    private String handleIntent() {
        Uri u = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.USERPERMISSIONINFO.name());
        Cursor _c = getContentResolver().query(u, null, null, null, null);
        // Only the first row of the permissions query is read.
        _c.moveToFirst();
        UserPermissionsInfo info = TblUserPermissionsInfo.createFromCursor( _c );
        _c.close();

        PreferencesManager pm = getPreferencesManager();
        HDFeatures features = new HDFeatures(pm);

        ArrayList<String> groupTreeModes = new ArrayList<>();
        ArrayList<String> groupTreeModeNames = new ArrayList<>();
        // Resource members get both resource modes, while other users get "allResources" only when
        // they hold permission 524288.
        if (info.isResourceMember()) {
            groupTreeModes.add( "onlyMyResources" );
            groupTreeModeNames.add( getString(R.string.navigationOnlyMyResources));
        }
        if (info.isResourceMember() || info.hasPermissons(524288)) {
            groupTreeModes.add( "allResources" );
            groupTreeModeNames.add( getString(R.string.navigationAllResources));
        }
        // The inquiries mode needs both the user's dispatcher role and the dispatcher feature.
        if (info.isDispatcher() && features.hasDispatcher()) {
            groupTreeModes.add( "openInquiries" );
            groupTreeModeNames.add( getString(R.string.navigationOpenInquiries));
        }

        String groupTreeMode = pm.get( PreferencesManager.KEY.GROUP_TREE_MODE, null );
        // A stored mode is kept only while it is still allowed: if the stored mode is
        // "openInquiries" and the user is no longer a dispatcher, the first allowed mode is used
        // and written back.
        if( groupTreeMode== null || !groupTreeModes.contains( groupTreeMode ) ) {
            groupTreeMode = groupTreeModes.get( 0 );
            pm.put( PreferencesManager.KEY.GROUP_TREE_MODE, groupTreeMode );
        }
        enableHomeBackButton( false );
        createGroupTreeNavigation(groupTreeModes, groupTreeModeNames);
        return groupTreeMode;
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        // A new intent reaches the running instance, so permissions, modes and hints are read
        // again before switching the navigation.
        String groupTreeMode = handleIntent();
        prepareViews( groupTreeMode );
        onNavigationChanged( groupTreeMode );
        // Called last, after onNavigationChanged has already stored the mode and started loading
        // the resources.
        resourceListFragment.newIntent();
    }

    @Override
    public void handleAnswerMessage( Message msg, MessageType messageType )
    {
        // Every answer goes to the resource list, and to the ticket list only when that fragment
        // exists.
        resourceListFragment.handleAnswerMessage(msg, messageType);
        if(ticketListFragment != null) {
            ticketListFragment.handleAnswerMessage(msg,messageType);
        }
    }

    @Override
    public void handleError( String description, MessageType messageType, int messagetype, boolean exit )
    {
        // The int message type and the exit flag are not passed on to the fragments.
        resourceListFragment.handleError( description, messageType);
        if(ticketListFragment != null) {
            ticketListFragment.handleError(description,messageType);
        }
    }

    @Override
    public void onNavigationChanged(String groupTreeMode)
    {
        // The mode is stored first, so that later reads of the preference see the new mode.
        getPreferencesManager().put(PreferencesManager.KEY.GROUP_TREE_MODE, groupTreeMode);
        rebuildOptionsMenu();
        resourceListFragment.loadResources(true,false);
    }

    @Override
    public void onSortingChanged()
    {
        // Sorting affects only the ticket list, so nothing happens without that fragment.
        if (ticketListFragment != null) {
            setProgressBarIndeterminateVisibility(true);
            ticketListFragment.reload(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.changeview, menu );
        menuInflater.inflate( R.menu.search, menu );
        
        HDFeatures features = new HDFeatures( getPreferencesManager() );
        // The create-ticket entry is added only when the server supports creating tickets.
        if( features.hasCreateTicket() ) {
            menuInflater.inflate( R.menu.create_ticket, menu );
        }
        menuInflater.inflate( R.menu.reload, menu );
        menuInflater.inflate( R.menu.settings, menu );
        menuInflater.inflate( R.menu.help, menu );
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected String getHelpTopic() {
        // Key of the help page opened for this screen.
        return "grouptree";
    }

}
