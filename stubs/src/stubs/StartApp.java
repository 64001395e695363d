// The README's start: runs the app under Robolectric, its host here, against the stand-in server, as a
// user does on first start: the start screen with no account, the app's own account screen for the
// stand-in, the login and the group tree. It prints what each screen shows.
package stubs;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.authentication.HDAccountAuthenticatorActivity;
import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Start of the app: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith( RobolectricTestRunner.class )
public class StartApp {

    @Test
    public void start() throws Exception {
        String server = AppHost.startServer();
        System.out.println( "Stand-in server: " + server );
        AppHost.bindRPCService();
        Application app = RuntimeEnvironment.getApplication();
        Activity start = AppHost.start( app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() ) );
        show( start );

        tap( start, R.string.createAccount );
        Activity account = AppHost.waitFor( () -> AppHost.top() instanceof HDAccountAuthenticatorActivity );
        ( (TextView)account.findViewById( R.id.accountsettings_server ) ).setText( server );
        ( (TextView)account.findViewById( R.id.accountsettings_user ) ).setText( "demo" );
        ( (TextView)account.findViewById( R.id.accountsettings_password ) ).setText( "demo" );
        show( account );

        tap( account, R.string.save );
        show( AppHost.top() );
        show( AppHost.waitFor( () -> AppHost.top() instanceof ResourceTicketList && list( AppHost.top() ).getCount() > 0 ) );
        AppHost.reset();
    }

    /**
     * Taps the shown view with the text, as the user does, and prints it.
     */
    private static void tap( Activity activity, int text ) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText( found, activity.getString( text ), View.FIND_VIEWS_WITH_TEXT );
        found.removeIf( view -> !view.isShown() );
        System.out.println( "> tap \"" + activity.getString( text ) + "\"" );
        found.get( 0 ).performClick();
    }

    /**
     * Prints the screen: the activity and its title, the shown texts as the screen shows them (a password hidden), and
     * the rows of its list.
     */
    private static void show( Activity activity ) {
        System.out.println( "== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() );
        StringBuilder texts = new StringBuilder();
        collect( activity.getWindow().getDecorView(), texts, "\n  " );
        System.out.println( texts.toString().substring( 1 ) );
        ListView list = list( activity );
        for( int i = 0; list != null && i < list.getCount(); i++ ) {
            StringBuilder row = new StringBuilder();
            collect( list.getAdapter().getView( i, null, list ), row, " | " );
            System.out.println( "  row " + i + ":" + row.substring( 2 ) );
        }
    }

    private static void collect( View view, StringBuilder texts, String separator ) {
        if( view.getVisibility() != View.VISIBLE || view instanceof ListView ) {
            return;
        }
        if( view instanceof TextView ) {
            TextView text = (TextView)view;
            CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                            : text.getTransformationMethod().getTransformation( text.getText(), text );
            if( shown.length() > 0 ) {
                texts.append( separator ).append( shown );
            }
        }
        if( view instanceof ViewGroup ) {
            for( int i = 0; i < ( (ViewGroup)view ).getChildCount(); i++ ) {
                collect( ( (ViewGroup)view ).getChildAt( i ), texts, separator );
            }
        }
    }

    private static ListView list( Activity activity ) {
        return activity.findViewById( android.R.id.list );
    }
}
