/*
 * Shows a fixed create-account screen; the fragment only inflates its layout and adds no behavior
 * of its own.
 */
package com.inet.helpdesk.android.startscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;

public class CreateAccountFragment extends Fragment {

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		// Passing false leaves attaching the view to the fragment host.
		return inflater.inflate( R.layout.view_createaccountscreen, container, false );
	}

}
