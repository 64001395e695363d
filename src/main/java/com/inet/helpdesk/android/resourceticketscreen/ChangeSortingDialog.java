/*
 * Lists the entries of a TicketSortAdapter in an alert dialog. When one is tapped, it stores the
 * entry as either the ticket list's sort field or its sort direction, then tells the host activity
 * if the stored value changed. The adapter must be set through newInstance or setAdapter before
 * the dialog is created, because onCreateDialog hands it to the builder. The host activity is cast
 * both to HDDataActivity, for preferences, and to HDCompatibilityActivity, for the change
 * callback.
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
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.handler.datav2.Sorting;

public class ChangeSortingDialog extends DialogFragment implements DialogInterface.OnClickListener
{

    private TicketSortAdapter ticketSortAdapter;

    public static ChangeSortingDialog newInstance(TicketSortAdapter adapter)
    {
        ChangeSortingDialog changeSortingDialog = new ChangeSortingDialog();
        changeSortingDialog.setAdapter(adapter);
        return changeSortingDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sort);
        builder.setAdapter(this.ticketSortAdapter, this);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        return dlg;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        String item = ticketSortAdapter.getItem(which);
        boolean sortChange = false;
        PreferencesManager preferencesManager = ((HDDataActivity)getActivity()).getPreferencesManager();
        try
        {
            // valueOf throws IllegalArgumentException when the item names no SortField, and that
            // exception routes the item to the direction branch below.
            Sorting.SortField sortType = Sorting.SortField.valueOf(item);

            // Compared with the adapter's current field, so tapping the field already in use
            // neither rewrites the preference nor triggers a re-sort.
            if (!item.equals(ticketSortAdapter.getSortField()))
            {
                sortChange = true;
                preferencesManager.put(PreferencesManager.KEY.TICKETS_LISTSORT_FIELD, sortType.name());
            }
        }
        catch (IllegalArgumentException e)
        {
            // the item is not a sort field, so it is a sort direction
            Sorting.SortType sortType = Sorting.SortType.valueOf(item);
            if (!item.equals(ticketSortAdapter.getSortDirection()))
            {
                sortChange = true;
                preferencesManager.put(PreferencesManager.KEY.TICKETS_LISTSORT_DIRECTION, sortType.name());
            }
        }
        // onSortingChanged runs at most once per tap, only after the new field or direction has
        // been stored.
        if (sortChange)
        {
            ((HDCompatibilityActivity)getActivity()).onSortingChanged();
        }
        // The dialog closes whether or not anything changed.
        dialog.dismiss();
    }

    public void setAdapter(TicketSortAdapter adapter)
    {
        this.ticketSortAdapter = adapter;
    }
}
