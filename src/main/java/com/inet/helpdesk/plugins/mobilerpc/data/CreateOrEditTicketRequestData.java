package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.general.ActionType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map and list are kept as given, without copies. htmlFields names the entries of fields that
 * come from the client's html editor. All three stay null with the no-argument constructor.
 */
public class CreateOrEditTicketRequestData extends AbstractRequestData {

    private ActionType action;
    private HashMap<String, String> fields;
    private ArrayList<String> htmlFields;

    public CreateOrEditTicketRequestData() {
    }

    /**
     * Constructor.
     *
     * @param action The action
     * @param fields The fields
     * @param htmlFields names of the fields set by the clients html editor.
     */
    public CreateOrEditTicketRequestData(ActionType action, HashMap<String, String> fields, ArrayList<String> htmlFields) {
        this.action = action;
        this.fields = fields;
        this.htmlFields = htmlFields;
    }

    /**
     * Get the fields.
     *
     * @return the fields of the client.
     */
    public HashMap<String, String> getFields() {
        return fields;
    }

    /**
     * Get the action.
     *
     * @return the action
     */
    public ActionType getAction() {
        return action;
    }

    /**
     * Get the htmlFields.
     *
     * @return the htmlFields
     */
    public ArrayList<String> getHtmlFields() {
        return htmlFields;
    }
}
