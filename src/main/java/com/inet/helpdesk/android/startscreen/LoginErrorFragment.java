/*
 * Shows a login failure screen with the message passed in the fragment arguments. When the device
 * holds no account of the app's account type, it hides the edit-account button and shows the
 * create-account button.
 */
package com.inet.helpdesk.android.startscreen;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;

public class LoginErrorFragment extends Fragment {

	/**
	 * Argument key for the error text shown in the loginerror view; the arguments bundle must be
	 * set before onCreateView runs, since it is read without a null check.
	 */
	public static final String DATA_MESSAGE = "DATA_MESSAGE";

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.view_loginfailedscreen, container, false );

		TextView tv = (TextView) v.findViewById( R.id.loginerror );
		tv.setText( getArguments().getString( DATA_MESSAGE ) );

		// no account loaded, deactivate the edit account button and activate
		// the create account button instead
		if ( AccountManager.get( getActivity() ).getAccountsByType( getString( R.string.ACCOUNT_TYPE ) ).length == 0 ) {
			v.findViewById( R.id.editAccount ).setVisibility(
					View.GONE );
			v.findViewById( R.id.createAccount ).setVisibility( View.VISIBLE );
		}

		return v;
	}

}
