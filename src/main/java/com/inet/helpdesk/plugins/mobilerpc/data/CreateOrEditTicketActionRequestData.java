package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The constructor does not take attachments. They stay null until setAttachments is called, and
 * dispatch is false with the no-argument constructor.
 */
public class CreateOrEditTicketActionRequestData extends CreateOrEditTicketRequestData {

    private LargeContent[] attachments;
    private boolean dispatch;

    public CreateOrEditTicketActionRequestData() {
    }

    /**
     * Constructor.
     *
     * @param action The action
     * @param fields The fields
     * @param htmlFields names of the fields set by the clients html editor.
     * @param dispatch Flag indicating whether the ticket should automatically be dispatched.
     */
    public CreateOrEditTicketActionRequestData(ActionType action, HashMap<String, String> fields, ArrayList<String> htmlFields, boolean dispatch) {
        super(action, fields, htmlFields);
        this.dispatch = dispatch;
    }

    /**
     * Get the attachments.
     *
     * @return the attachments
     */
    public LargeContent[] getAttachments() {
        return attachments;
    }

    /**
     * Set the attachments.
     *
     * @param attachments the attachments
     */
    public void setAttachments(LargeContent[] attachments) {
        this.attachments = attachments;
    }

    /**
     * Get the flag if the ticket should be dispatched.
     *
     * @return dispatch flag
     */
    public boolean shouldDispatch() {
        return dispatch;
    }
}
