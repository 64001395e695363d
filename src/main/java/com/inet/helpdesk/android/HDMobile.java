/*
 * Start screen activity that decides whether to show an account-creation screen, a login progress
 * screen or an error screen, and that drives the login against the help desk service. On creation
 * it moves server settings stored in preferences into a system account and then blanks them.
 * onResume calls startLogin unless an error is pending. startLogin swaps fragments, may ask for
 * storage permissions first, clears caches when the connection key changes and sends an init
 * request. A successful answer in handleAnswerMessage stores server data and opens the ticket
 * list, while handleError shows the error fragment; the state and errorMessage fields keep these
 * paths from replacing the same fragment twice.
 */
package com.inet.helpdesk.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.data.DemoServerSettings;
import com.inet.helpdesk.android.data.ServerSettings;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.manager.SearchManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.startscreen.CreateAccountFragment;
import com.inet.helpdesk.android.startscreen.LoginErrorFragment;
import com.inet.helpdesk.android.startscreen.LoginProgressFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HDMobile
    extends HDServiceActivity
{

    /**
     * Screen the activity last put in place, used to suppress repeated fragment swaps.
     */
    private enum STATE
    {
        NOACCOUNT, LOGGINGIN, ERROR
    }

    /**
     * Ties onRequestPermissionsResult to the storage permission request made in startLogin.
     */
    private final static int REQUESTCODE_PERMISSIONS = 1111;

    private transient AccountManager accountManager;

    /**
     * Null until a screen is chosen; reset by handleAnswerMessage and onEditAccountClicked so a
     * later startLogin or handleError is not suppressed.
     */
    private STATE state = null;

    /**
     * Error currently shown; while non-null, onResume shows it again instead of starting a login.
     * startLogin and onEditAccountClicked reset it.
     */
    private String errorMessage = null;

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.android.general.HDServiceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.view_startscreen );
        // Must be set before checkServerSettingsMigration, which writes the account through it.
        accountManager = AccountManager.get( this );
        checkServerSettingsMigration();
        // disable the loading animation
        setProgressBarIndeterminateVisibility( false );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // The login continues whatever the user granted; checkPermissions is false so the request
        // is not repeated, and fromUser is false so with no account the create-account screen
        // appears.
        if( requestCode == REQUESTCODE_PERMISSIONS )
        {
            startLogin( false, false );
        }
        else
        {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }

    /**
     * Copies credentials from preferences into an account of the app's account type, then
     * overwrites the preferences with empty settings so the copy happens only once. Nothing
     * happens unless a server is stored.
     */
    private void checkServerSettingsMigration()
    {
        PreferencesManager preferencesManager = new PreferencesManager( this, true );
        ServerSettings serverSettings = preferencesManager.readServerSettings();
        if( serverSettings != null && serverSettings.getServer() != null )
        {
            String user = serverSettings.getUser();
            // A missing user becomes an empty string so the account name can still be built.
            if( user == null )
            {
                user = "";
            }
            String server = serverSettings.getServer();
            if( server == null )
            {
                server = "";
            }
            // Backslashes in the user become slashes; user "dom\bob" and server "srv" give the
            // name "dom/bob @ srv".
            String accountName = user.replace( "\\", "/" ) + " @ " + server;
            Account account = new Account( accountName, getString( R.string.ACCOUNT_TYPE ) );
            Bundle userdata = new Bundle();
            // startLogin reads these keys back with getUserData, so the names must stay in step.
            userdata.putString( "DATA_SERVER", server );
            userdata.putString( "DATA_USERNAME", user );
            accountManager.addAccountExplicitly( account, serverSettings.getPassword(), userdata );
            // remove settings
            preferencesManager.saveServerSettings( new ServerSettings( null, null, null, false ) );
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.inet.helpdesk.android.general.HDServiceActivity#handleAnswerMessage(android.os.Message,
     * com.inet.helpdesk.android.service.MessageType)
     */
    @Override
    public void handleAnswerMessage( Message msg, MessageType messageType )
    {
        // Any answer ends the logging-in state, so a later startLogin may run again.
        state = null;

        // msg.what holds the ordinal of the result type; messageType is the request being
        // answered.
        MessageType type = MessageType.values()[msg.what];

        // Only a successful init request completes the login; every other answer just resets
        // state.
        if( MessageType.SUCCESS == type && MessageType.RPC_INITREQUEST == messageType )
        {
            Integer serverVersion = MessageBuilder.getParameter( msg, MessageParameter.SERVER_VERSION, Integer.class );
            if( serverVersion != null )
            {
                getPreferencesManager().put( PreferencesManager.KEY.SERVER_VERSION, serverVersion.toString() );
            }
            String userlocale = MessageBuilder.getParameter( msg, MessageParameter.USER_LOCALE, String.class );
            if( userlocale != null )
            {
                HDRPCService.setDefaultLocale( new Locale( userlocale ) );
            }

            String serverURI = MessageBuilder.getParameter( msg, MessageParameter.SERVER_URI, String.class );
            // Stored even when the answer carries no URI.
            getPreferencesManager().put( PreferencesManager.KEY.SERVER_URI, serverURI );

            String displayname = MessageBuilder.getParameter( msg, MessageParameter.USER_DISPLAYNAME, String.class );
            if( displayname != null )
            {
                getPreferencesManager().put( PreferencesManager.KEY.CURRENT_USER_DISPLAYNAME, displayname );
            }
            else
            {
                // Without a display name an older stored one is removed, so a previous user's name
                // is not kept.
                getPreferencesManager().remove( PreferencesManager.KEY.CURRENT_USER_DISPLAYNAME );
            }

            Intent intent = new Intent( this, ResourceTicketList.class );
            // An existing ticket list instance is brought to the top with the activities above it
            // closed.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( intent );

            Account[] accounts = accountManager.getAccountsByType( getString( R.string.ACCOUNT_TYPE ) );
            // With an account this activity finishes; in the demo login without an account it
            // stays below the ticket list.
            if( accounts.length > 0 )
            {
                finish();
            }

        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.inet.helpdesk.android.general.HDServiceActivity#handleError(java.lang.String,
     * com.inet.helpdesk.android.service.MessageType, int, boolean)
     */
    @Override
    public void handleError( String msg, MessageType type, int jobId, boolean showDialog )
    {
        // A message mentioning "mobile_init" is replaced by the localized
        // error_no_plugin_on_server_side text.
        if( msg.contains( "mobile_init" ) )
        {
            msg = getString( R.string.error_no_plugin_on_server_side );
        }
        // The error fragment is replaced only when the message differs from the one shown
        // (null-aware comparison) or another screen is shown; the same error again while in ERROR
        // does nothing.
        if( ( errorMessage == null ? msg != null : !errorMessage.equals( msg ) ) || state != STATE.ERROR )
        {
            errorMessage = msg;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            LoginErrorFragment newFragment = new LoginErrorFragment();
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putString( "DATA_MESSAGE", msg );
            newFragment.setArguments( fragmentBundle );

            fragmentTransaction.replace( R.id.startscreen_fragment_container, newFragment );
            // Allows the swap even after the activity saved its state, as can happen in service
            // callbacks; such a change may be lost on restore.
            fragmentTransaction.commitAllowingStateLoss();

            state = STATE.ERROR;

        }
    }

    public void onCreateAccountClicked( View view )
    {
        // Starts the system add-account flow for the app's account type, with this activity
        // launching the authenticator's screen.
        accountManager.addAccount( getString( R.string.ACCOUNT_TYPE ), null, null, null, this, null, null );
    }

    public void onEditAccountClicked( View view )
    {
        // Cleared so the next error or login after editing is not suppressed.
        state = null;
        errorMessage = null;
        Account[] accounts = accountManager.getAccountsByType( getString( R.string.ACCOUNT_TYPE ) );
        if( accounts != null && accounts.length > 0 )
        {
            // Only the first account of the type is edited.
            accountManager.updateCredentials( accounts[0], getString( R.string.ACCOUNT_TYPE ), null, this, null,
                                              null );
        }
        else
        {
            onCreateAccountClicked( view );
        }
    }

    public void onReconnectClicked( View view )
    {
        // fromUser true skips the create-account screen, so with no account the login goes to the
        // demo server.
        startLogin( true, false );
    }

    public void onStartDemonstrationClicked( View view )
    {
        // With no account startLogin(true, ...) logs into the demo server settings.
        startLogin( true, false );
    }

    @Override
    protected String getHelpTopic()
    {
        return "index";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A pending error is shown again rather than retrying the login on each resume.
        if( errorMessage == null )
        {
            startLogin( false, true );
        }
        else
        {
            handleError( errorMessage, null, -1, false );
        }
    }

    /**
     * fromUser means the user asked for a login, so a missing account falls back to the demo
     * server; checkPermissions asks for storage permissions before logging in. While state is
     * LOGGINGIN the call does nothing.
     */
    public void startLogin( boolean fromUser, boolean checkPermissions )
    {
        errorMessage = null;
        Account[] accounts = accountManager.getAccountsByType( getString( R.string.ACCOUNT_TYPE ) );
        // Without an account and without a user request, the create-account screen appears instead
        // of a login.
        if( state != STATE.LOGGINGIN && !fromUser && accounts.length == 0 )
        {
            showCreateAccountScreen();
        }
        else if( state != STATE.LOGGINGIN )
        {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            String server;
            if( accounts.length == 0 )
            {
                // With no account the progress screen names the demo server.
                server = getString( R.string.demoServer );
            }
            else
            {
                server = accountManager.getUserData( accounts[0], "DATA_SERVER" );
            }
            LoginProgressFragment newFragment = new LoginProgressFragment();
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putString( "server", server );
            newFragment.setArguments( fragmentBundle );

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace( R.id.startscreen_fragment_container, newFragment );
            fragmentTransaction.commitAllowingStateLoss();

            // Storage permissions are checked only below Android 10 (Q).
            if( checkPermissions && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q )
            {
                boolean rationale = false;
                String[] requestedPermissions = {
                                                  android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                  android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                List<String> pendingPermissions = new ArrayList<String>();
                for( int i = 0; i < requestedPermissions.length; i++ )
                {
                    String perm = requestedPermissions[i];
                    // Only permissions not yet granted are requested; rationale becomes true if
                    // any one of them needs an explanation.
                    if( checkSelfPermission( perm ) != PackageManager.PERMISSION_GRANTED )
                    {
                        if( shouldShowRequestPermissionRationale( perm ) )
                        {
                            rationale = true;
                        }
                        pendingPermissions.add( perm );
                    }
                }
                if( !pendingPermissions.isEmpty() )
                {
                    // With a rationale a dialog explains first and its OK button sends the
                    // request; it is not cancelable, so the request is always made.
                    if( rationale )
                    {
                        final AlertDialog dlg = new AlertDialog.Builder( this ).create();
                        dlg.setTitle( R.string.requestpermissions_title );
                        dlg.setCancelable( false );
                        dlg.setMessage( getString( R.string.requestpermissions_message ) );

                        dlg.setButton( DialogInterface.BUTTON_NEUTRAL, "OK",
                                       new DialogInterface.OnClickListener()
                                       {
                                           @Override
                                           public void onClick( DialogInterface dialog, int which )
                                           {
                                               requestPermissions( pendingPermissions.toArray( new String[0] ),
                                                                   REQUESTCODE_PERMISSIONS );
                                               dialog.dismiss();
                                           }
                                       } );

                        dlg.show();
                    }
                    else
                    {
                        requestPermissions( pendingPermissions.toArray( new String[0] ), REQUESTCODE_PERMISSIONS );
                    }
                    // Returns without setting LOGGINGIN while the progress screen is already
                    // shown; onRequestPermissionsResult restarts the login without the permission
                    // check.
                    return;
                }
            }

            // Set before any message is sent so further calls while waiting for the answer are
            // ignored.
            state = STATE.LOGGINGIN;
            PreferencesManager preferencesManager = getPreferencesManager();
            String lastServer =
                preferencesManager.get( PreferencesManager.KEY.LAST_USED_SERVER, null );
            ServerSettings settings;
            if( accounts.length > 0 )
            {
                String server2 = accountManager.getUserData( accounts[0], "DATA_SERVER" );
                String username = accountManager.getUserData( accounts[0], "DATA_USERNAME" );
                String password = accountManager.getPassword( accounts[0] );
                settings = new ServerSettings( server2, username, password, true );
            }
            else
            {
                settings = new DemoServerSettings();
            }
            // The string form of the settings is the key compared with the last used one; a
            // different key marks a new connection.
            String key = settings.toString();
            // Null-aware comparison: last key "A" and new key "B" clear the caches, two equal keys
            // do not, and a null key clears only if a previous key was stored.
            boolean clearCache =
                key == null ? lastServer != null : !key.equals( lastServer );
            // Stored before the caches are cleared so the next login compares against this
            // connection.
            preferencesManager.put( PreferencesManager.KEY.LAST_USED_SERVER, key == null ? "" : key );

            // Emails are cleared at every login
            MessageBuilder message = new MessageBuilder( MessageType.RPC_CLEARCACHE );
            // The email users cache is dropped on every login, whatever the key.
            message.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.EMAILUSERS );
            sendMessage( message.create() );

            // For a new connection each cached table is cleared with its own message, the image
            // and search caches are emptied and group tree versions are reset.
            if( clearCache )
            {
                HDLog.i( "Got a new server connection (server, username or password changed). Clearing cache ..." );
                message = new MessageBuilder( MessageType.RPC_CLEARCACHE );
                message.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.USERS );
                sendMessage( message.create() );
                message = new MessageBuilder( MessageType.RPC_CLEARCACHE );
                message.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.GROUPTREE );
                sendMessage( message.create() );
                message = new MessageBuilder( MessageType.RPC_CLEARCACHE );
                message.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.TICKETGROUP );
                sendMessage( message.create() );
                message = new MessageBuilder( MessageType.RPC_CLEARCACHE );
                message.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.TICKETS );
                sendMessage( message.create() );
                message = new MessageBuilder( MessageType.RPC_CLEARCACHE );
                message.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.DRAFT );
                sendMessage( message.create() );
                final ImageManager imgManager = new ImageManager( getApplicationContext(), getPreferencesManager());
                imgManager.clearCache();
                SearchManager manager = new SearchManager( getApplicationContext() );
                manager.clearCache();
                sendMessage( new MessageBuilder( MessageType.CLEAR_GROUPTREE_VERSIONS ).create() );
                // also clear those settings
                PreferencesManager prefs = getPreferencesManager();
                // Preferences tied to the old server's URI, group tree and groups are removed,
                // then written out.
                prefs.remove( PreferencesManager.KEY.SERVER_URI );
                prefs.remove( PreferencesManager.KEY.GROUP_TREE_MODE );
                prefs.remove( PreferencesManager.KEY.OPEN_NODES );
                prefs.remove( PreferencesManager.KEY.OPEN_NODES_DISPATCHER );
                prefs.remove( PreferencesManager.KEY.GROUP_ALL );
                prefs.remove( PreferencesManager.KEY.GROUP_ALL_DISPATCHER );
                prefs.remove( PreferencesManager.KEY.GROUP_KEY );
                prefs.remove( PreferencesManager.KEY.GROUP_KEY_DISPATCHER );
                prefs.flushPrefs();

            }
            // Sent after the clear-cache messages; its success answer is handled in
            // handleAnswerMessage.
            message = new MessageBuilder( MessageType.RPC_INITREQUEST );
            sendMessage( message.create() );
        }
    }

    private void showCreateAccountScreen()
    {
        // Skips the swap when the create-account screen is already shown.
        if( state != STATE.NOACCOUNT )
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace( R.id.startscreen_fragment_container, new CreateAccountFragment() );

            fragmentTransaction.commitAllowingStateLoss();
            state = STATE.NOACCOUNT;
        }
    }

}
