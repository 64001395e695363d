/*
 * Checks the edit screen reached from ticket 1126's details: choosing an action, the rows each
 * action shows or hides, the checks run when the user sends, and a signature drawn and attached on
 * the way. Each test opens the ticket with openTicket, which waits until the Edit menu item is
 * enabled, then opens the edit screen with openEdit. Pickers are found through their
 * DialogFragment tags and confirmed with ok. send asserts that a failed check keeps the edit
 * screen on top with no progress shown. After a successful send, each test waits for the details
 * screen to be on top again with the new step.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.signature.HDSignature;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;
import com.inet.helpdesk.android.ticketedit.TicketEdit;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Calendar;

import stubs.AppHost;

/**
 * An action on a ticket from its details (Edit, Finish), with effort and due date, and the checks before it is
 * sent; a drawn signature sent with the action.
 */
public class TicketEditTest extends AppTestBase {

    @Test
    public void finishWithEffortClosesTheTicket() {
        TicketDetails details = openTicket();
        TicketEdit edit = openEdit( details, R.id.menu_finish );
        // The title joins the ticket number and the chosen action with " - ".
        assertEquals( "#1126 - Finish", edit.getTitle().toString() );
        // The Finish action shows the effort row.
        assertEquals( View.VISIBLE, edit.findViewById( R.id.answer_row_effort ).getVisibility() );
        select( edit, "Make appointment" ); // a due date instead of the effort
        assertEquals( View.GONE, edit.findViewById( R.id.answer_row_effort ).getVisibility() );
        assertEquals( View.VISIBLE, edit.findViewById( R.id.edit_row_due ).getVisibility() );
        // Switching back to Finish restores the effort row for the rest of the test.
        select( edit, "Finish" );

        ( (EditText)edit.findViewById( R.id.edit_description ) ).setText( "Password reset done." );
        edit.findViewById( R.id.edit_effort ).performClick();
        // Clicking the effort field opens a time picker held by the fragment tagged setEffort.
        TimePickerDialog effort = dialog( edit, "setEffort" );
        effort.updateTime( 0, 25 );
        ok( effort );
        // 0 hours and 25 minutes appear as "0:25": the hours are not padded, the minutes have two
        // digits.
        assertEquals( "0:25", ( (TextView)edit.findViewById( R.id.edit_effort ) ).getText().toString() );
        shadowOf( edit ).clickMenuItem( R.id.menu_send );

        // Sending closes the edit screen, and the details screen shows the new step's text once it
        // has reloaded.
        waitFor( () -> AppHost.top() == details && texts( details ).contains( "Password reset done." ) );
        // The new step's heading is the action name, followed by its author.
        assertTrue( texts( details ).contains( "Finish\nDemo Supporter" ) );
        // The details' state field reads "Finished" after the Finish action.
        assertEquals( "Finished", ( (TextView)details.findViewById( R.id.ticket_state ) ).getText().toString() );
    }

