/*
 * Lets the user enter an effort as hours and minutes in a time picker and passes it to the hosting
 * activity, which must implement EffortActivity. The start value comes from the DATA_EFFORT
 * argument, or 0:00 when none is given. onTimeSet replaces it with a new Effort, and the positive
 * button then reports that under the key from newInstance. Reset reports null instead, and the key
 * is kept in the saved state.
 */
package com.inet.helpdesk.android.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.Effort;

public class HDEffortPickerDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{

  public static final String DATA_EFFORT = "DATA_EFFORT";
  private static final String STATE_KEY = "STATE_KEY";
  private Effort effort;
  private String key;

  public static DialogFragment newInstance(String key)
  {
    HDEffortPickerDialog dialog = new HDEffortPickerDialog();
    dialog.key=key;
    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString(STATE_KEY, key);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Restores the key, which newInstance set only in a field, after the fragment was recreated.
    if(savedInstanceState!=null)
    {
      key=savedInstanceState.getString(STATE_KEY);
    }
    Bundle arguments=getArguments();
    if(arguments!=null)
    {
      Object obj=arguments.get(DATA_EFFORT);
      if(obj instanceof Effort)
      {
        effort=(Effort)obj;
      }
    }
    if(effort==null)
    {
      effort=new Effort(0, 0);
    }
    // true selects 24-hour mode, so 14:30 is entered as 14 hours 30 minutes with no AM/PM switch.
    // This also limits an effort to 23:59.
    TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, effort.getHours(), effort.getMinutes(), true)
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // super.onClick triggers onTimeSet first, which swaps effort for a new object, so the host
        // call must read the field after it.
        super.onClick(dialog, which);
        ((EffortActivity)getActivity()).setEffort(effort, key);
      }
    };
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.reset), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        ((EffortActivity)getActivity()).setEffort(null, key);
      }
    });
    dialog.setTitle(R.string.lbl_effort);
    return dialog;
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute)
  {
    effort=new Effort(hourOfDay, minute);
  }

  public interface EffortActivity {

    public void setEffort(Effort effort, String key);

  }

}
