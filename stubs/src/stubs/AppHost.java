// Stand-in for the host: the part of Android the app needs that Robolectric does not do by itself.
// Robolectric binds no services, so the app's HDRPCService is created here and its binder handed to
// the application, where the app's own bindService finds it. Robolectric starts no activity that the
// app starts: the activity stack here does, as Android's activity manager would (pause and stop the
// one below, hand a result back when an activity finishes, clear the task for NEW_TASK|CLEAR_TASK).
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerActionRequestData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.HelpDesk.Session;

/**
 * Host helper for Robolectric.
 */
public class AppHost {

    static {
        // Robolectric's Spinner tells its listener of every setSelection, even of the row already selected, which
        // makes the step spinner and the step selection call each other without end; Android tells only a change
        System.setProperty( "robolectric.useRealSpinnerSelection", "true" );
    }

    private static StubServer server;

    /** Held as the system holds a bound service; the service's handler keeps it only weakly. */
    private static HDRPCService service;

    /**
     * Creates the app's HDRPCService and registers its binder, so that bindService with an Intent for HDRPCService
     * connects to it and the app's messages reach its handlers.
     *
     * @return the service
     */
    public static HDRPCService bindRPCService() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent( application, HDRPCService.class );
        service = Robolectric.buildService( HDRPCService.class, intent ).create().get();
        Shadows.shadowOf( application ).setComponentNameAndServiceForBindServiceForIntent( intent, new ComponentName( application, HDRPCService.class ),
                        service.onBind( intent ) );
        return service;
    }

    /**
     * Starts the stand-in server afresh from the seed file, stopping the one started before (see
     * {@link StubServer#start()} for the port).
     *
     * @return the server address for an account, http://127.0.0.1:port/
     * @throws IOException if it can't start
     */
    public static synchronized String startServer() throws IOException {
        AndroidHttp.install();
        if( server != null ) {
            server.stop();
        }
        server = StubServer.start();
        return server.getBaseUrl();
    }

    /**
     * @return the stand-in's ticket as the app's Ticket, to see what the app changed on the server
     */
    public static Ticket ticket( int id ) {
        return server.desk.toTicket( server.desk.tickets.get( id ) );
    }

    /**
     * @return the file names of the ticket's attachments on the stand-in
     */
    public static List<String> attachments( int id ) {
        ArrayList<String> names = new ArrayList<>();
        server.desk.tickets.get( id ).attachments.forEach( attachment -> names.add( attachment.getFileName() ) );
        return names;
    }

    /**
     * @return the names of the users whose sessions have the ticket open on the stand-in
     */
    public static List<String> viewers( int id ) {
        ArrayList<String> names = new ArrayList<>();
        server.desk.sessions.values().stream().filter( session -> session.viewing.contains( id ) ).forEach( session -> names.add( session.user.userName ) );
        return names;
    }

    /**
     * Opens the ticket on the stand-in for another user, as that user's client does.
     */
    public static void view( String user, int id ) {
        Session session = new Session( server.desk.user( user ) );
        session.viewing.add( id );
        server.desk.sessions.put( session.id, session );
    }

    /**
     * The answers the stand-in sent as e-mail for a ticket, as the app sent them.
     *
     * @param ticketId the ticket's id
     * @return the answers, oldest first
     */
    public static List<TicketAnswerActionRequestData> mails( int ticketId ) {
        return server.desk.tickets.get( ticketId ).mails;
    }

    /**
     * Sets whether the stand-in asks for an effort with each answer and edit (effortMandatory of the seed file).
     *
     * @param mandatory true if an effort is mandatory
     */
    public static void setEffortMandatory( boolean mandatory ) {
        server.desk.seed.effortMandatory = mandatory;
    }

    private static final Deque<ActivityController<? extends Activity>> STACK = new ArrayDeque<>();

    /** How each activity of the stack was started, for the result it hands back. */
    private static final Deque<IntentForResult> STARTS = new ArrayDeque<>();

    /**
     * Starts an activity as the launcher does, on top of the activities already started.
     *
     * @param intent the intent, e.g. for the launcher activity
     * @return the activity on top then
     */
    public static Activity start( Intent intent ) {
        open( new IntentForResult( intent, -1 ) );
        return top();
    }

    @SuppressWarnings( "unchecked" )
    private static void open( IntentForResult start ) {
        Intent intent = start.intent;
        if( intent.getComponent() == null ) {
            intent.setComponent( intent.resolveActivity( RuntimeEnvironment.getApplication().getPackageManager() ) );
        }
        if( intent.getComponent() == null ) {
            // an activity of the system (chooser, camera): it covers the app until its result is handed back
            outside = start;
            STACK.peek().pause().stop();
            return;
        }
        boolean clearTask = ( intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK ) != 0;
        for( ActivityController<? extends Activity> controller : STACK.toArray( new ActivityController[0] ) ) {
            if( clearTask || controller.get().isFinishing() ) {
                close( controller );
            } else if( controller == STACK.peek() ) {
                controller.pause().stop();
            }
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>)Class.forName( intent.getComponent().getClassName() );
            STACK.push( Robolectric.buildActivity( type, intent ).setup() );
            STARTS.push( start );
        } catch( ClassNotFoundException e ) {
            throw new IllegalStateException( e );
        }
    }

    private static IntentForResult close( ActivityController<? extends Activity> controller ) {
        IntentForResult start = null;
        Iterator<IntentForResult> starts = STARTS.iterator();
        for( ActivityController<? extends Activity> each : STACK ) {
            start = starts.next();
            if( each == controller ) {
                starts.remove();
                break;
            }
        }
        STACK.remove( controller );
        controller.pause().stop().destroy();
        return start;
    }

    /** What the app started that the system would answer, until {@link #result(int, Intent)}. */
    private static IntentForResult outside;

    /**
     * Hands the result of the system's activity the app started (e.g. the file picked in the chooser) to the activity
     * that started it, which then resumes, as Android does.
     *
     * @param resultCode the result code
     * @param data the result, e.g. with the Uri of the picked file
     * @return the activity on top then
     */
    public static Activity result( int resultCode, Intent data ) {
        top();
        Shadows.shadowOf( STACK.peek().get() ).receiveResult( outside.intent, resultCode, data );
        outside = null;
        STACK.peek().start().resume();
        return top();
    }

    /**
     * Runs the app's work until the condition holds (at most 20 seconds): the main looper's
     * messages, and time for the service's and the loaders' background threads and the server.
     * Meanwhile the host follows the app's finish and start calls, see {@link #top()}.
     *
     * @param condition the condition to wait for
     * @return the activity on top
     */
    public static Activity waitFor( BooleanSupplier condition ) {
        long end = System.currentTimeMillis() + 20000;
        while( !condition.getAsBoolean() && System.currentTimeMillis() < end ) {
            top();
            try {
                Thread.sleep( 20 );
            } catch( InterruptedException e ) {
                Thread.currentThread().interrupt();
            }
        }
        return top();
    }

    /**
     * The activity on top, after the host has followed the app's finish and start calls: a finished
     * activity is closed, its result handed to the one below, which resumes; a started one is started.
     *
     * @return the activity on top, or null
     */
    public static Activity top() {
        Shadows.shadowOf( Looper.getMainLooper() ).idle();
        while( !STACK.isEmpty() && STACK.peek().get().isFinishing() ) {
            ActivityController<? extends Activity> closed = STACK.peek();
            IntentForResult start = close( closed );
            if( !STACK.isEmpty() && start.requestCode >= 0 ) {
                Shadows.shadowOf( STACK.peek().get() ).receiveResult( start.intent, Shadows.shadowOf( closed.get() ).getResultCode(),
                                                                      Shadows.shadowOf( closed.get() ).getResultIntent() );
            }
            if( !STACK.isEmpty() ) {
                STACK.peek().start().resume();
            }
            Shadows.shadowOf( Looper.getMainLooper() ).idle();
        }
        IntentForResult next = Shadows.shadowOf( RuntimeEnvironment.getApplication() ).getNextStartedActivityForResult();
        if( next != null ) {
            open( next );
            return top();
        }
        return STACK.isEmpty() ? null : STACK.peek().get();
    }

    /**
     * Closes every started activity.
     */
    public static void reset() {
        while( !STACK.isEmpty() ) {
            close( STACK.peek() );
        }
        outside = null;
    }
}
