/*
 * Renders a form row with the separator layout through FormComponent and adds no input handling or
 * listeners of its own.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.content.Context;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.FieldInformation;

public class FormSeparator extends FormComponent
{

    public FormSeparator( Context context,
                          FormField field,
                          int index,
                          FieldInformation validation )

    {
        super( context, field, index, validation, R.layout.form_separator );
    }

}
