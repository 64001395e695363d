/*
 * Edits a date-and-time field whose value is epoch milliseconds in text form. The field component
 * is the date button and the row's second button picks the time; each opens a picker dialog seeded
 * with the current DueDateTime. The picker callback setDueDateTime writes the new value, notifies
 * listeners and refreshes both button labels.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.DueDateTime;
import com.inet.helpdesk.android.dialogs.HDDatePickerDialog;
import com.inet.helpdesk.android.dialogs.HDTimePickerDialog;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.FieldInformation;

public class FormDateTimeSelect extends FormComponent implements HDDatePickerDialog.DueDateTimeActivity {
    private DueDateTime dueDate;

    public FormDateTimeSelect(final HDServiceActivity context, final FormField formField, int fieldID, FieldInformation information) {
        super(context, formField, fieldID, information, R.layout.form_datetimeselect);

        // A missing or non-numeric value leaves dueDate null, which the buttons show as
        // placeholders; Long.parseLong throws NumberFormatException for null as well.
        try {
            dueDate = new DueDateTime(Long.parseLong(formField.getValue()));
        } catch(NumberFormatException e) {
            //do nothing, leave dueDate null;
        }

        getFieldComponent().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = HDDatePickerDialog.newInstance(formField.getField());
                Bundle args = new Bundle();
                // dueDate may still be null when nothing is set yet; both buttons pass it under
                // the same key.
                args.putSerializable("DATA_DUEDATETIME", dueDate);
                dialog.setArguments(args);
                dialog.show(context.getSupportFragmentManager(), "selectDate");
            }
        });

        ((Button)getRow().findViewById(R.id.form_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = HDTimePickerDialog.newInstance(formField.getField());
                Bundle args = new Bundle();
                args.putSerializable("DATA_DUEDATETIME", dueDate);
                dialog.setArguments(args);
                dialog.show(context.getSupportFragmentManager(), "selectDate");
            }
        });

        updateButtonText();
    }

    private void updateButtonText() {
        ((Button)getFieldComponent()).setText(dueDate == null ? "--.--.----" : dueDate.getDateDisplay());
        ((Button)getRow().findViewById(R.id.form_button)).setText(dueDate == null ? "--:--" : dueDate.getTimeDisplay());
    }

    @Override
    public void setDueDateTime(DueDateTime dueDateTime, String targetTag) {
        dueDate = dueDateTime;
        // Example: a date 1000000 ms after the epoch is stored as "1000000", and clearing stores
        // null. Image and display are reset so only the new raw value describes the field, and
        // notifyListener fires only if this differs from the last value.
        getFormField().setValue( dueDate == null ? null : String.valueOf( dueDate.getDate().getTime() ) );
        getFormField().setImage(null);
        getFormField().setDisplay(null);
        notifyListener();
        updateButtonText();
    }
}
