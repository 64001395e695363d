/*
 * Single-line text input that fills its EditText from the field value and writes each later change
 * back to the FormField, clearing its image and display and notifying the listener.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.FieldInformation;

public class FormTextField extends FormComponent
{

    public FormTextField( Context context,
                          FormField field,
                          int index,
                          FieldInformation validation )
    {
        super( context, field, index, validation, R.layout.form_textfield );

        final EditText editText = (EditText)getFieldComponent();
        
        // fill
        editText.setText( field.getValue() );

        // reg listener
        editText.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 )
            {

            }

            @Override
            public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 )
            {

            }

            @Override
            public void afterTextChanged( final Editable editable )
            {
                // The watcher is added after the initial setText, so filling the field does not
                // notify; each later edit stores the full text and clears any validation error.
                getFormField().setValue( editable.toString() );
                getFormField().setImage( null );
                getFormField().setDisplay( null );
                notifyListener();
                editText.setError( null );
            }
        } );
    }

}
