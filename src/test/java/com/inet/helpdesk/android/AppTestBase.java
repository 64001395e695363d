package com.inet.helpdesk.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketListPreview;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketPreview;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.AppHost;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/): each test starts a fresh
 * server from its seed data and the app's service, and closes the activities it started.
 */
@RunWith( RobolectricTestRunner.class )
public abstract class AppTestBase {

    /** The stand-in's address, as a user enters it on the account screen. */
    protected String server;

    @Before
    public void startHost() throws Exception {
        // each test starts the app as a new process would: without the database of an earlier test
        // and without the FileProvider roots, which lie in the earlier test's folders
        Field database = HDMobileDB.class.getDeclaredField( "INSTANCE" );
        database.setAccessible( true );
        database.set( null, null );
        Field roots = FileProvider.class.getDeclaredField( "sCache" );
        roots.setAccessible( true );
        ( (Map<?, ?>)roots.get( null ) ).clear();
        server = AppHost.startServer();
        AppHost.bindRPCService();
    }

    @After
    public void stopHost() {
        AppHost.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Adds an account for the stand-in as the account screen stores it.
     */
    protected void addAccount( String user, String password ) {
        Bundle userdata = new Bundle();
        userdata.putString( "DATA_SERVER", server );
        userdata.putString( "DATA_USERNAME", user );
        AccountManager.get( context() ).addAccountExplicitly( new Account( user + " @ " + server, context().getString( R.string.ACCOUNT_TYPE ) ),
                                                              password, userdata );
    }

    /**
     * Starts the app from its launcher entry.
     */
    protected static Activity launch() {
        return AppHost.start( context().getPackageManager().getLaunchIntentForPackage( context().getPackageName() ) );
    }

    /**
     * Starts the app with an account of the user and waits for the group tree.
     */
    protected ResourceTicketList login( String user, String password ) {
        addAccount( user, password );
        launch();
        return (ResourceTicketList)waitFor( () -> AppHost.top() instanceof ResourceTicketList && list( AppHost.top() ).getCount() > 0 );
    }

    /**
     * Runs the app until the condition holds, see {@link AppHost#waitFor(BooleanSupplier)}.
     */
    protected static Activity waitFor( BooleanSupplier condition ) {
        return AppHost.waitFor( condition );
    }

    /**
     * Waits until the activity on top shows the text.
     */
    protected static Activity waitForText( String text ) {
        return waitFor( () -> AppHost.top() != null && texts( AppHost.top() ).contains( text ) );
    }

    /**
     * Runs the app until the condition holds, and fails if it does not in the host's time.
     */
    protected static Activity until( BooleanSupplier condition ) {
        Activity top = waitFor( condition );
        assertTrue( condition.getAsBoolean() );
        return top;
    }

    /**
     * Opens a ticket as the user does: the group of the tree, its sub group (or its "all" row, which has the group's
     * name), the ticket in that list, its preview, "open".
     */
    protected TicketDetails openTicket( String group, String subgroup, int id ) {
        ListView tree = list( login( "demo", "demo" ) );
        int parent = row( tree, group, 0 );
        clickRow( tree, parent );
        until( () -> row( tree, subgroup, parent + 1 ) > parent );
        clickRow( tree, row( tree, subgroup, parent + 1 ) );
        ListView tickets = list( until( () -> AppHost.top() instanceof TicketListPreview && row( list( AppHost.top() ), "#" + id + "\n", 0 ) >= 0 ) );
        clickRow( tickets, row( tickets, "#" + id + "\n", 0 ) );
        shadowOf( until( () -> AppHost.top() instanceof TicketPreview ) ).clickMenuItem( R.id.menu_openticket );
        return (TicketDetails)until( () -> AppHost.top() instanceof TicketDetails && texts( AppHost.top() ).contains( "#" + id + " " ) );
    }

    /**
     * The position of the first list row from the position on whose texts contain the text, or -1.
     */
    protected static int row( ListView list, String text, int from ) {
        for( int i = from; list != null && i < list.getCount(); i++ ) {
            if( allTexts( list.getAdapter().getView( i, null, list ) ).contains( text ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first list of the activity's content.
     */
    protected static ListView list( Activity activity ) {
        return (ListView)activity.findViewById( android.R.id.list );
    }

    /**
     * Clicks a list row as the user does.
     */
    protected static void clickRow( ListView list, int position ) {
        list.performItemClick( list.getAdapter().getView( position, null, list ), position, list.getItemIdAtPosition( position ) );
    }

    /**
     * The texts of all shown text views of the activity's window, one a line.
     */
    protected static String texts( Activity activity ) {
        return texts( activity.getWindow().getDecorView() );
    }

    /**
     * The texts of the shown text views in the view, one a line.
     */
    protected static String texts( View view ) {
        StringBuilder texts = new StringBuilder();
        collect( view, texts, true );
        return texts.toString();
    }

    /**
     * The texts of all text views in the view, shown or not, empty ones too, one a line; e.g. of a list row not on screen.
     */
    protected static String allTexts( View view ) {
        StringBuilder texts = new StringBuilder();
        collect( view, texts, false );
        return texts.toString();
    }

    private static void collect( View view, StringBuilder texts, boolean shown ) {
        if( shown && view.getVisibility() != View.VISIBLE ) {
            return;
        }
        if( view instanceof TextView && ( !shown || ( (TextView)view ).getText().length() > 0 ) ) {
            texts.append( ( (TextView)view ).getText() ).append( '\n' );
        }
        if( view instanceof ViewGroup ) {
            for( int i = 0; i < ( (ViewGroup)view ).getChildCount(); i++ ) {
                collect( ( (ViewGroup)view ).getChildAt( i ), texts, shown );
            }
        }
    }
}
