/*
 * Covers a group's ticket list reached from the resource tree: paging in blocks, row colours, the
 * hint of an empty group, a reload that picks up another user's changes, and sorting through the
 * action-bar spinner. openFirstLevel walks the tree into First Level until the first block is
 * shown. act posts JSON to the server's rpc servlets under another user's credentials, changing
 * host data behind the app. newTicket builds a create-inquiry request that can be passed to act.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketActionRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.EscalationRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditActionRequestData;
import com.inet.lib.json.Json;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import stubs.AppHost;

/**
 * A group's ticket list (TicketListPreview): fill and load more, reload, sort; an empty group's hint. The
 * screen is a phone's as wide as 360dp, where the sort spinner has room in the action bar.
 */
@Config( qualifiers = "w360dp-h640dp" )
public class TicketListTest extends AppTestBase {

    @Test
    public void listShowsTicketsAndLoadsMore() {
        Activity tickets = openFirstLevel( login( "demo", "demo" ) );
        ListView list = list( tickets );
        // a block of 25 and the row that loads the rest
        assertEquals( 26, list.getCount() );
        // The list starts with #1126 and its owner, Otto Owner.
        assertTrue( texts( tickets ).startsWith( "#1126\nOtto Owner\n" ) );
        assertTrue( texts( tickets ).contains( "Password reset 1126\nOtto Owner: Please reset my password" ) );
        // 1126 is new (orange) and of priority High, 1125 read and Normal; the state icons come from the server
        View newTicket = list.getChildAt( 0 ), readTicket = list.getChildAt( 1 );
        // A new ticket's row has a plain colour background, while a read ticket's row has none.
        assertTrue( newTicket.getBackground() instanceof ColorDrawable );
        assertEquals( null, readTicket.getBackground() );
        // Priority shows in the gradient colours behind each row's data, and these differ between
        // High and Normal.
        assertFalse( Arrays.equals( colors( newTicket ), colors( readTicket ) ) );
        ImageView state = newTicket.findViewById( R.id.ticket_statusimage );
        waitFor( () -> state.getDrawable() != null );
        assertNotNull( state.getDrawable() );

        // Moving to row 25, the loading row, fetches the rest, after which the list holds 29 rows.
        list.setSelection( 25 );
        waitFor( () -> list.getCount() == 29 );
        list.setSelection( 28 );
        // After moving to the last row, #1001 is shown on this same list screen.
        assertSame( tickets, GroupTreeTest.shows( "#1001" ) );
        assertTrue( texts( tickets ).contains( "Printer on floor 2 does not print" ) );
    }

    @Test
    public void emptyGroupShowsItsHint() throws IOException {
        // Network loses its only ticket
        act( server, "sam", "mobile_escalation", new EscalationRequestData( 1004, 1 ) );
        ResourceTicketList tree = login( "demo", "demo" );
        GroupTreeTest.clickGroup( tree, "Second Level" );
        // After the escalation, Network shows 0 and 0 in the tree but can still be opened.
        GroupTreeTest.clickGroup( GroupTreeTest.shows( "Network\n0\n" ), "Network" );
        // The hint is the no-open-tickets message filled in with the localized requests label.
        String hint = context().getString( R.string.information_noopentickets, context().getString( R.string.requests ) );
        Activity tickets = GroupTreeTest.shows( hint );
        assertEquals( 0, list( tickets ).getCount() );
    }

    @Test
    public void reloadShowsChangesOfOthers() throws IOException {
        ResourceTicketList tree = login( "demo", "demo" );
        // The escalation runs after login, so the tree's counts change only through the reload.
        act( server, "sam", "mobile_escalation", new EscalationRequestData( 1004, 1 ) );
        shadowOf( tree ).clickMenuItem( R.id.menu_reload );
        GroupTreeTest.shows( "First Level\n16\n30\nSecond Level\n1\n1\n" );

        Activity tickets = openFirstLevel( tree );
        act( server, "sam", "mobile_getticketeditaction", new TicketEditActionRequestData( 1125, 1, 0, null, "Password sent by letter", false ) );
        // Sam's new step on 1125 is not on the already loaded list until it reloads.
        assertFalse( texts( tickets ).contains( "Password sent by letter" ) );
        shadowOf( tickets ).clickMenuItem( R.id.menu_reload );
        GroupTreeTest.shows( "Sam Support: Password sent by letter" );
        // Sam's step makes 1125 the most recently modified ticket, so the list, sorted by
        // LASTMODIFIED, puts it first.
        assertTrue( texts( tickets ).startsWith( "#1125\nEva Evans\n" ) );
    }

