/*
 * Answers an edit request with the current ticket version, the actions the client may choose,
 * whether effort is mandatory and the ticket permissions. It extends AbstractRequestData, so it
 * carries whatever that base class defines besides these four fields.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;

import java.util.ArrayList;

public class TicketEditResponseDataV1 extends AbstractRequestData {

    private int                     lastTicketVersion;
    /**
     * getAvailableActions returns this list by reference, not as a copy.
     */
    private ArrayList<Action>       availableActions;
    private boolean                 effortMandatory;
    private TicketPermissionsInfoV1 permissions;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
  private TicketEditResponseDataV1() {
    }

    /**
     * The four values are set only here; the private no-argument constructor leaves the list and
     * permissions null and the version at 0.
     */
    public TicketEditResponseDataV1(int lastTicketVersion, ArrayList<Action> availableActions, boolean effortMandatory, TicketPermissionsInfoV1 permissions) {
        this.lastTicketVersion = lastTicketVersion;
        this.availableActions  = availableActions;
        this.effortMandatory   = effortMandatory;
        this.permissions       = permissions;
    }

    public int getLastTicketVersion() {
        return lastTicketVersion;
    }

    public ArrayList<Action> getAvailableActions() {
        return availableActions;
    }

    public boolean isEffortMandatory() {
        return effortMandatory;
    }

    public TicketPermissionsInfoV1 getPermissions() {
        return permissions;
    }

}
