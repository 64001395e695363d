/*
 * Drives the new-request screen through its requester list and its server-built form, and takes
 * one saved inquiry through edit and dispatch. Rows and form fields are found by their visible
 * text. row scans an AdapterView's rows; field finds the form row with a caption and takes the
 * view whose id lies in FormController's range; find walks a view tree depth-first. pick waits
 * until a select offers an entry before choosing it, and pickLoaded first touches the select so it
 * loads its values. send clicks Send and asserts that a check stopped it.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.android.ticketcreate.TicketCreate;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import stubs.AppHost;

/**
 * A new ticket: the requester picker (search, drill-down, more pages), the stand-in's form with
 * its selects, Send and Save, and the checks on Send. An open inquiry edited and dispatched.
 */
public class TicketCreateTest extends AppTestBase {

    @Test
    public void createTicketForPickedRequesterAndSend() {
        ResourceTicketList tree = login( "demo", "demo" );
        TicketCreate create = newRequest( tree );
        ListView users = (ListView)create.findViewById( R.id.usersearch_list );
        // the stand-in answers 10 entries a page: the 11th comes with the next one
        until( () -> row( users, "Sam Support" ) == 10 );

        // Clicking the Hamburg row drills into that location, leaving two rows, one of them Sam
        // Support.
        clickRow( users, row( users, "Hamburg" ) );
        until( () -> users.getCount() == 2 && row( users, "Sam Support" ) >= 0 );
        assertTrue( texts( create ).contains( "Hamburg" ) );
        create.onClearFilterClicked( null ); // the filter's reset button

        TextView search = create.findViewById( R.id.usersearch_filter );
        search.setText( "eva" );
        until( () -> users.getCount() == 1 && row( users, "Eva Evans" ) == 0 );
        clickRow( users, row( users, "Eva Evans" ) );
        until( () -> select( create, "Resource" ) != null );
        // Picking a user sets the requester button to the chosen name and loads the form with its
        // selects.
        assertEquals( "Eva Evans", ( (Button)create.findViewById( R.id.create_button_dummy ) ).getText().toString() );
        until( () -> texts( create ).contains( "Priority\nNormal" ) );
        // The Resource spinner object is kept so that the next wait can tell when the form has
        // been rebuilt with a new one.
        Spinner resource = select( create, "Resource" );
        pick( resource, "First Level" );
        // the resource is marked to update the form: it comes again from the stand-in
        until( () -> select( create, "Resource" ) != resource );
        until( () -> texts( create ).contains( "Resource\nFirst Level" ) );
        pickLoaded( select( create, "Classification" ), "Incident" );
        ( (TextView)field( create, "Subject" ) ).setText( "Keyboard is missing keys" );

        shadowOf( create ).clickMenuItem( R.id.menu_sendinquiry );
        until( () -> AppHost.top() == tree );
        assertEquals( create.getString( R.string.ticket_sending_successful, "First Level" ), ShadowToast.getTextOfLatestToast() );
        // The texts of a tree row are joined by newlines; after the send, First Level's row shows
        // 16 and 30.
        until( () -> texts( tree ).contains( "First Level\n16\n30" ) );
        openList( tree, "Hamburg", "Keyboard is missing keys" );

        // the next ticket browses on after the browsed users, not after the searched ones
        ListView browse = (ListView)newRequest( tree ).findViewById( R.id.usersearch_list );
        // The wait ends once Sam Support is listed and the list has no footer view; the list then
        // holds 11 rows, the browsed users rather than the single search hit.
        until( () -> row( browse, "Sam Support" ) >= 0 && browse.getFooterViewsCount() == 0 );
        assertEquals( 11, browse.getCount() );
    }

