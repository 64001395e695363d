/*
 * Drives the answer form of ticket 1003 through the real activities and checks the mail that
 * AppHost records. The reply case types into the To and CC fields and waits for the drop-down
 * suggestions. It then attaches a file handed back from the chooser and sends, after which the
 * details show the new step and AppHost.mails holds the receivers, sender and attachment. The
 * check case sends with no receiver, then with a mandatory effort, and confirms that nothing goes
 * out. The draft case leaves the form by back and expects the next reply to restore the text.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.data.Draft;
import com.inet.helpdesk.android.ticketanswer.TicketAnswer;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerActionRequestData;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.AppHost;

/**
 * Answering ticket 1003 from its details. The form fills from the stand-in, typing a receiver suggests
 * its users with e-mail, a copy and a file go with the answer, and the details then show the new step; the send
 * checks show their messages and send nothing; back keeps a draft that the next answer restores.
 */
public class TicketAnswerTest extends AppTestBase {

    /**
     * All three tests open this ticket under Second Level and read back the mails that AppHost
     * records for it.
     */
    private static final int TICKET = 1003;

    @Test
    public void answerWithSuggestedReceiversCopyAndFileIsSentAndShown() throws Exception {
        Activity details = openTicket( "Second Level", "Second Level", TICKET );
        TicketAnswer answer = answer( details, R.id.menu_reply );
        String form = texts( answer );
        // The whole form text is the failure message, so a failing check shows what the form held.
        assertTrue( form, form.contains( "Demo Supporter" ) && form.contains( "Max Miller <max@example.com>" ) && form.contains( "Kind regards" ) );

        MultiAutoCompleteTextView to = answer.findViewById( R.id.answer_to );
        type( to, ", ev" );
        assertEquals( "Eva Evans;", suggestions( to, "Eva Evans;" ) );
        type( to, "a@example.com" );

        shadowOf( answer ).clickMenuItem( R.id.menu_addcc );
        MultiAutoCompleteTextView cc = answer.findViewById( R.id.answer_cc );
        assertTrue( cc.isShown() );
        type( cc, "sa" );
        assertEquals( "Sam Support;", suggestions( cc, "Sam Support;" ) );
        type( cc, "m@example.com" );

        shadowOf( answer ).clickMenuItem( R.id.menu_addattachment );
        pickFile( answer, "delivery.txt" );
        assertTrue( texts( answer ).contains( "delivery.txt" ) );

        EditText text = answer.findViewById( R.id.answer_description );
        // The new text goes in front of the text already in the description, so the step shown
        // later starts with it.
        text.setText( "The laptops are ordered." + text.getText() );
        send( answer );
        waitFor( () -> AppHost.top() == details && texts( details ).contains( "The laptops are ordered." ) );
        List<String> shown = Arrays.asList( texts( details ).split( "\n" ) );
        // The details list the new step's lines after its 'E-mail sent' title: the text three
        // lines below it and the attachment count four lines below.
        int step = shown.indexOf( "E-mail sent" );
        assertTrue( shown.toString(), shown.get( step + 3 ).startsWith( "The laptops are ordered." ) );
        assertEquals( "1 attachment", shown.get( step + 4 ) );
        assertEquals( context().getString( R.string.ticket_answering_successful ), ShadowToast.getTextOfLatestToast() );
        TicketAnswerActionRequestData mail = AppHost.mails( TICKET ).get( 0 );
        assertEquals( "max@example.com;eva@example.com", mail.getReceiversTo().replace( " ", "" ) );
        assertEquals( "sam@example.com", mail.getReceiversCC() );
        assertEquals( "demo@example.com", mail.getSender() );
        assertEquals( "delivery.txt", mail.getAttachments()[0].getName() );
    }

    @Test
    public void sendChecksShowTheirMessagesAndSendNothing() {
        Activity details = openTicket( "Second Level", "Second Level", TICKET );
        // With the effort mandatory, a send without an effort shows a toast and opens the time
        // picker under the tag setEffort instead of sending.
        AppHost.setEffortMandatory( true );
        TicketAnswer answer = answer( details, R.id.menu_replyall );
        assertTrue( texts( answer ).contains( "Sam Support <sam@example.com>" ) );
        MultiAutoCompleteTextView to = answer.findViewById( R.id.answer_to );
        EditText text = answer.findViewById( R.id.answer_description );

        CharSequence receivers = to.getText();
        // An empty To field fails the first check, and its error is set on the field itself.
        to.setText( "" );
        send( answer );
        assertEquals( context().getString( R.string.receiver_required_title ), to.getError().toString() );

        to.setText( receivers );
        // With the receivers back and the description replaced by 'x', the next send stops at the
        // effort check.
        text.setText( "x" );
        send( answer );
        assertEquals( context().getString( R.string.effort_required_message ), ShadowToast.getTextOfLatestToast() );
        TimePickerDialog picker = (TimePickerDialog)( (DialogFragment)answer.getSupportFragmentManager().findFragmentByTag( "setEffort" ) ).getDialog();
        // updateTime(0, 30) enters 0 hours and 30 minutes; confirming with OK lets the send go on
        // to the text check, which puts its error on the description.
        picker.updateTime( 0, 30 );
        picker.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        AppHost.top();
        assertEquals( context().getString( R.string.text_required_message ), text.getError().toString() );

        // Every check kept the form on top, and AppHost recorded no mail for the ticket.
        assertSame( answer, AppHost.top() );
        assertTrue( AppHost.mails( TICKET ).isEmpty() );
    }

