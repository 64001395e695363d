package com.inet.helpdesk.android.logging;

import android.util.Log;

public class HDLog {

	/**
	 * Every message from this app uses this one tag, so its log lines can be filtered together.
	 */
	private static final String TAG = "HDMOBILE";
	
    /**
     * Send an {@link android.util.Log#INFO INFO} log message.
     * @param msg The message you would like logged.
     */
	public static void i(String msg) {
		Log.i(TAG, msg);
	}
	
    /**
     * Send an {@link android.util.Log#INFO INFO} log message and log the exception.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
	public static void i(String msg, Throwable tr) {
		Log.i(TAG, msg, tr);
	}
	
}
