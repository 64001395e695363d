/*
 * Lets the user pick the date part of a due date and hands it to the hosting activity, which must
 * implement DueDateTimeActivity. The start value comes from the DATA_DUEDATETIME argument or a
 * fresh DueDateTime. onDateSet writes the picked day into it, and the positive button then reports
 * that object under the key given to newInstance. Reset reports null under the same key. The key
 * survives recreation through the saved state.
 */
package com.inet.helpdesk.android.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.DueDateTime;

public class HDDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener
{

  public static final String DATA_DUEDATETIME = "DATA_DUEDATETIME";
  private DueDateTime dueDateTime;
  /**
   * Tells the host which due date to update; it is passed back unchanged in every callback.
   */
  private String key;
  private static final String STATE_KEY = "STATE_KEY";

  public static DialogFragment newInstance(String key)
  {
    HDDatePickerDialog dialog = new HDDatePickerDialog();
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
    // The picker's month is zero-based, so DueDateTime's getMonth and setMonth must count the same
    // way, e.g. March as 2.
    DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, dueDateTime.getYear(), dueDateTime.getMonth(), dueDateTime.getDay())
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // For the positive button super.onClick runs onDateSet first, so the host receives the
        // object after the picked values were written.
        super.onClick(dialog, which);
        ((DueDateTimeActivity)getActivity()).setDueDateTime(dueDateTime, key);
      }
    };
    // This replaces the dialog's own listener for the negative button, so the overridden onClick
    // is not called for it and reset never reports the picked date.
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.reset), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        ((DueDateTimeActivity)getActivity()).setDueDateTime(null, key);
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
  public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
  {
    dueDateTime.setYear(year);
    dueDateTime.setMonth(month);
    dueDateTime.setDay(dayOfMonth);
  }

  public interface DueDateTimeActivity {

    public void setDueDateTime(DueDateTime dueDateTime, String key);

  }

}
