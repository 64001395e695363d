/*
 * Checks the group tree after login as demo: its counters, opening a node, loading a group's
 * tickets, switching the action bar view and the timed refresh. The helper shows waits for a text
 * and asserts it. The helper clickGroup finds a row by the cursor's displayname column, so it
 * relies on the list items being cursors.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketListPreview;

import org.junit.Test;

import java.time.Duration;

import stubs.AppHost;

/**
 * The group tree (ResourceTicketList): browse it, switch its view, its polling.
 */
public class GroupTreeTest extends AppTestBase {

    @Test
    public void treeShowsCountersOpensNodesAndLoadsAGroup() {
        ResourceTicketList tree = login( "demo", "demo" );
        // name, unread, total; Second Level counts the ticket of Network below it
        assertTrue( texts( tree ).contains( "First Level\n15\n29\nSecond Level\n2\n2\n" ) );
        // Sub groups stay hidden until their parent node is clicked.
        assertFalse( texts( tree ).contains( "Berlin" ) );

        clickGroup( tree, "First Level" );
        // Each sub group row has name, unread and total; the unread counts 6+4+5 give First
        // Level's 15 and the totals 10+10+9 give its 29.
        shows( "Berlin\n6\n10\nHamburg\n4\n10\nMunich\n5\n9\n" );
        clickGroup( tree, "Berlin" );
        // Waiting for exactly 10 rows, Berlin's total, makes sure the list is complete before the
        // checks.
        Activity tickets = waitFor( () -> AppHost.top() instanceof TicketListPreview && list( AppHost.top() ).getCount() == 10 );
        assertEquals( 10, list( tickets ).getCount() );
        // The title extra joins group and parent with a newline; the screen shows the first line
        // as title and the second as action bar subtitle.
        assertEquals( "Berlin\nFirst Level", tickets.getIntent().getStringExtra( "DATA_GROUP_TITLE" ) );
        assertEquals( "Berlin", tickets.getTitle() );
        assertEquals( "First Level", tickets.getActionBar().getSubtitle() );
        assertTrue( texts( tickets ).contains( "Max Miller" ) );
        assertFalse( texts( tickets ).contains( "Eva Evans" ) );
    }

    @Test
    public void viewSwitchReloadsTheTree() {
        ResourceTicketList tree = login( "demo", "demo" );
        // my resources, all resources, open inquiries
        assertEquals( 3, tree.getActionBar().getNavigationItemCount() );
        // Index 2 selects the open inquiries view, the third entry listed above.
        tree.getActionBar().setSelectedNavigationItem( 2 );
        shows( "First Level\n1\n1\n" );
        assertTrue( texts( tree ).contains( context().getString( R.string.navigationOpenInquiries ) ) );
        clickGroup( tree, "First Level" );
        // With First Level open, clicking its name again hits the last row with that name, the row
        // below the node that loads its tickets.
        clickGroup( waitForText( "Berlin" ), "First Level" );
        Activity tickets = shows( "Monitor flickers" );
        assertEquals( 1, list( tickets ).getCount() );
    }

    @Test
    public void pollingShowsANewTicket() throws Exception {
        ResourceTicketList tree = login( "demo", "demo" );
        TicketListTest.act( server, "sam", "mobile_createoreditticketaction", TicketListTest.newTicket( "Scanner jammed" ) );
        // After 29 seconds the counters are unchanged; one more second reaches 30 and the new
        // ticket raises unread and total by one each, 15 to 16 and 29 to 30.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 29 ) );
        assertTrue( texts( AppHost.top() ).startsWith( "First Level\n15\n29\n" ) );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        shows( "First Level\n16\n30\n" );

        // the ticket list polls too
        Activity tickets = TicketListTest.openFirstLevel( tree );
        assertTrue( texts( tickets ).contains( "Scanner jammed" ) );
        TicketListTest.act( server, "sam", "mobile_createoreditticketaction", TicketListTest.newTicket( "Beamer broken" ) );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 30 ) );
        // assertSame shows the open ticket list refreshed itself instead of another activity being
        // started.
        assertSame( tickets, shows( "Beamer broken" ) );
    }

    /**
     * Waits until the activity on top shows the text, and fails if it doesn't.
     */
    static Activity shows( String text ) {
        Activity top = waitForText( text );
        assertTrue( text, texts( top ).contains( text ) );
        return top;
    }

    /**
     * Clicks the last row of the tree with the name: a node, or below an open node the row that loads its tickets.
     */
    static void clickGroup( Activity tree, String name ) {
        ListView list = list( tree );
        int position = -1;
        for( int i = 0; i < list.getCount(); i++ ) {
            Cursor row = (Cursor)list.getItemAtPosition( i );
            // The loop does not stop on a match, so it keeps the last matching row; if no row
            // matches, position stays -1.
            position = name.equals( row.getString( row.getColumnIndex( "displayname" ) ) ) ? i : position;
        }
        clickRow( list, position );
    }
}
