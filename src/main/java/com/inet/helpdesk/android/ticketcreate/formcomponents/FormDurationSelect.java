/*
 * Edits a duration field whose value is a whole number of minutes in text form. A picker dialog
 * seeded with the current Effort hands its choice to the callback setEffort, which stores minutes
 * back, notifies listeners and relabels the button.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.Effort;
import com.inet.helpdesk.android.dialogs.HDEffortPickerDialog;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.FieldInformation;

public class FormDurationSelect extends FormComponent implements HDEffortPickerDialog.EffortActivity {
    private Effort effort;

    public FormDurationSelect(final HDServiceActivity context, final FormField formField, int fieldID, FieldInformation information) {
        super(context, formField, fieldID, information, R.layout.form_timeselect);

        try {
            // Example: "135" becomes 2 hours and 15 minutes. Null or non-numeric text throws
            // NumberFormatException and leaves effort null, shown as "--:--".
            int totalMinutes = Integer.parseInt(formField.getValue());
            effort = new Effort(totalMinutes / 60, totalMinutes % 60);
        } catch(NumberFormatException e) {
            //do nothing, leave effort null;
        }

        getFieldComponent().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = HDEffortPickerDialog.newInstance(formField.getField());
                Bundle args = new Bundle();
                args.putSerializable("DATA_EFFORT", effort);
                dialog.setArguments(args);
                dialog.show(context.getSupportFragmentManager(), "selectDuration");
            }
        });

        updateButtonText();
    }

    private void updateButtonText() {
        ((Button)getFieldComponent()).setText(effort == null ? "--:--" : effort.toString());
    }

    @Override
    public void setEffort(Effort newEffort, String targetTag) {
        effort = newEffort;
        // Reverses the constructor's split, so 2 hours 15 minutes is stored as "135", and a null
        // effort clears the value. Listeners only hear about it when the value actually changed.
        getFormField().setValue( effort == null ? null : String.valueOf( effort.getHours() * 60 + effort.getMinutes()) );
        getFormField().setImage(null);
        getFormField().setDisplay(null);
        notifyListener();
        updateButtonText();
    }
}