    @Test
    public void incompleteInputShowsItsMessageAndIsNotSent() {
        // Effort is made mandatory on the host before the ticket opens, so the edit screen starts
        // with no effort set.
        AppHost.setEffortMandatory( true );
        TicketDetails details = openTicket();
        // The details menu item carries the localized Edit title.
        assertEquals( details.getString( R.string.edit ), shadowOf( details ).getOptionsMenu().findItem( R.id.menu_edit ).getTitle().toString() );
        TicketEdit edit = openEdit( details, R.id.menu_edit );
        EditText text = edit.findViewById( R.id.edit_description );
        TextView effort = edit.findViewById( R.id.edit_effort );
        waitFor( () -> effort.getText().length() == 0 ); // a mandatory effort not set yet

        send( edit );
        // The missing effort is reported as a toast, and nothing is sent.
        assertEquals( edit.getString( R.string.effort_required_message ), ShadowToast.getTextOfLatestToast() );

        select( edit, "Comment" ); // a text of 2 characters at least
        // The text " a " has three characters, yet the text check still fails it, so blanks do not
        // count toward the minimum.
        text.setText( " a " );
        ok( dialog( edit, "setEffort" ) ); // 0:00, sends again
        send( edit );
        // The text check reports on the field itself, as its error, not as a toast.
        assertEquals( edit.getString( R.string.text_required_message ), text.getError().toString() );

        select( edit, "Make appointment" ); // a due date in the future
        text.setText( "Call on Monday." );
        send( edit );
        // Make appointment without a due date is rejected with a toast.
        assertEquals( edit.getString( R.string.duedate_required_message ), ShadowToast.getTextOfLatestToast() );
        DatePickerDialog date = dialog( edit, "setDueDate" );
        int year = Calendar.getInstance().get( Calendar.YEAR );
        // January 1 of the previous year is always in the past, whatever today's date is.
        date.updateDate( year - 1, 0, 1 );
        ok( date ); // sends again
        assertEquals( edit.getString( R.string.duedate_inthepast_message ), ShadowToast.getTextOfLatestToast() );
        // The progress area stays hidden, which shows that the rejected send never started.
        assertEquals( View.GONE, edit.findViewById( R.id.progress_container ).getVisibility() );

        edit.findViewById( R.id.edit_dueTime ).performClick();
        TimePickerDialog time = dialog( edit, "setDueTime" );
        time.updateTime( 10, 30 );
        // The due time is set to 10:30 first, so the date confirmed next completes the input.
        ok( time );
        // The date picker is fetched again by its tag, because confirming it earlier dismissed the
        // dialog.
        date = dialog( edit, "setDueDate" );
        date.updateDate( year + 1, 0, 1 );
        ok( date ); // sends again, now complete
        // The date is shown day first with zero padding and a four-digit year, for example
        // "01.01." followed by next year.
        assertEquals( "01.01." + ( year + 1 ), ( (TextView)edit.findViewById( R.id.edit_dueDate ) ).getText().toString() );
        assertEquals( "10:30", ( (TextView)edit.findViewById( R.id.edit_dueTime ) ).getText().toString() );

        waitFor( () -> AppHost.top() == details && texts( details ).contains( "Call on Monday." ) );
        assertTrue( texts( details ).contains( "Make appointment\nDemo Supporter" ) );
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of matches. Exactly one step by Demo Supporter means no earlier rejected send
        // created a step.
        assertEquals( 1, texts( details ).split( "\nDemo Supporter\n", -1 ).length - 1 ); // the one step sent
    }

    @Test
    public void signatureIsSentWithTheStep() throws Exception {
        // The screens see mounted external storage for the whole test.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
        TicketDetails details = openTicket();
        TicketEdit edit = openEdit( details, R.id.menu_edit );
        ( (EditText)edit.findViewById( R.id.edit_description ) ).setText( "Replaced the keyboard." );
        // Turning on the signature makes sending open the signature screen instead of sending at
        // once.
        edit.findViewById( R.id.edit_signature ).performClick();
        shadowOf( edit ).clickMenuItem( R.id.menu_send );

        // waitFor returns the activity on top once the condition holds, here the signature screen.
        HDSignature signature = (HDSignature)waitFor( () -> AppHost.top() instanceof HDSignature );
        Button apply = signature.findViewById( R.id.signature_apply );
        // Apply stays disabled while the pad is blank.
        assertFalse( apply.isEnabled() );
        View pad = signature.findViewById( R.id.signature );
        // The three events share one down time and are 10 ms apart, drawing a single stroke from
        // (20,20) through (60,40) to (100,20).
        long time = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent( MotionEvent.obtain( time, time, MotionEvent.ACTION_DOWN, 20, 20, 0 ) );
        pad.dispatchTouchEvent( MotionEvent.obtain( time, time + 10, MotionEvent.ACTION_MOVE, 60, 40, 0 ) );
        pad.dispatchTouchEvent( MotionEvent.obtain( time, time + 20, MotionEvent.ACTION_UP, 100, 20, 0 ) );
        assertTrue( apply.isEnabled() );

        apply.performClick();
        AutoCompleteTextView signer = signature.findViewById( R.id.signature_signer );
        // Applying without a signer name sets an error on the signer field and keeps the signature
        // screen on top.
        assertEquals( signature.getString( R.string.signer_error ), signer.getError().toString() );
        assertSame( signature, AppHost.top() );

        signer.setText( "Otto Owner" );
        apply.performClick();
        waitFor( () -> AppHost.top() == details && texts( details ).contains( "Replaced the keyboard." ) );
        assertTrue( texts( details ).contains( "Edit\nDemo Supporter" ) );
        // The signature arrives on the ticket as its one attachment.
        assertTrue( texts( details ).contains( "1 attachment" ) );
        // The signature screen's intent holds the URI of the image file, served by the app's file
        // provider.
        Uri file = signature.getIntent().getData();
        assertEquals( "com.inet.helpdesk.android.fileprovider", file.getAuthority() );
        try( InputStream jpeg = context().getContentResolver().openInputStream( file ) ) {
            // The first two bytes, read high byte first, form 0xFFD8, the start-of-image marker of
            // a JPEG.
            assertEquals( 0xFFD8, jpeg.read() << 8 | jpeg.read() );
        }
    }

