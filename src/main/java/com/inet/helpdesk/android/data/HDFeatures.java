/*
 * Answers which server capabilities are available, based on one integer server version, with every
 * has* check true from version 2 upward. The version comes either from saved preferences, where it
 * defaults to "1" when unset, or from a service Message. Only an instance built from preferences
 * writes version changes back. canUseAttachments instead depends on the device's Android version
 * and storage permissions.
 */
package com.inet.helpdesk.android.data;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;

import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;

/**
 * A helper class to handle all the different features of different servers and versions
 */
public class HDFeatures {
	// for saved preferences
	private PreferencesManager preferencesManager;

	/**
	 * Server version
	 */
	private int serverVersion;

	public HDFeatures(PreferencesManager preferencesManager) {
		this.preferencesManager = preferencesManager;
		String serverVersionString = preferencesManager.get(PreferencesManager.KEY.SERVER_VERSION, "1");
		// A stored value that is not an integer makes parseInt throw NumberFormatException.
		this.serverVersion = Integer.parseInt(serverVersionString);
	}

	/**
	 * build a {@link HDFeatures} instance from the given {@link Message}, it hold the server version info
	 *
	 * @param message
	 */
	public HDFeatures(Message message) {
		// This path leaves preferencesManager null, so setServerversion then changes only the
		// in-memory value.
		serverVersion = MessageBuilder.getParameter(message, MessageParameter.SERVER_VERSION, Integer.class);
	}

	public void setServerversion(int serverVersion) {
		this.serverVersion = serverVersion;
		if (preferencesManager != null) {
			preferencesManager.put(PreferencesManager.KEY.SERVER_VERSION, Integer.toString(serverVersion));
		}
	}

	public int getServerversion() {
		return serverVersion;
	}

	public boolean hasRESTfulAPI() {
		return getServerversion() >= 2;
	}

	public boolean hasAttachments() {
		return getServerversion() >= 2;
	}

	public boolean canUseAttachments(Activity activity) {
		// From Android Q on, the storage permissions are not checked at all.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return true;
		}
		// Both the read and the write permission must be granted.
		return activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasSignature() {
		return getServerversion() >= 2;
	}

	public boolean hasFlexibleGroupTree() {
		return getServerversion() >= 2;
	}

	public boolean hasDispatcher() {
		return getServerversion() >= 2;
	}

	public boolean hasEscalation() {
		return getServerversion() >= 2;
	}

	public boolean hasCreateTicket() {
		return getServerversion() >= 2;
	}

}
