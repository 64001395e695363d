/*
 * Sends RPC messages straight to HDRPCService's Messenger, as the activities do, and checks both
 * the reply and the rows the service writes to the local SQLite tables. send is the shared path:
 * it gets the service from AppHost, stamps each request with a server version and the group tree
 * mode, and collects replies on the main looper into the replies list. count reads one integer
 * from a query against the app database, so each test can check table contents after its request.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.manager.SearchManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;

/**
 * The service's requests as the activities send them: each goes through HDRPCService and its handler
 * to the stand-in, and the reply and the tables show the answer.
 */
public class ServiceTest extends AppTestBase {

    /**
     * Filled on the main looper by the reply handler in send, in arrival order; send removes only
     * the oldest entry, so later replies stay here for checks such as the search test's anyMatch.
     */
    private final List<Message> replies = new ArrayList<>();

    private Message send( MessageBuilder request, int serverVersion ) throws Exception {
        HDRPCService service = AppHost.bindRPCService();
        Message msg = request.create();
        // Every request carries the server version chosen by the test, 1 for the fresh-install
        // form and 2 otherwise, and the group tree mode that the group tree test later filters its
        // rows by.
        msg.getData().putInt( MessageParameter.SERVER_VERSION.name(), serverVersion );
        msg.getData().putString( MessageParameter.GROUPTREEMODE.name(), "onlyMyResources" );
        msg.replyTo = new Messenger( new Handler( Looper.getMainLooper() ) {
            @Override
            public void handleMessage( Message reply ) {
                // The reply is copied because the Looper recycles a Message once handleMessage
                // returns; copyFrom keeps its what and its data bundle.
                Message copy = new Message();
                copy.copyFrom( reply );
                replies.add( copy );
            }
        } );
        // Calling onBind directly yields the service's IBinder without a real bind, and wrapping
        // it in a Messenger delivers msg the same way a bound client would.
        new Messenger( service.onBind( new Intent( context(), HDRPCService.class ) ) ).send( msg );
        waitFor( () -> !replies.isEmpty() );
        return replies.remove( 0 );
    }

    private static int count( String sql ) {
        SQLiteDatabase db = HDMobileDB.getInstance( context() ).getWritableInstance();
        try( Cursor cursor = db.rawQuery( sql, null ) ) {
            // A count(*) query always returns exactly one row, so moving to the first row and
            // reading column 0 gives the count.
            cursor.moveToFirst();
            return cursor.getInt( 0 );
        }
    }

    @Test
    public void initFillsTheStaticTables() throws Exception {
        addAccount( "demo", "demo" );
        // a fresh install knows no server version: the first init goes out in the version-1 form
        Message reply = send( new MessageBuilder( MessageType.RPC_INITREQUEST ), 1 );
        assertEquals( MessageType.SUCCESS.ordinal(), reply.what );
        // The reply carries the server's own version, 2, although the request was sent in the
        // version-1 form.
        assertEquals( Integer.valueOf( 2 ), MessageBuilder.getParameter( reply, MessageParameter.SERVER_VERSION, Integer.class ) );
        assertEquals( "Demo Supporter", MessageBuilder.getParameter( reply, MessageParameter.USER_DISPLAYNAME, String.class ) );
        assertEquals( "en", MessageBuilder.getParameter( reply, MessageParameter.USER_LOCALE, String.class ) );
        assertEquals( 4, count( "select count(*) from tblpriority" ) );
        assertEquals( 6, count( "select count(*) from tblstate" ) );
        assertEquals( 1, count( "select count(*) from tbluserpermissionsinfo where dispatcher='true' and resourcemember='true'" ) );
        assertTrue( count( "select count(*) from tblfieldinformation where field='TICKETDATA_SUBJECT'" ) == 1 );
    }

    @Test
    public void groupTreeFillsTheModesRows() throws Exception {
        addAccount( "demo", "demo" );
        MessageBuilder request = new MessageBuilder( MessageType.RPC_GROUPTREEREQUEST );
        request.addParameter( MessageParameter.GROUPTYPE_PRIMARY, 1 );
        request.addParameter( MessageParameter.GROUPTYPE_SECONDARY, 5 );
        request.addParameter( MessageParameter.HANDY_MODE, Boolean.FALSE );
        // The group key comes from the same preferences the app reads, so the request matches what
        // the tree screen would send.
        request.addParameter( MessageParameter.GROUPKEY, GroupKey.fromPreferences( new PreferencesManager( context(), true ) ) );
        Message reply = send( request, 2 );
        assertEquals( MessageType.SUCCESS.ordinal(), reply.what );
        assertEquals( 1, count( "select count(*) from tblgrouptree where grouptreemode='onlyMyResources' and displayname='First Level' and level=0" ) );
        // Network lies under Second Level, the locations of the tickets under their resource
        assertEquals( 1, count( "select count(*) from tblgrouptree t join tblgrouptree p on t.parentgroupkey=p.groupkey"
                        + " where t.displayname='Network' and p.displayname='Second Level' and p.level=0" ) );
        // The check is '> 0' rather than an exact number, because a Berlin row can appear under
        // each resource whose tickets lie there.
        assertTrue( count( "select count(*) from tblgrouptree where level=1 and displayname='Berlin'" ) > 0 );
    }

    @Test
    public void searchWithoutFlexibleGroupTreeKeepsTheServersSearchId() throws Exception {
        addAccount( "demo", "demo" );
        MessageBuilder request = new MessageBuilder( MessageType.RPC_TICKETLISTREQUEST );
        request.addParameter( MessageParameter.GROUPKEY, GroupKey.fromPreferences( new PreferencesManager( context(), true ) ) );
        request.addParameter( MessageParameter.SEARCH_QUERY, "printer" );
        // the version-1 list first reports the cleared cache, then the search, then its success
        send( request, 1 );
        waitFor( () -> replies.stream().anyMatch( reply -> reply.what == MessageType.SUCCESS.ordinal() ) );
        // A positive id shows that the search id from the server was stored and kept once the list
        // arrived.
        assertTrue( new SearchManager( context() ).getSearchID() > 0 );
    }

    @Test
    public void serverRefusalIsMarkedAsValidationError() throws Exception {
        addAccount( "demo", "demo" );
        MessageBuilder request = new MessageBuilder( MessageType.RPC_ESCALATE_TICKET );
        request.addParameter( MessageParameter.TICKET_ID, 1001 );
        request.addParameter( MessageParameter.RESOURCE_ID, 999 );
        // The escalation to resource 999 is refused: the reply is an ERROR marked as a validation
        // error, and its message names the id.
        Message reply = send( request, 2 );
        assertEquals( MessageType.ERROR.ordinal(), reply.what );
        assertEquals( Boolean.TRUE, MessageBuilder.getParameter( reply, MessageParameter.VALIDATION_ERROR, Boolean.class ) );
        assertTrue( MessageBuilder.getParameter( reply, MessageParameter.ERROR_MESSAGE, String.class ).contains( "999" ) );
    }
}