    @Test
    public void backKeepsADraftThatTheNextAnswerRestores() {
        Activity details = openTicket( "Second Level", "Second Level", TICKET );
        TicketAnswer answer = answer( details, R.id.menu_reply );
        EditText text = answer.findViewById( R.id.answer_description );
        text.setText( "Half written." + text.getText() );
        answer.onBackPressed();
        // Waiting for Draft.loadDraft to return a draft on the details makes sure it was saved
        // before the form is opened again.
        waitFor( () -> AppHost.top() == details && Draft.loadDraft( details ) != null );

        answer = answer( details, R.id.menu_reply );
        assertTrue( texts( answer ).contains( "Half written." ) );
        assertEquals( context().getString( R.string.draftRestored ), ShadowToast.getTextOfLatestToast() );
    }

    /**
     * Opens the answer form from the details' menu and waits until the stand-in has filled it.
     */
    private static TicketAnswer answer( Activity details, int menuItem ) {
        shadowOf( details ).clickMenuItem( menuItem );
        // The 'Kind regards' text marks a form already filled from the server's reply, so callers
        // see the prefilled receivers.
        return (TicketAnswer)waitFor( () -> AppHost.top() instanceof TicketAnswer && texts( AppHost.top() ).contains( "Kind regards" ) );
    }

    /**
     * Types at the end of a receiver field.
     */
    private static void type( MultiAutoCompleteTextView field, String text ) {
        field.requestFocus();
        // The cursor is moved to the end because the tokenizer looks back from the selection; the
        // drop-down then filters on the text just appended.
        field.setSelection( field.length() );
        field.append( text );
    }

    /**
     * Waits for the suggestions of the field (the rows its drop-down lists) to be the expected users.
     *
     * @return the display names of the suggestions, each followed by ';'
     */
    private static String suggestions( MultiAutoCompleteTextView field, String expected ) {
        StringBuilder names = new StringBuilder();
        waitFor( () -> {
            // The builder is cleared on each poll, so names from a partly loaded drop-down don't
            // pile up; an adapter with no rows yields an empty string.
            names.setLength( 0 );
            for( int i = 0; i < field.getAdapter().getCount(); i++ ) {
                // Each row is built by the adapter without a parent, and its text1 view holds the
                // display name.
                View suggestion = field.getAdapter().getView( i, null, null );
                names.append( ( (TextView)suggestion.findViewById( android.R.id.text1 ) ).getText() ).append( ';' );
            }
            return names.toString().equals( expected );
        } );
        return names.toString();
    }

    /**
     * The user picks a file in the chooser the app started; Android hands the picked document back as the result.
     */
    private static void pickFile( Activity activity, String name ) throws Exception {
        IntentForResult chooser = shadowOf( (Application)context() ).getNextStartedActivityForResult();
        // The attachment menu must have started a chooser for a result; any other next intent
        // fails here.
        assertEquals( Intent.ACTION_CHOOSER, chooser.intent.getAction() );
        File file = new File( context().getCacheDir(), name );
        Files.write( file.toPath(), "3 x laptop".getBytes( StandardCharsets.UTF_8 ) );
        // The file is written to the cache dir and offered through the app's FileProvider
        // authority, so the app reads it by a content URI as it would from a real picker.
        Uri document = FileProvider.getUriForFile( context(), "com.inet.helpdesk.android.fileprovider", file );
        // The result is delivered against the chooser's own intent, so the activity matches it to
        // the request it started.
        shadowOf( activity ).receiveResult( chooser.intent, Activity.RESULT_OK, new Intent().setData( document ) );
        AppHost.top();
    }

    /**
     * Sends the answer; the form fades out for half a second before the request goes.
     */
    private static void send( Activity answer ) {
        shadowOf( answer ).clickMenuItem( R.id.menu_send );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
    }
}
