/*
 * Drives the start-up login through the real activities. One case logs in with the demo account
 * and expects the group tree's rows. The other starts with a bad password and waits for the
 * unauthorized message, then presses Reconnect and waits for a new error fragment to replace the
 * first one.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.android.startscreen.LoginErrorFragment;

import org.junit.Test;

/**
 * The app logs in at start with its account and opens the group tree; a wrong password shows
 * the server's refusal, and Reconnect tries again.
 */
public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensTheGroupTree() {
        ResourceTicketList tree = login( "demo", "demo" );
        assertTrue( texts( tree ).contains( "First Level" ) );
    }

    @Test
    public void wrongPasswordShowsUnauthorizedAndReconnectRetries() {
        addAccount( "demo", "wrong" );
        launch();
        String unauthorized = context().getString( R.string.exception_unauthorized );
        Activity start = waitForText( unauthorized );
        assertTrue( start instanceof HDMobile );
        Fragment error = errorScreen( start );
        assertTrue( error instanceof LoginErrorFragment );

        ( (HDMobile)start ).onReconnectClicked( null );
        // Comparing against the first fragment instance shows that Reconnect rebuilt the error
        // screen, because the instanceof check alone already holds before the retry.
        waitFor( () -> errorScreen( start ) instanceof LoginErrorFragment && errorScreen( start ) != error );
        assertTrue( texts( start ).contains( unauthorized ) );
    }

    private static Fragment errorScreen( Activity start ) {
        return ( (HDMobile)start ).getSupportFragmentManager().findFragmentById( R.id.startscreen_fragment_container );
    }
}
