package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.android.search.SuggestTicketsProvider;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketListPreview;

import org.junit.Test;

import stubs.AppHost;

/**
 * A search from the group tree lists the server's matching tickets with their count in the
 * title; the suggestions list the tickets stored on the device, and a suggestion opens its ticket.
 */
public class SearchTest extends AppTestBase {

    @Test
    public void searchShowsResultsAndSuggestionOpensTicket() {
        ResourceTicketList tree = login( "demo", "demo" );
        // the SearchView submits the query to the searchable activity
        tree.startActivity( new Intent( Intent.ACTION_SEARCH ).setClass( tree, TicketListPreview.class ).putExtra( SearchManager.QUERY, "printer" ) );
        String title = context().getString( R.string.search_result, "1", "printer" );
        Activity results = waitFor( () -> AppHost.top() instanceof TicketListPreview && title.equals( AppHost.top().getTitle() )
                        && texts( AppHost.top() ).contains( "Printer on floor 2 does not print" ) );
        assertTrue( results instanceof TicketListPreview && title.equals( results.getTitle() ) );
        results.onBackPressed();
        waitFor( () -> AppHost.top() == tree );

        // the SearchView asks the suggestion provider of the searchable as the user types
        Uri uri = new Uri.Builder().scheme( "content" ).authority( SuggestTicketsProvider.AUTHORITY ).appendEncodedPath( SearchManager.SUGGEST_URI_PATH_QUERY )
                        .appendPath( "print" ).appendQueryParameter( "limit", "50" ).build();
        Cursor suggestions = context().getContentResolver().query( uri, null, null, null, null );
        assertEquals( 1, suggestions.getCount() );
        assertEquals( "#1001 Printer on floor 2 does not print", suggestions.getString( suggestions.getColumnIndex( SearchManager.SUGGEST_COLUMN_TEXT_1 ) ) );
        String data = suggestions.getString( suggestions.getColumnIndex( SearchManager.SUGGEST_COLUMN_INTENT_DATA ) );
        suggestions.close();

        // a tap on the suggestion sends its data to the searchable activity, which opens the ticket
        tree.startActivity( new Intent( Intent.ACTION_SEARCH, Uri.parse( data ) ).setClass( tree, TicketListPreview.class ).putExtra( SearchManager.USER_QUERY, "print" ) );
        Activity details = waitFor( () -> AppHost.top() instanceof TicketDetails );
        assertEquals( 1001, details.getIntent().getIntExtra( "DATA_SELECTED_TICKET", -1 ) );
        details.finish();
        assertEquals( tree, AppHost.top() );
    }
}
