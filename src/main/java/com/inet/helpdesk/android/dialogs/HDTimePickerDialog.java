/*
 * Lets the user pick the time part of a due date in 24-hour mode and reports it through
 * HDDatePickerDialog.DueDateTimeActivity, so one host can serve both the date and the time dialog.
 * The start value comes from the DATA_DUEDATETIME argument or a fresh DueDateTime. The positive
 * button reports the updated object under the key from newInstance, and reset reports null. The
 * key is restored from the saved state after recreation.
 */
package com.inet.helpdesk.android.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.DueDateTime;

public class HDTimePickerDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{

  public static final String DATA_DUEDATETIME = "DATA_DUEDATETIME";
  private DueDateTime dueDateTime;
  private String key;
  private static final String STATE_KEY = "STATE_KEY";

  public static DialogFragment newInstance(String key)
  {
    HDTimePickerDialog dialog = new HDTimePickerDialog();
    dialog.key=key;
    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    if(savedInstanceState!=null)
    {
      key=savedInstanceState.getString(STATE_KEY);
    }
    Bundle arguments=getArguments();
    if(arguments!=null)
    {
      Object obj=arguments.get(DATA_DUEDATETIME);
      if(obj instanceof DueDateTime)
      {
        dueDateTime=(DueDateTime)obj;
      }
    }
    if(dueDateTime==null)
    {
      dueDateTime=new DueDateTime();
    }
    // Starts from the hour and minute already held, e.g. 9 and 15 show as 09:15.
    TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, dueDateTime.getHour(), dueDateTime.getMinute(), true)
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // super.onClick runs onTimeSet before the host is told, so the reported object already
        // holds the new time.
        super.onClick(dialog, which);
        ((HDDatePickerDialog.DueDateTimeActivity)getActivity()).setDueDateTime(dueDateTime, key);
      }
    };
    // Replacing the negative button's listener keeps reset out of the overridden onClick above.
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.reset), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        ((HDDatePickerDialog.DueDateTimeActivity)getActivity()).setDueDateTime(null, key);
      }
    });
    return dialog;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putString(STATE_KEY, key);
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute)
  {
    // Only hour and minute change, so the date already in the object is kept.
    dueDateTime.setHour(hourOfDay);
    dueDateTime.setMinute(minute);
  }

}
