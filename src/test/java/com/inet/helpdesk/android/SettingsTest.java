/*
 * Walks one path through the settings screen and checks each setting's effect where it shows. The
 * test opens a ticket's details from the tree and turns on system steps, then checks that the
 * details show the 'Authorized' step on return. It also stores the medium attachment scale in the
 * HDMOBILE shared preferences, regroups the tree by location and visits the account screen.
 * clickPreference and choose drive the preference list and its list dialog by visible text rather
 * than by position.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.inet.helpdesk.android.authentication.HDAccountAuthenticatorActivity;
import com.inet.helpdesk.android.preferences.Settings;
import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketListPreview;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketPreview;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.AppHost;

/**
 * The settings screen regroups the tree, shows system steps in the details, stores the attachment scale, opens
 * the account screen and shows the version.
 */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsRegroupTheTreeShowSystemStepsAndStoreTheScale() {
        ResourceTicketList tree = login( "demo", "demo" );
        clickRow( list( tree ), 0 );
        waitForText( "Berlin" );
        // The Berlin row is looked up by its text because its position depends on how the tree
        // expanded after the first click.
        clickRow( list( tree ), row( list( tree ), "Berlin", 0 ) );
        Activity tickets = waitFor( () -> AppHost.top() instanceof TicketListPreview && list( AppHost.top() ).getCount() > 0 );
        clickRow( list( tickets ), 0 );
        shadowOf( waitFor( () -> AppHost.top() instanceof TicketPreview ) ).clickMenuItem( R.id.menu_openticket );
        Activity details = waitFor( () -> AppHost.top() instanceof TicketDetails && texts( AppHost.top() ).contains( "E-mail received" ) );
        // The system step is hidden before the setting changes; the matching check after returning
        // proves the details reloaded with it.
        assertFalse( texts( details ).contains( "Authorized" ) );

        shadowOf( details ).clickMenuItem( R.id.menu_settings );
        Settings settings = (Settings)waitFor( () -> AppHost.top() instanceof Settings );
        assertEquals( context().getString( R.string.info_version, "3.7.1 (22.08.2023)" ), settings.findPreference( "info.version" ).getSummary() );
        clickPreference( settings, context().getString( R.string.prefs_tickets_showsystemsteps_title ) );
        clickPreference( settings, context().getString( R.string.prefs_attachments_scale_title ) );
        choose( context().getString( R.string.prefs_attachments_scale_medium ) );
        // The medium entry is checked in storage, where it appears as the string 1024 under
        // attachments.scale.
        assertEquals( "1024", context().getSharedPreferences( "HDMOBILE", Context.MODE_PRIVATE ).getString( "attachments.scale", null ) );
        clickPreference( settings, context().getString( R.string.prefs_resources_firstGroupType_title ) );
        choose( "Location" );
        // Choosing Location as the first grouping shows a toast that names Status for the second
        // grouping, and the entry value 5 is then missing from the second group type's choices.
        assertEquals( context().getString( R.string.prefs_resources_secondGroupType_hint, "Status" ), ShadowToast.getTextOfLatestToast() );
        assertFalse( Arrays.asList( ( (ListPreference)settings.findPreference( "resources.secondGroupType" ) ).getEntryValues() ).contains( "5" ) );

        clickPreference( settings, context().getString( R.string.prefs_account_title ) );
        Activity account = waitFor( () -> AppHost.top() instanceof HDAccountAuthenticatorActivity );
        // The account screen is prefilled with the server address that the base class logged in
        // with.
        assertEquals( server, ( (EditText)account.findViewById( R.id.accountsettings_server ) ).getText().toString() );
        account.onBackPressed();
        waitFor( () -> AppHost.top() == settings ).onBackPressed();
        waitFor( () -> AppHost.top() == details && texts( details ).contains( "Authorized" ) );
        assertTrue( texts( details ).contains( "Authorized" ) );

        // Back is pressed on whatever activity is on top until the tree is reached, so the loop
        // does not depend on how many screens were opened.
        while( AppHost.top() != tree ) {
            AppHost.top().onBackPressed();
        }
        // After regrouping, the tree lists Berlin but no longer First Level.
        waitFor( () -> texts( tree ).contains( "Berlin" ) && !texts( tree ).contains( "First Level" ) );
        assertFalse( texts( tree ).contains( "First Level" ) );
    }

    /**
     * Taps the preference with the title.
     */
    static void clickPreference( PreferenceActivity settings, String title ) {
        // Rows are matched by title rather than by position; a title that no row shows fails with
        // that title as the assertion message.
        ListView list = settings.getListView();
        for( int i = 0; i < list.getCount(); i++ ) {
            if( title.equals( String.valueOf( ( (Preference)list.getItemAtPosition( i ) ).getTitle() ) ) ) {
                clickRow( list, i );
                AppHost.top();
                return;
            }
        }
        throw new AssertionError( title );
    }

    /**
     * Chooses the entry in the open list dialog.
     */
    private static void choose( String entry ) {
        // Takes the latest dialog, which is the list that the preceding clickPreference opened,
        // and clicks the entry by its index among the dialog's items.
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        shadowOf( dialog ).clickOnItem( Arrays.asList( shadowOf( dialog ).getItems() ).indexOf( entry ) );
        AppHost.top();
    }
}
