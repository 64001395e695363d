/*
 * Shows a form for a server, user name and password and turns it into the single account of the
 * app's account type. onCreate loads the layout and fills the fields from an account passed as an
 * intent extra or, for the edit action, from the first stored account. onSaveClicked checks the
 * server entry and builds the account name and user data. removeAndAddAccount then deletes the
 * existing accounts of the type one at a time through asynchronous callbacks, and after that
 * addNewAccount registers the new account, clears stored cookies, resets the RPC locale and closes
 * the screen. Fade animations run on open, on finish and on back.
 */
package com.inet.helpdesk.android.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.ServerSettings;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.service.HDRPCService;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class HDAccountAuthenticatorActivity extends AccountAuthenticatorActivity
{
    
    /**
     * Key for account. 
     */
    public static final String DATA_ACCOUNT = "DATA_ACCOUNT";
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // setup view
        setContentView( R.layout.view_accountsettings );
        // This must run after setContentView, because it looks the fields up by id in the inflated
        // layout.
        updatePreselection();
        
        // animation
        overridePendingTransition( R.anim.enter_fade, R.anim.hold );
    }
    
    /**
     * Fills the fields with the data of the given or the existing account.
     */
    private void updatePreselection()
    {
        Intent intent = getIntent();
        // Without an intent the fields stay empty.
        if( intent == null )
        {
            return;
        }
        
        // get all fields
        EditText server = (EditText)findViewById( R.id.accountsettings_server );
        EditText username = (EditText)findViewById( R.id.accountsettings_user );
        EditText password = (EditText)findViewById( R.id.accountsettings_password );
        
        AccountManager am = AccountManager.get( this );
        Object preSelect = intent.getParcelableExtra( DATA_ACCOUNT );
        // An account in the extra wins. Only when there is none and the action is the edit action
        // does the first stored account of the type fill the form, so a plain add starts with
        // blank fields.
        if( !( preSelect instanceof Account ) && "com.inet.helpdesk.android.EDITACCOUNT".equals( intent.getAction() ) )
        {
            // use the first existing account
            Account[] accounts = am.getAccountsByType( getString( R.string.ACCOUNT_TYPE ) );
            if( accounts.length > 0 )
            {
                preSelect = accounts[0];
            }
        }
        if( preSelect instanceof Account )
        {
            Account something = (Account)preSelect;
            
            // fill all fields
            server.setText( am.getUserData( something, "DATA_SERVER" ) );
            username.setText( am.getUserData( something, "DATA_USERNAME" ) );
            password.setText( am.getPassword( something ) );
        }
    }
    
    /**
     * On save button pressed.
     * 
     * @param view not used
     */
    public void onSaveClicked( View view )
    {
        // This stays true unless the intent carries an account extra. It is passed on as the
        // edit-mode flag that makes addNewAccount relaunch the app.
        boolean removeAccount = true;
        
        // get all fields
        EditText server = (EditText)findViewById( R.id.accountsettings_server );
        EditText username = (EditText)findViewById( R.id.accountsettings_user );
        EditText password = (EditText)findViewById( R.id.accountsettings_password );
        
        // validate
        String passwordText = password.getText().toString();
        String serverText = server.getText().toString();
        String usernameText = username.getText().toString();
        String accountName = usernameText.replace( "\\", "/" ) + " @ " + serverText;
        
        // server url check
        if( serverText.trim().length() == 0 )
        {
            server.setError( getString( R.string.error_serverNotEntered ) );
            server.requestFocus();
            return;
        }
        // ServerSettings derives the URL from the raw server text. If it yields none, the same
        // "not entered" error is shown.
        ServerSettings serverSettings = new ServerSettings( serverText, accountName, passwordText, false );
        URL serverURL = serverSettings.getServerURL();
        if( serverURL == null )
        {
            server.setError( getString( R.string.error_serverNotEntered ) );
            server.requestFocus();
            return;
        }
        try
        {
            // this throws URISyntaxException, and so this is VERY important (and not obvious). If it throws, we should NOT
            // use the given URL.
            URI serverURI = serverURL.toURI();
            // A URL that parses but has no host is rejected here, with the server text in the
            // message.
            if( serverURI.getHost() == null )
            {
                server.setError( getString( R.string.error_serverURLinvalid, serverSettings.getServer() ) );
                server.requestFocus();
                return;
            }
            // getPort returns -1 when no port is given, so only values below -1 or from 65536
            // (0x10000) up fail. For example, port 70000 is rejected and reported by its number.
            if( serverURI.getPort() < -1 || serverURI.getPort() >= 0x10000 )
            {
                server.setError( getString( R.string.error_serverPortinvalid, Integer.toString( serverURI.getPort() ) ) );
                server.requestFocus();
                return;
            }
        }
        catch( URISyntaxException e )
        {
            // there is an error and so we can not continue
            server.setError( e.getMessage() );
            server.requestFocus();
            return;
        }
        
        // The account is built only after every check has passed. The raw server and user text are
        // kept as user data so updatePreselection can refill the form later.
        Account account = new Account( accountName, getString( R.string.ACCOUNT_TYPE ) );
        Bundle userdata = new Bundle();
        userdata.putString( "DATA_SERVER", serverText );
        userdata.putString( "DATA_USERNAME", usernameText );
        AccountManager accountManager = AccountManager.get( this );
        Intent intent = getIntent();
        // Only the presence of an account extra is checked, not which account it is.
        if( intent != null && intent.getParcelableExtra( DATA_ACCOUNT ) instanceof Account )
        {
            removeAccount = false;
        }
        // Every save removes all existing accounts of the type first, so at most one account of
        // the type remains after a successful save.
        removeAndAddAccount( passwordText, accountName, account, userdata, accountManager, removeAccount );
    }
    
    /**
     * remove old account and add new account
     */
    private void removeAndAddAccount( final String strPassword, final String strUsername, final Account account, final Bundle userdata,
        final AccountManager accountManager, final boolean settingsEditMode )
    {
        // Each pass removes only the first account. A successful removal re-enters this method
        // from the callback, so the loop goes on until getAccountsByType returns none and then
        // adds the new account. With two stored accounts that means two removals followed by
        // addNewAccount.
        Account[] accounts = accountManager.getAccountsByType( getString( R.string.ACCOUNT_TYPE ) );
        if( accounts.length > 0 )
        {
            // The null handler makes the callback run on the main thread, which lets it show
            // toasts and call back into the activity.
            accountManager.removeAccount( accounts[0], new AccountManagerCallback<Boolean>()
            {
                
                @Override
                public void run( AccountManagerFuture<Boolean> future )
                {
                    try
                    {
                        Boolean result = future.getResult();
                        // A false or null result stops the chain with a failure toast. The new
                        // account is then not added and the activity stays open.
                        if( result != null && result.booleanValue() )
                        {
                            removeAndAddAccount( strPassword, strUsername, account, userdata, accountManager, settingsEditMode );
                        }
                        else
                        {
                            Toast.makeText( HDAccountAuthenticatorActivity.this, R.string.editAccount_failed, Toast.LENGTH_SHORT ).show();
                        }
                    }
                    catch( Throwable t )
                    {
                        // getResult throws on cancellation or on authenticator and I/O errors.
                        // These are logged and handled like a failed removal.
                        HDLog.i( "Account creation failed.", t );
                        Toast.makeText( HDAccountAuthenticatorActivity.this, R.string.editAccount_failed, Toast.LENGTH_SHORT ).show();
                    }
                }
            }, null );
        }
        else
        {
            addNewAccount( strPassword, strUsername, account, userdata, accountManager, settingsEditMode );
        }
    }
    
    /**
     * Create a new account
     */
    private void addNewAccount( final String strPassword, final String strUsername, final Account account, final Bundle userdata,
        final AccountManager accountManager, final boolean settingsEditMode )
    {
        boolean success = false;
        // addAccountExplicitly stores the password and user data directly. It returns false when
        // the account cannot be added, for example when one with the same name and type already
        // exists.
        if( accountManager.addAccountExplicitly( account, strPassword, userdata ) )
        {
            Bundle bundle = new Bundle();
            bundle.putString( android.accounts.AccountManager.KEY_ACCOUNT_NAME, strUsername );
            bundle.putString( android.accounts.AccountManager.KEY_ACCOUNT_TYPE, getString( R.string.ACCOUNT_TYPE ) );
            // This hands the account name and type back to whoever started this authenticator
            // activity, once the activity finishes.
            setAccountAuthenticatorResult( bundle );
            
            success = true;
            
            // restart the app, so that a new login takes place
            if( settingsEditMode )
            {
                Context context = getBaseContext();
                Intent i = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
                // From API 11, FLAG_ACTIVITY_CLEAR_TASK clears the whole task so the relaunched
                // launch activity starts fresh and logs in with the new account. Older versions
                // fall back to CLEAR_TOP.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                {
                    i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                }
                else
                {
                    // FLAG_ACTIVITY_CLEAR_TASK is not available before API 11
                    i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
                }
                startActivity( i );
            }
        }
        
        if( !success )
        {
            Toast.makeText( this, R.string.editAccount_failed, Toast.LENGTH_SHORT ).show();
        }
        // clear old prefs
        getSharedPreferences( "cookieStore", MODE_MULTI_PROCESS ).edit().putString( "cookies", "" ).commit();
        // Together with the cookie reset just above, this runs whether or not the add succeeded. A
        // failed add therefore still clears the session state and closes the screen after its
        // toast.
        HDRPCService.resetLocale();
        finish();
    }
    
    @Override
    public void finish()
    {
        // The exit fade is set right after super.finish so it replaces the default closing
        // transition.
        super.finish();
        
        // animation
        overridePendingTransition( R.anim.hold, R.anim.exit_fade );
    }
    
    @Override
    public void onBackPressed()
    {
        // This repeats the exit fade after the default back handling closes the activity.
        super.onBackPressed();
        
        // animation
        overridePendingTransition( R.anim.hold, R.anim.exit_fade );
    }
    
}
