package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.FormField;

import java.util.ArrayList;

/**
 * The list is kept as given. The private constructor leaves it null.
 */
public class CreateOrEditTicketResponseData {
    private ArrayList<FormField> fields;

    private CreateOrEditTicketResponseData() {
    }

    /**
     * Constructor.
     *
     * @param fields The fields
     */
    public CreateOrEditTicketResponseData(ArrayList<FormField> fields) {
        this.fields = fields;
    }

    /**
     * Get the fields.
     *
     * @return the fields of the server.
     */
    public ArrayList<FormField> getFields() {
        return fields;
    }

}
