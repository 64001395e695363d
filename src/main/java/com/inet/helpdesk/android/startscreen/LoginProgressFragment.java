/*
 * Shows a login-in-progress screen whose text is the loginprogress_message string formatted with
 * the server name from the fragment arguments.
 */
package com.inet.helpdesk.android.startscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;

public class LoginProgressFragment extends Fragment {

	/**
	 * Argument key for the server name put into the progress message; the arguments bundle must be
	 * set before the view is created.
	 */
	public static final String DATA_SERVER = "server";

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.view_loginprogressscreen, container,
				false );

		TextView tv = (TextView) v.findViewById( R.id.loginprogress_message );
		tv.setText( getString( R.string.loginprogress_message, getArguments()
				.getString( DATA_SERVER ) ) );

		return v;
	}

}
