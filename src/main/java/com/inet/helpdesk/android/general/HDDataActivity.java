/*
 * Base activity that owns a PreferencesManager for its whole lifetime, forces the locale from
 * HDRPCService onto every context it attaches, and manages a hidden temp folder on shared storage.
 * The manager is created and its listener registered before the superclass onCreate, flushed and
 * reset on every pause, and unregistered on destroy; subclasses reach it through
 * getPreferencesManager.
 */
package com.inet.helpdesk.android.general;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.HDRPCService;

import java.io.File;

public abstract class HDDataActivity extends AutoRestoreActivity {

	public static final int REQUESTCODE_RELOAD = 6000;

	private PreferencesManager preferencesManager;

	/**
	 * The manager is built before super.onCreate so it already exists for code further up the
	 * superclass chain and for subclasses that run after it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferencesManager = new PreferencesManager(getApplicationContext(), true);
		preferencesManager.registerListener();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		preferencesManager.unregisterListener();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Runs on every pause: values put while the activity was active are flushed first, and
		// only then is the manager reset.
		preferencesManager.flushPrefs();
		preferencesManager.reset();
		super.onPause();
	}

	public PreferencesManager getPreferencesManager() {
		return preferencesManager;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(updateLocale(newBase));
	}

	/**
	 * Static so any context can be given the same locale; it changes the passed context's
	 * Resources in place and also returns a new context built from that configuration. On API 24
	 * and later the locale list is replaced by that single locale as well.
	 */
	public static Context updateLocale(final Context context) {
		final Resources res = context.getResources();
		final DisplayMetrics dm = res.getDisplayMetrics();
		final Configuration conf = res.getConfiguration();
		conf.locale = HDRPCService.getDefaultLocale();
		conf.setLocale(HDRPCService.getDefaultLocale());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			LocaleList localeList = new LocaleList(HDRPCService.getDefaultLocale());
			conf.setLocales(localeList);
		}
		conf.setLayoutDirection(HDRPCService.getDefaultLocale());
		res.updateConfiguration(conf, dm);
		return context.createConfigurationContext(conf);
	}

	/**
	 * Returns null when neither shared storage nor the download cache directory exists; the
	 * ".helpdesktemp" subfolder is created on demand.
	 */
	public File getTempFolder() {
		File store = Environment.getExternalStorageDirectory();
		if (!store.exists()) {
			store = Environment.getDownloadCacheDirectory();
		}
		if (!store.exists()) {
			return null;
		}
		store = new File(store.getAbsolutePath() + "/.helpdesktemp/");
		if (!store.exists()) {
			store.mkdir();
		}
		return store;
	}

	protected void clearTempFolder() {
		File folder = getTempFolder();
		if (folder != null) {
			clearFolder(folder);
		}
	}

	/**
	 * Deletes depth first so each directory is empty before its own delete; the folder itself is
	 * removed too, and getTempFolder recreates it on the next call.
	 */
	private void clearFolder(File folder) {
		File[] content = folder.listFiles();
		if (content != null) {
			for (File file : content) {
				if (file.isDirectory()) {
					clearFolder(file);
				} else {
					file.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Masking keeps the low 16 bits, e.g. 0x10001770 becomes 0x1770, which is REQUESTCODE_RELOAD
	 * (6000).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent data) {
		// only the lower two bytes are allowed
		super.onActivityResult(requestCode & 0xFFFF, resultCode, data);
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}
}
