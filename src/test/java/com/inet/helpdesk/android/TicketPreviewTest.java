/*
 * Drives the app under Robolectric from login to the ticket preview. ticketList logs in, opens a
 * group under the first level and returns the loaded ticket list, and each test clicks a row there
 * to reach the TicketPreview pager. page finds a pager child by the "#id " prefix of its subject,
 * so the tests can wait until a ticket's page is built. The speech test hands the engine's ready
 * signal to the preview by hand and steps the main looper to watch the bar fade in and out.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketListPreview;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketPreview;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import stubs.AppHost;

/**
 * On a phone a group opens its ticket list, a ticket there the preview pager, which swipes to
 * the next ticket and opens the ticket. The preview reads the ticket's last text aloud.
 */
public class TicketPreviewTest extends AppTestBase {

    @Test
    public void ticketClickOpensPreviewSwipeShowsNextOpenOpensTicket() {
        ListView tickets = ticketList( "Berlin" );
        // Ticket ids are read from cursor rows 1 and 2 before the click, so the checks hold
        // whatever ids the seed gives those rows.
        int first = ticketId( tickets, 1 ), next = ticketId( tickets, 2 );
        clickRow( tickets, 1 );
        // Waits for both the activity and its first page, since the pager fills its pages after
        // the activity is on top.
        TicketPreview preview = (TicketPreview)waitFor( () -> AppHost.top() instanceof TicketPreview && page( AppHost.top(), first ) != null );
        ViewPager pager = preview.findViewById( R.id.pager );
        waitFor( () -> preview.getCurrentStepID() == first );
        // Row 1 was clicked, and pager item 1 is its ticket.
        assertEquals( 1, pager.getCurrentItem() );
        View page = page( preview, first );
        assertTrue( allTexts( page ).contains( "#" + first + " Password reset " + first + "\nMax Miller" ) );
        // The preview text goes to a WebView, whose shadow keeps the data of the last load.
        assertTrue( shadowOf( (WebView)page.findViewById( R.id.ticket_previewtext ) ).getLastLoadDataWithBaseURL().data.contains( "(request " + first + ")" ) );

        // a swipe to the left ends by moving the pager to its next item
        pager.setCurrentItem( 2 );
        // The current step id is read only once the next ticket's page exists.
        waitFor( () -> page( preview, next ) != null );
        assertEquals( next, preview.getCurrentStepID() );

        shadowOf( preview ).clickMenuItem( R.id.menu_openticket );
        TicketDetails details = (TicketDetails)waitFor( () -> AppHost.top() instanceof TicketDetails );
        // The details screen gets the ticket swiped to, not the one clicked in the list.
        assertEquals( next, details.getIntent().getIntExtra( "DATA_SELECTED_TICKET", -1 ) );
    }

    @Test
    public void textToSpeechReadsLastTextWithoutHtml() {
        ListView tickets = ticketList( "Hamburg" );
        // Waits for the "#1002" row, since the list may still be filling.
        waitFor( () -> row( tickets, "#1002", 0 ) >= 0 );
        clickRow( tickets, row( tickets, "#1002", 0 ) );
        TicketPreview preview = (TicketPreview)waitFor( () -> AppHost.top() instanceof TicketPreview && page( AppHost.top(), 1002 ) != null );
        // The shadow keeps the last engine created, the one the preview made.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // the engine is bound and reports that it is ready
        shadowOf( tts ).getOnInitListener().onInit( TextToSpeech.SUCCESS );

        shadowOf( preview ).clickMenuItem( R.id.menu_texttospeech );
        String spoken = shadowOf( tts ).getLastSpokenText();
        assertTrue( spoken, spoken.contains( "Hello Eva," ) && spoken.contains( "please install the new VPN client and try again." ) );
        // No '<' in the spoken text, so the HTML tags were stripped before speaking.
        assertFalse( spoken, spoken.contains( "<" ) );

        // the bar fades in while the engine speaks, and out when it is done
        View bar = preview.findViewById( R.id.tts_container );
        ShadowLooper looper = shadowOf( Looper.getMainLooper() );
        // Runs at most 20 queued tasks, one at a time, and stops as soon as the bar shows.
        for( int i = 0; i < 20 && bar.getVisibility() != View.VISIBLE; i++ ) {
            looper.runOneTask();
        }
        assertEquals( View.VISIBLE, bar.getVisibility() );
        // Moves the looper clock on by one second, running the delayed tasks due by then.
        looper.idleFor( Duration.ofSeconds( 1 ) );
        assertEquals( View.INVISIBLE, bar.getVisibility() );
    }

    /**
     * Logs in, opens the group under "First Level" and waits for its ticket list.
     */
    private ListView ticketList( String group ) {
        ListView groups = list( login( "demo", "demo" ) );
        clickRow( groups, row( groups, "First Level", 0 ) );
        // The group row appears only after the first-level row has expanded.
        waitFor( () -> row( groups, group, 0 ) >= 0 );
        clickRow( groups, row( groups, group, 0 ) );
        // A count above 3 makes sure the rows are loaded, since rows 1 and 2 are read by position.
        return list( waitFor( () -> AppHost.top() instanceof TicketListPreview && list( AppHost.top() ).getCount() > 3 ) );
    }

    private static int ticketId( ListView tickets, int position ) {
        Cursor row = (Cursor)tickets.getItemAtPosition( position );
        return row.getInt( row.getColumnIndex( "ticketid" ) );
    }

    /**
     * The preview page of the ticket, or null.
     */
    private static View page( Activity preview, int ticket ) {
        ViewGroup pager = preview.findViewById( R.id.pager );
        for( int i = 0; i < pager.getChildCount(); i++ ) {
            TextView subject = pager.getChildAt( i ).findViewById( R.id.ticket_subject );
            // The space after the id keeps ticket 1 from matching a page that starts "#10 ".
            if( subject != null && subject.getText().toString().startsWith( "#" + ticket + " " ) ) {
                return pager.getChildAt( i );
            }
        }
        // Null until the page is built; a ViewPager holds only pages near the current one as
        // children.
        return null;
    }
}
