/*
 * Shows a list dialog over a cursor adapter supplied by newInstance. Tapping a row switches the
 * ticket overview fragment to its reastep tab when that fragment is present, then passes the row
 * position to the TicketDetails activity as the selected id. The adapter is kept in a plain field,
 * not in arguments; after the system re-creates the dialog through the no-argument constructor,
 * the field stays null unless setAdapter is called again.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;

public class SelectReastepDialog extends DialogFragment implements DialogInterface.OnClickListener {

  /**
   * Adapter for Cursor
   */
  private ReastepsCursorAdapater reastepsCursorAdapater;

  /**
   * Create new instance
   * 
   * @param reastepsDataCache - {@link ReastepsCursorAdapater}
   * @return {@link DialogFragment}
   */
  public static SelectReastepDialog newInstance(final ReastepsCursorAdapater reastepsDataCache) {
    final SelectReastepDialog dialog = new SelectReastepDialog();

    dialog.setAdapter(reastepsDataCache);

    return dialog;
  }

  public SelectReastepDialog() {
    super();
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.selectReastep);

    // With this as the listener, onClick receives the tapped row's position as which.
    builder.setAdapter(reastepsCursorAdapater, this);

    final AlertDialog createDialog = builder.create();

    createDialog.setCanceledOnTouchOutside(true);

    return createDialog;
  }

  /*
   * (non-Javadoc)
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
   */
  @Override
  public void onClick(final DialogInterface dialog, final int which) {
    // The instanceof check skips the tab switch when the container holds a different fragment or
    // none.
    Fragment overviewFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.ticketdetailsscreen_fragment);
    if (overviewFragment instanceof TicketOverviewFragment) {
      ((TicketOverviewFragment)overviewFragment).showReastepTab();

    }

    ((TicketDetails)getActivity()).setSelectedID(which);

    // Closes the dialog after the selection has been handed on.
    dialog.dismiss();
  }

  /**
   * @param dataCache
   */
  public void setAdapter(final ReastepsCursorAdapater dataCache) {
    reastepsCursorAdapater = dataCache;
  }

}