    @Test
    public void sendChecksShowTheirMessageAndSendNothingWhileSaveStores() {
        ResourceTicketList tree = login( "demo", "demo" );
        TicketCreate create = newRequest( tree );
        ListView users = (ListView)create.findViewById( R.id.usersearch_list );
        until( () -> row( users, "Max Miller" ) >= 0 );
        clickRow( users, row( users, "Max Miller" ) );
        until( () -> select( create, "Resource" ) != null );

        // Each send stops at the next unmet check in order: resource, classification, description,
        // then the deadline.
        send( create );
        assertEquals( create.getString( R.string.errorResourceMustBeSet, "Resource" ), ShadowToast.getTextOfLatestToast() );
        Spinner resource = select( create, "Resource" );
        pick( resource, "First Level" );
        until( () -> select( create, "Resource" ) != resource );
        send( create );
        assertEquals( create.getString( R.string.errorMandatory, "Classification" ), ShadowToast.getTextOfLatestToast() );
        pickLoaded( select( create, "Classification" ), "Incident" );
        send( create );
        // The description check sets its error on the field itself instead of showing a toast.
        assertEquals( create.getString( R.string.errorNoText, "Description" ), ( (TextView)field( create, "Description" ) ).getError().toString() );
        ( (TextView)field( create, "Subject" ) ).setText( "Chair is broken" );

        // the deadline is among the optional fields: their switch shows them
        View deadline = field( create, "Deadline" );
        ViewGroup form = create.findViewById( R.id.create_form_container );
        // The field's grandparent is its form row, and the switch for the optional fields is the
        // row just before it.
        int switchRow = form.indexOfChild( (View)deadline.getParent().getParent() ) - 1;
        ( (View)form.getChildAt( switchRow ).findViewById( R.id.form_button ).getParent() ).performClick();
        assertTrue( deadline.isShown() );
        deadline.performClick();
        AppHost.top();
        DatePickerDialog date = (DatePickerDialog)( (DialogFragment)create.getSupportFragmentManager().findFragmentByTag( "selectDate" ) ).getDialog();
        // DatePicker months start at 0, so this is 15 January 2020, a date in the past for the
        // deadline check.
        date.updateDate( 2020, 0, 15 );
        date.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        until( () -> text( deadline ).contains( "2020" ) );
        send( create );
        assertEquals( create.getString( R.string.errorDateInPast, "Deadline" ), ShadowToast.getTextOfLatestToast() );

        // Save skips the checks and stores the inquiry without dispatching it
        shadowOf( create ).clickMenuItem( R.id.menu_save );
        until( () -> AppHost.top() == tree );
        assertEquals( create.getString( R.string.ticket_saving_successful ), ShadowToast.getTextOfLatestToast() );
        // After switching to navigation item 2, First Level's row shows 2 and 2; the edit test
        // sees 1 and 1 there before any save.
        tree.getActionBar().setSelectedNavigationItem( 2 );
        until( () -> texts( tree ).contains( "First Level\n2\n2" ) );
    }

    @Test
    public void editOpenInquiryAndDispatchIt() {
        ResourceTicketList tree = login( "demo", "demo" );
        tree.getActionBar().setSelectedNavigationItem( 2 );
        until( () -> texts( tree ).contains( "First Level\n1\n1" ) );
        Activity inquiries = openList( tree, "Berlin", "Monitor flickers" );
        clickRow( list( inquiries ), row( list( inquiries ), "Monitor flickers" ) );
        // Whatever activity replaces the list on top is taken as the preview, and its menu then
        // opens the details.
        Activity preview = until( () -> AppHost.top() != inquiries );
        shadowOf( preview ).clickMenuItem( R.id.menu_openticket );
        Activity details = until( () -> AppHost.top() instanceof TicketDetails && texts( AppHost.top() ).contains( "#1006 Monitor flickers" ) );

        shadowOf( details ).clickMenuItem( R.id.menu_edit );
        TicketCreate edit = (TicketCreate)until( () -> AppHost.top() instanceof TicketCreate && field( AppHost.top(), "Subject" ) != null );
        // An existing inquiry opens the same TicketCreate screen, titled for editing and prefilled
        // with its requester and subject.
        assertEquals( edit.getString( R.string.editInquiry ), edit.getTitle().toString() );
        assertEquals( "Max Miller", ( (Button)edit.findViewById( R.id.create_button_dummy ) ).getText().toString() );
        assertEquals( "Monitor flickers", ( (TextView)field( edit, "Subject" ) ).getText().toString() );
        until( () -> texts( edit ).contains( "Resource\nFirst Level" ) );
        Spinner resource = select( edit, "Resource" );
        pick( resource, "Second Level" );
        until( () -> select( edit, "Resource" ) != resource );
        pickLoaded( select( edit, "Classification" ), "Incident" );
        shadowOf( edit ).clickMenuItem( R.id.menu_sendinquiry );
        until( () -> AppHost.top() == details );
        assertEquals( edit.getString( R.string.ticket_sending_successful, "Second Level" ), ShadowToast.getTextOfLatestToast() );

        details.onBackPressed();
        until( () -> AppHost.top() == preview );
        preview.onBackPressed();
        // After dispatch, the inquiry no longer appears in the inquiry list once that list is
        // shown again.
        until( () -> AppHost.top() == inquiries && row( list( inquiries ), "Monitor flickers" ) < 0 );
    }

