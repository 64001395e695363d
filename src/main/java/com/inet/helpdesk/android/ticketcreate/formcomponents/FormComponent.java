package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.FieldInformation;

import java.util.HashSet;

/**
 * Base for one form row. It inflates the layout, labels it and tells listeners only when the field
 * value really changes.
 */
public abstract class FormComponent {
    public interface ValueChangeListener {
        void valueChanged();
    }

    private Context context;
    private View row;
    private View fieldComponent;
    private int fieldID;
    private FormField formField;
    private HashSet<ValueChangeListener> listener = new HashSet<ValueChangeListener>();
    /**
     * Starts as the field's initial value, so the first notifyListener fires only if the value
     * differs from it.
     */
    private String oldValue = null; //field is new the first time

    /**
     * The constructor inflates the given layout. If a formField is provided it sets up
     * the label of the field, using the display name from the provided information.
     * @param context Any activity's context
     * @param formField the formField containing the data
     * @param fieldID result ID to resolve instance state
     * @param information providing the labels
     * @param rowLayout the ID of the layout to inflate
     */
    public FormComponent(Context context, FormField formField, int fieldID, FieldInformation information, int rowLayout) {
        this.context = context;
        this.formField = formField;
        this.fieldID = fieldID;
        if(formField != null) {
            oldValue = formField.getValue();
        }
        // The row is inflated without a parent, so the caller must attach it.
        row = LayoutInflater.from(context).inflate(rowLayout, null, false);
        fieldComponent = row.findViewById(R.id.form_field);
        if(fieldComponent != null) {
            // The field view takes fieldID so its saved state is restored per field. A fieldID of
            // -1 equals View.NO_ID, so such a view gets no id.
            fieldComponent.setId(this.fieldID);
        }

        if(formField != null) {
            //make label
            TextView labelView = row.findViewById(R.id.form_label);
            String fieldName = formField.getField();
            if(information != null) {
                fieldName = information.getFieldDisplayName(fieldName);
            }
            //if not label view was found the label is probably set within an edittext hint (if supported)
            if(labelView != null) {
                labelView.setText(fieldName);
            } else if ( fieldComponent instanceof TextView) {
                ((TextView)fieldComponent).setHint(fieldName);
            }

            //disable field if the field has option 4 set (should be done after hint)
            fieldComponent.setEnabled( ! formField.hasOption(4) );
        }
    }

    /**
     * Uses the row's window token, so the row must already be attached to a window.
     */
    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getRow().getWindowToken(), 0);
    }

    public View getRow() {
        return row;
    }

    public View getFieldComponent() {
        return fieldComponent;
    }

    public int getFieldID() {
        return fieldID;
    }

    public FormField getFormField() {
        return formField;
    }

    //can be used to prepare data
    public void prepareData() {
        //do nothing
    }

    //can be used to start data loading, e.g. initialise loaders here
    public void startData() {
        //do nothing
    }

    /**
     * Kept in a HashSet, so registering the same listener twice calls it only once, and call order
     * is unspecified.
     */
    public void registerListener(ValueChangeListener listener) {
        this.listener.add(listener);
    }

    public void unregisterListener(ValueChangeListener listener) {
        this.listener.remove(listener);
    }

    /**
     * Needs a non-null formField. Listeners are called only when the value differs from the last
     * notified one, with null equal to null.
     */
    public void notifyListener() {
        String newValue = formField.getValue();

        //value has not changed, return
        if(newValue == null ? oldValue == null : newValue.equals(oldValue)) {
            return;
        }

        oldValue = newValue;

        for( ValueChangeListener l : listener) {
            l.valueChanged();
        }
    }
}
