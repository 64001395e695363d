/*
 * Drives the ticket details screen the way a user would and checks what it shows, what it sends,
 * and what the host then records. Every test opens a ticket through open, which waits until the
 * step pager has pages. The helpers tab, dialog and loaded then steer the screen or read it.
 * AppHost supplies the host-side state (viewers, attachments, ticket fields) and answers
 * activities the app starts. The tests wait with until wherever the screen or the host changes
 * only after a call has returned.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketPreview;
import com.inet.helpdesk.shared.model.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.AppHost;

/**
 * A ticket opened from its preview shows its overview, steps, details and attachments;
 * the user reads and hears steps, adds and saves attachments, escalates, marks it unread, looks up the owner, leaves.
 */
public class TicketDetailsTest extends AppTestBase {

    @Test
    public void detailsShowTheTicketAndLeavingReleasesIt() {
        // Ticket 1001 sits under Berlin in First Level, and its title is the number followed by
        // the subject.
        TicketDetails details = open( "Berlin", 1001 );
        assertEquals( "#1001 Printer on floor 2 does not print", ( (TextView)details.findViewById( R.id.title_subject ) ).getText().toString() );
        // The first step, an e-mail received from Max Miller, must be rendered before the test
        // switches to the details tab.
        until( () -> texts( details ).contains( "E-mail received\nMax Miller\n" ) );
        tab( details, 1 );
        String shown = texts( details );
        // Each expected value is wrapped in line breaks so that it matches a whole field text
        // rather than part of a longer one. The last entry pairs a custom field's label with its
        // value.
        for( String text : new String[] { "\nMax Miller\n", "\nHigh\n", "\nRead\n", "\nDemo Supporter\n", "\nASSET NUMBER\nPRN-0207\n" } ) {
            assertTrue( text + " in " + shown, shown.contains( text ) );
        }
        // While the screen is open, the host lists the logged-in user demo as the only viewer of
        // ticket 1001.
        assertEquals( List.of( "demo" ), AppHost.viewers( 1001 ) );

        // Leaving must release the ticket: the viewer list empties, and the result of until,
        // checked here, is the preview the details came from.
        details.onBackPressed();
        assertTrue( until( () -> AppHost.viewers( 1001 ).isEmpty() ) instanceof TicketPreview );
    }

    @Test
    public void swipingToAStepLoadsItsContentAndOtherViewersShow() {
        // Sam is registered as viewing ticket 1002 before it opens, so the viewers line has
        // someone besides the current user to show.
        AppHost.view( "sam", 1002 );
        TicketDetails details = open( "Hamburg", 1002 );
        TextView viewers = details.findViewById( R.id.loggedinusers );
        until( () -> viewers.getText().toString().contains( "Sam Support" ) );
        assertEquals( View.VISIBLE, viewers.getVisibility() );

        ( (ViewPager)details.findViewById( R.id.pager ) ).setCurrentItem( 1 );
        // The second page's step body goes into a WebView as data with a base URL, which loaded
        // collects from the whole window.
        until( () -> loaded( details.getWindow().getDecorView() ).contains( "My VPN connection drops every ten minutes" ) );
    }

    @Test
    public void readAloudSpeaksTheStepWithoutMarkup() {
        TicketDetails details = open( "Hamburg", 1002 );
        // The engine created by the screen is the last one made, and its shadow records the
        // speech.
        ShadowTextToSpeech engine = shadowOf( ShadowTextToSpeech.getLastTextToSpeechInstance() );
        // The test reports a successful init through the engine's own listener before clicking, so
        // the screen sees a ready engine.
        engine.getOnInitListener().onInit( TextToSpeech.SUCCESS );
        shadowOf( details ).clickMenuItem( R.id.menu_texttospeech );
        String spoken = engine.getLastSpokenText();
        // The spoken text must start with the step's greeting, reach its last sentence and contain
        // no '<', so the tags were stripped.
        assertTrue( spoken, spoken.startsWith( "Hello Eva," ) && spoken.contains( "please install the new VPN client and try again." ) && !spoken.contains( "<" ) );
    }

