/*
 * Finishes itself as soon as it is created, showing nothing.
 */
package com.inet.helpdesk.android.attachment;

import android.app.Activity;
import android.os.Bundle;

public class AutoCloseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
