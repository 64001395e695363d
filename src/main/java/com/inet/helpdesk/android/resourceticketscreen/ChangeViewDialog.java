/*
 * Lists group tree modes from a ListSelectionAdapter in an alert dialog and switches the screen to
 * the tapped mode. A tap on a mode that differs from the stored GROUP_TREE_MODE preference
 * retitles the activity and marks the key selected in the adapter. It then passes the key to the
 * activity's onNavigationChanged. The adapter must be set before the dialog is created, and the
 * host must be both an HDDataActivity and an HDCompatibilityActivity.
 */
package com.inet.helpdesk.android.resourceticketscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.HDCompatibilityActivity;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.ListSelectionAdapter;
import com.inet.helpdesk.android.preferences.PreferencesManager;

public class ChangeViewDialog extends DialogFragment implements DialogInterface.OnClickListener
{

    private ListSelectionAdapter viewAdapter;

    public static DialogFragment newInstance(ListSelectionAdapter adapter)
    {
        DialogFragment dialog = new ChangeViewDialog();
        ((ChangeViewDialog)dialog).setAdapter(adapter);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.changeView);
        builder.setAdapter(this.viewAdapter, this);
        AlertDialog dlg = builder.create();
        // Tapping outside the list closes the dialog without changing the view.
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

        PreferencesManager preferencesManager = ((HDDataActivity)getActivity()).getPreferencesManager();
        String groupTreeMode = preferencesManager.get(PreferencesManager.KEY.GROUP_TREE_MODE, null);
        // With no stored mode, every tap counts as a change. This class only compares against the
        // preference and never writes it.
        if (groupTreeMode == null || !groupTreeMode.equals(this.viewAdapter.getItemKey(which)))
        {
            getActivity().setTitle(this.viewAdapter.getItem(which));
            this.viewAdapter.setSelectedItemKey(this.viewAdapter.getItemKey(which));
            ((HDCompatibilityActivity)getActivity()).onNavigationChanged(this.viewAdapter.getItemKey(which));
        }
        dialog.dismiss();
    }

    public void setAdapter(ListSelectionAdapter adapter)
    {
        this.viewAdapter = adapter;
    }
}