    @Test
    public void pickedFileIsUploadedAsAttachment() throws Exception {
        TicketDetails details = open( "Berlin", 1001 );
        // Tab 2 is the attachments tab, where the add item is clicked.
        tab( details, 2 );
        shadowOf( details ).clickMenuItem( R.id.menu_addattachment );
        File file = new File( context().getCacheDir(), "notes.txt" );
        Files.write( file.toPath(), "tray 2 is empty".getBytes() );
        // This is the picker's answer: RESULT_OK with the file's URI as data.
        AppHost.result( Activity.RESULT_OK, new Intent().setData( Uri.fromFile( file ) ) );

        // The host must receive the file under its own name before the list is checked.
        until( () -> AppHost.attachments( 1001 ).contains( "notes.txt" ) );
        ListView attachments = details.findViewById( R.id.attachments_fragment_tab ).findViewById( android.R.id.list );
        // row returns the index of the row with that text, so a value of 0 or more means it is
        // listed.
        until( () -> row( attachments, "notes.txt", 0 ) >= 0 );
        assertEquals( 2, ( (TabHost)details.findViewById( R.id.ticketdetailsscreen_fragment ) ).getCurrentTab() ); // the reload keeps the tab
        // The attachment the ticket already had is still listed next to the new one.
        assertTrue( row( attachments, "printer-log.txt", 0 ) >= 0 );
        assertEquals( context().getString( R.string.attachmentAdded ), ShadowToast.getTextOfLatestToast() );
        NotificationManager notifications = (NotificationManager)context().getSystemService( Context.NOTIFICATION_SERVICE );
        // The same message appears both as a toast and as the text of the first notification.
        assertEquals( context().getString( R.string.attachmentAdded ), shadowOf( shadowOf( notifications ).getAllNotifications().get( 0 ) ).getContentText() );
    }

