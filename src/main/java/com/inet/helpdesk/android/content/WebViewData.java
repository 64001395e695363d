/*
 * Supplies the user name, password and display scale for a web view. The constructor looks up
 * accounts of the app's account type through AccountManager and builds server settings from the
 * first one, taking server URL and user name from its user data and the password from the account.
 * Without any account it falls back to the demo server settings.
 */
package com.inet.helpdesk.android.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.DisplayMetrics;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.DemoServerSettings;
import com.inet.helpdesk.android.data.ServerSettings;

public class WebViewData {

	private Context context;
	private ServerSettings serverSettings = null;

	public WebViewData(Context context) {
		this.context = context;
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.ACCOUNT_TYPE));
		if (accounts.length > 0) {
			String url = accountManager.getUserData(accounts[0], "DATA_SERVER");
			String username = accountManager.getUserData(accounts[0], "DATA_USERNAME");
			String password = accountManager.getPassword(accounts[0]);
			// Account-based settings are created with auto-connect on.
			serverSettings = new ServerSettings(url, username, password, true);
		} else {
			serverSettings = new DemoServerSettings();
		}
	}

	public int getInitialScale(double multiplicator) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example: multiplicator 100 and scaledDensity 2.0 give 200; the cast truncates any
		// fraction.
		int initialScale = (int) (multiplicator * dm.scaledDensity);
		return initialScale;
	}

	public String getUsername() {
		if (this.serverSettings == null)
			return null;
		return this.serverSettings.getUser();
	}

	public String getPassword() {
		if (this.serverSettings == null)
			return null;
		return this.serverSettings.getPassword();
	}

}