    /**
     * Opens First Level and its group in the tree: the list of the group's tickets, once it shows the ticket.
     */
    private static Activity openList( ResourceTicketList tree, String group, String ticket ) {
        clickRow( list( tree ), row( list( tree ), "First Level" ) );
        until( () -> row( list( tree ), group ) >= 0 );
        clickRow( list( tree ), row( list( tree ), group ) );
        // Waiting for the ticket's row in the top activity's list ensures that the group's list
        // has loaded, not just opened.
        return until( () -> AppHost.top() != tree && row( list( AppHost.top() ), ticket ) >= 0 );
    }

    private TicketCreate newRequest( ResourceTicketList tree ) {
        shadowOf( tree ).clickMenuItem( R.id.menu_newrequest );
        return (TicketCreate)until( () -> AppHost.top() instanceof TicketCreate );
    }

    /**
     * Sends as the user does, and a check stops it: no progress shown, the form stays.
     */
    private static void send( TicketCreate create ) {
        // Resetting toasts first makes getTextOfLatestToast report only this send's message.
        ShadowToast.reset();
        shadowOf( create ).clickMenuItem( R.id.menu_sendinquiry );
        AppHost.top();
        // A send that passed its checks would leave the screen or show the progress container, so
        // both conditions together prove it stopped.
        assertTrue( AppHost.top() == create && create.findViewById( R.id.progress_container ).getVisibility() != View.VISIBLE );
    }

    /**
     * The field of the form row with the caption as label or hint: FormController gives it an id from 10000000 on.
     */
    private static View field( Activity create, String caption ) {
        ViewGroup form = create.findViewById( R.id.create_form_container );
        for( int i = 0; i < form.getChildCount(); i++ ) {
            View row = form.getChildAt( i );
            // A row matches when any TextView in it shows the caption as its text or as its hint.
            if( find( row, v -> v instanceof TextView && ( caption.equals( text( v ) ) || caption.equals( String.valueOf( ( (TextView)v ).getHint() ) ) ) ) != null ) {
                // The id range 10000000 to 10000999 selects the row's input view rather than its
                // label; the first match in depth-first order is returned.
                return find( row, v -> v.getId() >= 10000000 && v.getId() < 10001000 );
            }
        }
        // Returns null when no row has the caption, which lets callers wait for a form that is
        // still loading.
        return null;
    }

    private static Spinner select( Activity create, String caption ) {
        return (Spinner)field( create, caption );
    }

    /**
     * Touches the select, which loads its values, and picks one.
     */
    private static void pickLoaded( Spinner select, String name ) {
        select.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_UP, 0, 0, 0 ) );
        pick( select, name );
    }

    /**
     * Picks the entry of the select's drop-down once it is offered.
     */
    private static void pick( Spinner select, String name ) {
        until( () -> row( select, name ) >= 0 );
        // The position is looked up again after the wait, because the entries may have changed
        // while loading.
        select.setSelection( row( select, name ) );
    }

    /** The position of the row that shows the text, or -1. */
    private static int row( AdapterView<?> list, String text ) {
        // A null list counts as having no row, so callers may pass a select that is not yet on the
        // form.
        for( int i = 0; list != null && i < list.getCount(); i++ ) {
            // Each row view is built fresh by the adapter with the list as parent, then searched
            // for a TextView with exactly the text.
            if( find( list.getAdapter().getView( i, null, list ), v -> v instanceof TextView && text.equals( text( v ) ) ) != null ) {
                return i;
            }
        }
        return -1;
    }

    private static String text( View view ) {
        return ( (TextView)view ).getText().toString();
    }

    private static View find( View view, Predicate<View> test ) {
        // Depth-first: the view itself is tested first, then each child in order, stopping at the
        // first match.
        View found = test.test( view ) ? view : null;
        for( int i = 0; found == null && view instanceof ViewGroup && i < ( (ViewGroup)view ).getChildCount(); i++ ) {
            found = find( ( (ViewGroup)view ).getChildAt( i ), test );
        }
        return found;
    }
}
