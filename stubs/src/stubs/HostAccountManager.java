// Stand-in for a part of the host: as Android's account manager does, addAccount and
// updateCredentials go to the app's authenticator service (found through its manifest entry), and the
// intent that it hands back is started from the calling activity. Robolectric's account manager keeps
// the accounts but calls no authenticator.
package stubs;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    private interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures, Bundle options,
                                                      Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        authenticate(activity, (authenticator, response) -> authenticator.addAccount(response, accountType, authTokenType, requiredFeatures,
                                                                                     options == null ? new Bundle() : options));
        return null;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options, Activity activity,
                                                             AccountManagerCallback<Bundle> callback, Handler handler) {
        authenticate(activity, (authenticator, response) -> authenticator.updateCredentials(response, account, authTokenType, options));
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void authenticate(Activity activity, Call call) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentServices(intent, 0).get(0);
        // the system, which calls the authenticator, holds this permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        try {
            Class<? extends Service> serviceClass = (Class<? extends Service>)Class.forName(info.serviceInfo.name);
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
            call.run(authenticator, new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle result) {
                    Intent next = result == null ? null : result.getParcelable(AccountManager.KEY_INTENT);
                    if (next != null && activity != null) {
                        activity.startActivity(next);
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        } catch (ReflectiveOperationException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
