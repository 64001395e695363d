/*
 * On each bind, creates a new HDAccountAuthenticator on this service and returns its binder to the
 * account framework.
 */
package com.inet.helpdesk.android.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HDAuthenticationService extends Service
{
    
    @Override
    public IBinder onBind( Intent intent )
    {
        HDAccountAuthenticator authenticator = new HDAccountAuthenticator( this );
        return authenticator.getIBinder();
    }
    
}
