/*
 * Asks the user whether unsaved changes may be dropped. Answering yes dismisses the dialog and
 * finishes the hosting activity, leaving the edits behind, while no only closes the dialog.
 */
package com.inet.helpdesk.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;

public class DiscardChangesDialog extends DialogFragment
{

  public static DiscardChangesDialog newInstance()
  {
    DiscardChangesDialog dialog = new DiscardChangesDialog();
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    dialog.setIcon(android.R.drawable.ic_dialog_alert);
    dialog.setTitle(R.string.discard_changes_title);
    dialog.setMessage(R.string.discard_changes_message);
    dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        getActivity().finish();
      }
    });
    // A null listener still lets the button close the dialog, with no further action.
    dialog.setNegativeButton(R.string.no, null);
    return dialog.create();
  }

}
