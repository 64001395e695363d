// Stand-in for a part of the host: as Android's account manager does, addAccount and
// updateCredentials go to the app's authenticator service (found through its manifest entry), and the
// intent that it hands back is started from the calling activity; and every context sees the same
// accounts. Robolectric's account manager calls no authenticator and keeps the accounts per context.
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @RealObject
    private AccountManager realManager;

    private interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures, Bundle options,
                                                      Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        authenticate(activity, (authenticator, response) -> authenticator.addAccount(response, accountType, authTokenType, requiredFeatures,
                                                                                     options == null ? new Bundle() : options));
        // Unlike Android, whose addAccount returns a future that gives the result bundle and runs
        // the callback on the handler, this stub ignores callback and handler and returns null. An
        // intent that the authenticator hands back is started only when an activity is given.
        return null;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options, Activity activity,
                                                             AccountManagerCallback<Bundle> callback, Handler handler) {
        authenticate(activity, (authenticator, response) -> authenticator.updateCredentials(response, account, authTokenType, options));
        return null;
    }

    /** The account manager of the application, which holds the accounts for all contexts, or null for that one itself. */
    private AccountManager shared() {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        return manager == realManager ? null : manager;
    }

    @Implementation
    protected Account[] getAccountsByType(String type) {
        return shared() == null ? super.getAccountsByType(type) : shared().getAccountsByType(type);
    }

    @Implementation
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        return shared() == null ? super.addAccountExplicitly(account, password, userdata) : shared().addAccountExplicitly(account, password, userdata);
    }

    @Implementation
    protected AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        return shared() == null ? super.removeAccount(account, callback, handler) : shared().removeAccount(account, callback, handler);
    }

    @Implementation
    protected String getUserData(Account account, String key) {
        return shared() == null ? super.getUserData(account, key) : shared().getUserData(account, key);
    }

    @Implementation
    protected String getPassword(Account account) {
        return shared() == null ? super.getPassword(account) : shared().getPassword(account);
    }

    @SuppressWarnings("unchecked")
    private static void authenticate(Activity activity, Call call) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // The first service found for the authenticator action is taken, whatever account type it
        // serves. Android picks the authenticator whose declared type matches the requested one.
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
