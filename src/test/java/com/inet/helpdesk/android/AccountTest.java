/*
 * Drives the account flows under Robolectric from the start screen's buttons. Each test waits
 * through AppHost for a button text, clicks it, fills the account screen with save and then waits
 * for the group tree to list rows. Success is judged by the tree showing "First Level". Failure is
 * judged by the server field's error and an empty account store.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.inet.helpdesk.android.authentication.HDAccountAuthenticatorActivity;
import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;

import org.junit.Test;

import java.util.ArrayList;

import stubs.AppHost;

/**
 * Add an account, edit it, the demo server: from the start screen's buttons through the
 * account screen to the group tree.
 */
public class AccountTest extends AppTestBase {

    @Test
    public void createAccountLogsIn() {
        launch();
        // waitForText returns the top activity once it shows the button's label, and click then
        // searches that activity's window for the same string.
        click( waitForText( context().getString( R.string.createAccount ) ), R.string.createAccount );
        Activity settings = waitFor( () -> AppHost.top() instanceof HDAccountAuthenticatorActivity );
        // as a keyboard types it, with a capital first letter
        save( settings, server.replace( "http://", "Http://" ), "demo", "demo" );
        // Waiting for a non-empty list, not just for the activity, means login and the first group
        // load have both finished before the texts are read.
        ResourceTicketList tree = (ResourceTicketList)waitFor( () -> AppHost.top() instanceof ResourceTicketList && list( AppHost.top() ).getCount() > 0 );
        assertTrue( texts( tree ).contains( "First Level" ) );
    }

    @Test
    public void emptyServerIsNotSaved() {
        launch();
        click( waitForText( context().getString( R.string.createAccount ) ), R.string.createAccount );
        Activity settings = waitFor( () -> AppHost.top() instanceof HDAccountAuthenticatorActivity );
        save( settings, "", "demo", "demo" );
        // The account screen is still on top, so Save did not go on without a server address.
        assertEquals( settings, AppHost.top() );
        assertEquals( context().getString( R.string.error_serverNotEntered ), ( (EditText)settings.findViewById( R.id.accountsettings_server ) ).getError() );
        // No account of the app's type exists, so nothing was stored.
        assertEquals( 0, AccountManager.get( context() ).getAccountsByType( context().getString( R.string.ACCOUNT_TYPE ) ).length );
    }

    @Test
    public void editAccountFixesThePassword() {
        // The wrong password makes the start screen show the unauthorized message, and its edit
        // button leads to the account screen.
        addAccount( "demo", "wrong" );
        launch();
        click( waitForText( context().getString( R.string.exception_unauthorized ) ), R.string.editAccount );
        Activity settings = waitFor( () -> AppHost.top() instanceof HDAccountAuthenticatorActivity );
        // The account screen is filled from the stored account: the server address and the user
        // name.
        assertEquals( server, ( (EditText)settings.findViewById( R.id.accountsettings_server ) ).getText().toString() );
        assertEquals( "demo", ( (EditText)settings.findViewById( R.id.accountsettings_user ) ).getText().toString() );
        save( settings, server, "demo", "demo" );
        ResourceTicketList tree = (ResourceTicketList)waitFor( () -> AppHost.top() instanceof ResourceTicketList && list( AppHost.top() ).getCount() > 0 );
        assertTrue( texts( tree ).contains( "First Level" ) );
    }

    @Test
    public void demonstrationLogsInToTheDemoServer() {
        launch();
        // The demonstration button logs in without passing through the account screen.
        click( waitForText( context().getString( R.string.startDemonstration ) ), R.string.startDemonstration );
        ResourceTicketList tree = (ResourceTicketList)waitFor( () -> AppHost.top() instanceof ResourceTicketList && list( AppHost.top() ).getCount() > 0 );
        assertTrue( texts( tree ).contains( "First Level" ) );
    }

    /**
     * Types into the account screen's fields and clicks Save.
     */
    private static void save( Activity settings, String address, String user, String password ) {
        ( (EditText)settings.findViewById( R.id.accountsettings_server ) ).setText( address );
        ( (EditText)settings.findViewById( R.id.accountsettings_user ) ).setText( user );
        ( (EditText)settings.findViewById( R.id.accountsettings_password ) ).setText( password );
        click( settings, R.string.save );
    }

    /**
     * Clicks the shown view with the text, as the user taps a button.
     */
    private static void click( Activity activity, int text ) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText( found, context().getString( text ), View.FIND_VIEWS_WITH_TEXT );
        // Views found but not shown are dropped so the click goes to one the user could tap; if
        // none is left, get(0) throws and the test fails.
        found.removeIf( view -> !view.isShown() );
        found.get( 0 ).performClick();
    }
}
