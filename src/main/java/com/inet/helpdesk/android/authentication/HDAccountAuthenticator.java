package com.inet.helpdesk.android.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator of the helpdesk account type. Adding an account and updating its credentials both
 * open the {@link HDAccountAuthenticatorActivity}; the password is read from the AccountManager
 * directly, so no auth tokens are issued.
 */
public class HDAccountAuthenticator extends AbstractAccountAuthenticator
{

    private Context context;

    public HDAccountAuthenticator( Context context )
    {
        super( context );
        this.context = context;
    }

    @Override
    public Bundle editProperties( AccountAuthenticatorResponse response, String accountType )
    {
        return null;
    }

    @Override
    public Bundle addAccount( AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options )
    {
        return createSettingsIntent( response, null );
    }

    @Override
    public Bundle confirmCredentials( AccountAuthenticatorResponse response, Account account, Bundle options )
    {
        return null;
    }

    @Override
    public Bundle getAuthToken( AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options )
    {
        return null;
    }

    @Override
    public String getAuthTokenLabel( String authTokenType )
    {
        return null;
    }

    @Override
    public Bundle updateCredentials( AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options )
    {
        return createSettingsIntent( response, account );
    }

    @Override
    public Bundle hasFeatures( AccountAuthenticatorResponse response, Account account, String[] features )
    {
        Bundle result = new Bundle();
        result.putBoolean( AccountManager.KEY_BOOLEAN_RESULT, false );
        return result;
    }

    /**
     * Returns the bundle that makes the AccountManager start the account settings screen.
     * 
     * @param response the response the settings screen answers to
     * @param account the account to edit, or null for a new one
     * @return bundle with the intent under KEY_INTENT
     */
    private Bundle createSettingsIntent( AccountAuthenticatorResponse response, Account account )
    {
        Intent intent = new Intent( context, HDAccountAuthenticatorActivity.class );
        intent.putExtra( AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response );
        if( account != null )
        {
            intent.putExtra( HDAccountAuthenticatorActivity.DATA_ACCOUNT, account );
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable( AccountManager.KEY_INTENT, intent );
        return bundle;
    }

}