    @Test
    public void sortingOrdersTheListAndIgnoresTheCurrentOrder() {
        FragmentActivity tickets = (FragmentActivity)openFirstLevel( login( "demo", "demo" ) );
        Spinner sort = (Spinner)tickets.findViewById( R.id.menu_sort );
        // On a 360dp-wide screen the sort spinner is shown in the action bar.
        assertTrue( sort.isShown() );
        assertEquals( "LASTMODIFIED", sort.getSelectedItem() );

        // Position 6 of the spinner is the SUBJECT field.
        sort.setSelection( 6 );
        assertEquals( "SUBJECT", sort.getSelectedItem() );
        waitFor( () -> texts( tickets ).startsWith( "#1002\n" ) );
        // (?s) lets '.' match line breaks. The order VPN, Printer, Password is subjects sorted
        // descending, because V > Pr > Pa.
        assertTrue( texts( tickets ).matches( "(?s)#1002\n.*VPN connection drops\n.*#1001\n.*Printer on floor 2.*#1126\n.*" ) );

        // descending is the current direction
        Fragment fragment = tickets.getSupportFragmentManager().findFragmentById( R.id.ticketlist_fragment );
        // The list's loader is captured, so the test can later check that it was not replaced.
        Object loader = LoaderManager.getInstance( fragment ).getLoader( 0 );
        sort.setSelection( 9 );
        assertEquals( "DESCENDING", sort.getSelectedItem() );
        AppHost.top();
        // Choosing the direction that is already active keeps the same loader instance, so the
        // list is not loaded again.
        assertSame( loader, LoaderManager.getInstance( fragment ).getLoader( 0 ) );
    }

    /**
     * Opens the tickets of First Level from the tree, until their first block is there.
     */
    static Activity openFirstLevel( ResourceTicketList tree ) {
        GroupTreeTest.clickGroup( tree, "First Level" );
        // The second click goes to First Level on the next screen, which is recognized by its
        // Berlin row.
        GroupTreeTest.clickGroup( waitForText( "Berlin" ), "First Level" );
        // waitFor returns the top activity once the first block of 25 tickets plus the loading row
        // is shown.
        return waitFor( () -> list( AppHost.top() ).getCount() == 26 );
    }

    private static int[] colors( View row ) {
        // Row priority is read from the gradient colours behind the ticket data view.
        return ( (GradientDrawable)row.findViewById( R.id.ticket_data ).getBackground() ).getColors();
    }

    /**
     * A ticket of Max in First Level, made by the dispatcher.
     */
    static CreateOrEditTicketActionRequestData newTicket( String subject ) {
        // All field values are strings, and the resource and classification ids are given as "1".
        HashMap<String, String> fields = new HashMap<>();
        fields.put( "TICKETDATA_OWNER", "max" );
        fields.put( "TICKETDATA_SUBJECT", subject );
        fields.put( "TICKETDATA_RESOURCEID", "1" );
        fields.put( "TICKETDATA_CLASSIFICATIONID", "1" );
        return new CreateOrEditTicketActionRequestData( ActionType.createInquiry, fields, null, true );
    }

    /**
     * Another user (password = name) calls a servlet of the stand-in at the server address, as his own client would.
     */
    static void act( String server, String user, String servlet, Object request ) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL( server + "rpc/" + servlet ).openConnection();
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );
        // Basic authentication uses the user's name as both name and password, joined by ':' and
        // Base64-encoded from UTF-8.
        connection.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ':' + user ).getBytes( StandardCharsets.UTF_8 ) ) );
        // The JSON body is written and the stream closed before the response is read.
        try( OutputStream out = connection.getOutputStream() ) {
            out.write( new Json().toJson( request ).getBytes( StandardCharsets.UTF_8 ) );
        }
        // Reading the content type sends the request and waits for the answer, so the change is
        // done on the host before act returns. A JSON response is required.
        assertEquals( "application/helpdesk-json", connection.getContentType() );
    }
}