    @Test
    public void savingAnAttachmentHandsItToTheDownloadManager() {
        TicketDetails details = open( "Berlin", 1001 );
        tab( details, 2 );
        ListView attachments = details.findViewById( R.id.attachments_fragment_tab ).findViewById( android.R.id.list );
        until( () -> attachments.getCount() > 0 );
        // The adapter builds row 0's view here, and clicking its save button starts the download
        // for printer-log.txt.
        attachments.getAdapter().getView( 0, null, attachments ).findViewById( R.id.attachment_save ).performClick();

        ShadowDownloadManager downloads = shadowOf( (DownloadManager)context().getSystemService( Context.DOWNLOAD_SERVICE ) );
        // The download manager's shadow counts the requests that were enqueued.
        until( () -> downloads.getRequestCount() > 0 );
        DownloadManager.Request request = downloads.getRequest( 0 );
        // The address is the server base plus rpc/images/Attachments, then the ticket number, a
        // further path segment and the file name.
        assertEquals( server + "rpc/images/Attachments/1001/1/printer-log.txt", shadowOf( request ).getUri().toString() );
        Pair<String, String> header = shadowOf( request ).getRequestHeaders().get( 0 );
        // The request's first header must be a Cookie that carries the app's JSESSIONID, so the
        // download runs in the app's session.
        assertTrue( header.toString(), "Cookie".equals( header.first ) && header.second.startsWith( "JSESSIONID=" ) );
        assertEquals( context().getString( R.string.download_started ), ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void escalateMovesTheTicketToAnotherResource() {
        TicketDetails details = open( "Berlin", 1001 );
        shadowOf( details ).clickMenuItem( R.id.menu_escalate );
        AlertDialog dialog = (AlertDialog)dialog();
        ListView resources = dialog.findViewById( android.R.id.list );
        // The resource list fills in only later, so the test waits until Second Level appears.
        until( () -> row( resources, "Second Level", 0 ) >= 0 );
        Button escalate = dialog.getButton( AlertDialog.BUTTON_POSITIVE );
        // Picking First Level, the resource the ticket is already in, leaves the escalate button
        // disabled.
        clickRow( resources, row( resources, "First Level", 0 ) );
        assertFalse( escalate.isEnabled() );

        clickRow( resources, row( resources, "Second Level", 0 ) );
        escalate.performClick();
        until( () -> !dialog.isShowing() );
        // On the host the ticket now has resource id 2, the id behind Second Level in this data.
        assertEquals( 2, (int)AppHost.ticket( 1001 ).getValue( Field.TICKETDATA_RESOURCEID, Integer.class ) );
        assertEquals( context().getString( R.string.escalateDone, "1001" ), ShadowToast.getTextOfLatestToast() );
    }

    @Test
    public void markUnreadMakesTheTicketUnreadAgain() {
        TicketDetails details = open( "Hamburg", 1002 );
        shadowOf( details ).clickMenuItem( R.id.menu_unread );
        until( () -> context().getString( R.string.ticket_unreadset_successful ).equals( ShadowToast.getTextOfLatestToast() ) );
        // The host stores status 100 for the ticket once the unread toast has appeared.
        assertEquals( 100, (int)AppHost.ticket( 1002 ).getValue( Field.TICKETDATA_STATUSID, Integer.class ) );

        // the changed ticket reloads each screen on the way back, up to the tree's unread counter
        for( int screen = 0; screen < 3; screen++ ) {
            AppHost.top().onBackPressed();
        }
        // The tree's First Level row must show the counts 16 and 29 after the screens on the way
        // have reloaded.
        until( () -> AppHost.top() instanceof ResourceTicketList && texts( AppHost.top() ).contains( "First Level\n16\n29\n" ) );
    }

    @Test
    public void ownerTapShowsTheUsersDetails() {
        TicketDetails details = open( "Berlin", 1001 );
        tab( details, 1 );
        // Clicking the owner field on the details tab opens a dialog with the user's details.
        details.findViewById( R.id.ticket_owner ).performClick();
        View shown = dialog().getWindow().getDecorView();
        until( () -> texts( shown ).contains( "max@example.com" ) );
        // The dialog lists label and value pairs in order: name, user name, e-mail, phone,
        // location.
        assertTrue( texts( shown ), texts( shown ).contains( "Max Miller\nUser name\nmax\nE-mail\nmax@example.com\nPhone\n+49 30 3000\nLocation\nBerlin\n" ) );
    }

    /**
     * Opens the ticket as the user does: "First Level", the location's ticket list, the ticket's preview, "open".
     */
    private TicketDetails open( String location, int id ) {
        TicketDetails details = openTicket( "First Level", location, id );
        // The pager's adapter has pages only once the steps have loaded, and every later lookup
        // depends on that.
        until( () -> ( (ViewPager)details.findViewById( R.id.pager ) ).getAdapter().getCount() > 0 );
        return details;
    }

    /**
     * @return the dialog the app shows
     */
    private static Dialog dialog() {
        // This waits until Robolectric has seen any dialog at all, then returns the latest one.
        until( () -> ShadowDialog.getLatestDialog() != null );
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Chooses a tab of the ticket's overview: 0 steps, 1 details, 2 attachments.
     */
    private static void tab( TicketDetails details, int index ) {
        ( (TabHost)details.findViewById( R.id.ticketdetailsscreen_fragment ) ).getTabWidget().getChildTabViewAt( index ).performClick();
        // AppHost.top is called only for its effect, and its result is dropped.
        AppHost.top();
    }

    /**
     * @return what the app loaded into the web views under the view
     */
    private static String loaded( View view ) {
        StringBuilder data = new StringBuilder();
        // Only a WebView that has received data through loadDataWithBaseURL adds to the result,
        // one line per view.
        if( view instanceof WebView && shadowOf( (WebView)view ).getLastLoadDataWithBaseURL() != null ) {
            data.append( shadowOf( (WebView)view ).getLastLoadDataWithBaseURL().data ).append( '\n' );
        }
        // The loop runs only for view groups, so the walk goes depth-first through every child in
        // order.
        for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup)view ).getChildCount(); i++ ) {
            data.append( loaded( ( (ViewGroup)view ).getChildAt( i ) ) );
        }
        return data.toString();
    }
}
