/*
 * Shows an about box with the app's version in a themed alert dialog. The version name given to
 * newInstance lives only in a field, so onSaveInstanceState writes it to the bundle and
 * onCreateDialog reads it back when the fragment is recreated. The close button and cancelling
 * both finish the hosting activity when the fragment arguments carry a true "infoOnly" flag;
 * otherwise only the dialog goes away.
 */
package com.inet.helpdesk.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;

public class AboutDialog extends DialogFragment
{

  /**
   * Set by newInstance on first creation and from the saved state afterwards, then formatted into
   * the info_version string.
   */
  private String versionName;

  /**
   * Creates the dialog; the version name is kept in a field and the saved state, not in the arguments.
   */
  public static DialogFragment newInstance(String versionName)
  {
    AboutDialog dialog = new AboutDialog();
    dialog.versionName=versionName;
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // A recreated fragment is built through its no-argument constructor, so without this read the
    // field would be null.
    if(savedInstanceState!=null)
    {
      versionName=savedInstanceState.getString("versionName");
    }
    AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogCustom));
    dialog.setTitle(R.string.about);
    // Inflated with no parent because the AlertDialog hosts the view itself.
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_about, null, false);
    view.setBackgroundResource(android.R.drawable.screen_background_light);
    TextView tvVersionName=(TextView) view.findViewById(R.id.info_version);
    tvVersionName.setText(getString(R.string.info_version, versionName));
    dialog.setView(view);
    dialog.setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialogInterface, int i)
      {
        dialogInterface.dismiss();
        Bundle arguments=getArguments();
        // getBoolean yields false for a missing key, so without the flag the activity stays open.
        if(arguments!=null && arguments.getBoolean("infoOnly"))
        {
          getActivity().finish();
        }
      }
    });
    return dialog.create();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString("versionName", versionName);
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    // A cancel by back press or an outside touch ends the activity under the same rule as the
    // close button.
    super.onCancel(dialog);
    Bundle arguments=getArguments();
    if(arguments!=null && arguments.getBoolean("infoOnly"))
    {
      getActivity().finish();
    }
  }

}