    /**
     * Logs in and opens the newest ticket of "First Level" as the user does: the group, the ticket in the list, then
     * its details from the preview.
     */
    private TicketDetails openTicket() {
        TicketDetails details = openTicket( "First Level", "First Level", 1126 );
        // The Edit item is enabled only once the details have loaded enough to allow edits.
        waitFor( () -> enabled( details, R.id.menu_edit ) );
        return details;
    }

    private static boolean enabled( Activity activity, int id ) {
        // The options menu may not exist yet, and a missing menu or item counts as not enabled.
        MenuItem item = shadowOf( activity ).getOptionsMenu() == null ? null : shadowOf( activity ).getOptionsMenu().findItem( id );
        return item != null && item.isEnabled();
    }

    /**
     * Opens the edit screen with the menu item and waits for its actions.
     */
    private static TicketEdit openEdit( TicketDetails details, int menuItem ) {
        shadowOf( details ).clickMenuItem( menuItem );
        // The title holds " - " only once an action is chosen, as in "#1126 - Finish", so this
        // waits for the actions to load.
        return (TicketEdit)waitFor( () -> AppHost.top() instanceof TicketEdit && AppHost.top().getTitle().toString().contains( " - " ) );
    }

    /**
     * Selects the action in the spinner as the user does.
     */
    private static void select( TicketEdit edit, String action ) {
        Spinner actions = edit.findViewById( R.id.edit_action );
        for( int i = 0; i < actions.getCount(); i++ ) {
            // Each spinner item is a cursor row, and its actionname column is compared with the
            // wanted name.
            Cursor row = (Cursor)actions.getItemAtPosition( i );
            if( action.equals( row.getString( row.getColumnIndex( "actionname" ) ) ) ) {
                // The loop does not stop at a match, so if names repeat, the last matching row is
                // selected.
                actions.setSelection( i );
            }
        }
        // The title ending in " - " plus the action confirms that the screen applied the
        // selection.
        waitFor( () -> edit.getTitle().toString().endsWith( " - " + action ) );
    }

    /**
     * Sends with a check failing: the screen stays, not sending.
     */
    private static void send( TicketEdit edit ) {
        shadowOf( edit ).clickMenuItem( R.id.menu_send );
        // AppHost.top is called for its effect alone, before the screen is checked.
        AppHost.top();
        assertSame( edit, AppHost.top() );
        assertEquals( View.GONE, edit.findViewById( R.id.progress_container ).getVisibility() );
    }

    /**
     * The dialog the edit screen shows last for the picker of the tag.
     */
    @SuppressWarnings( "unchecked" )
    private static <T extends AlertDialog> T dialog( TicketEdit edit, String tag ) {
        AppHost.top();
        // The cast is unchecked, and the caller's target type decides between a time picker and a
        // date picker.
        return (T)( (DialogFragment)edit.getSupportFragmentManager().findFragmentByTag( tag ) ).getDialog();
    }

    private static void ok( AlertDialog dialog ) {
        // Clicking the positive button confirms the picker, and in these tests that sends again.
        dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        AppHost.top();
    }
}
