/*
 * Edits a multi-value field stored as entries joined by ";". The entries live in a sorted,
 * duplicate-free set that the button shows joined by ", ". The button opens a multi-select dialog
 * given the set, a title and the field's type id. The callback setSelectedValues takes the
 * returned set, rewrites the value, notifies listeners and relabels the button.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.FieldInformation;

import java.util.TreeSet;

public class FormMultiSelect extends FormComponent implements MultiSelectListDialogFragment.MultiSelectActivity {
    private TreeSet<String> values = new TreeSet<String>();

    public FormMultiSelect(final HDServiceActivity context, final FormField formField, int fieldID, final FieldInformation fieldInformation) {
        super(context, formField, fieldID, fieldInformation, R.layout.form_multiselect);

        String fieldValues = formField.getValue();
        if(fieldValues != null){
            // Example: "b;a;b" gives the set {a, b}, since the TreeSet sorts the entries and drops
            // the repeat.
            for (String value : fieldValues.split(";")) {
                values.add(value);
            }
        }
        ((Button)getFieldComponent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = context.getSupportFragmentManager();
                // Uses the display name when field information exists and the raw field name
                // otherwise, as the base class does for labels.
                String title = fieldInformation == null ? formField.getField() : fieldInformation.getFieldDisplayName(formField.getField());
                MultiSelectListDialogFragment multiSelect = MultiSelectListDialogFragment.getInstance(formField.getField());

                Bundle args = new Bundle();
                args.putSerializable("DATA_VALUES", values);
                args.putSerializable("DATA_TITLE", title);
                args.putSerializable("DATA_DATAID", getFormField().getTypeId());
                multiSelect.setArguments(args);

                multiSelect.show(fm, "view_multi_select_list_fragment");
            }
        });

        updateButtonText();
    }

    private void updateButtonText() {
        StringBuilder valueList = new StringBuilder();
        for (String value : values) {
            if(valueList.length() > 0) {
                valueList.append(", ");
            }
            valueList.append(value);
        }
        ((Button)getFieldComponent()).setText(valueList.toString());
    }

    @Override
    public void setSelectedValues(TreeSet<String> selectedValues, String targetTag) {
        // The received set replaces the current one, so the next dialog opens with this selection.
        values = selectedValues;

        StringBuilder valueList = new StringBuilder();
        for (String value : values) {
            if(valueList.length() > 0) {
                valueList.append(";");
            }
            valueList.append(value);
        }
        // Example: the set {a, b} is stored as "a;b" while the button shows "a, b". An empty set
        // stores an empty string, not null.
        getFormField().setValue(valueList.toString());
        getFormField().setImage(null);
        getFormField().setDisplay(null);
        notifyListener();
        
        updateButtonText();
    }
}
