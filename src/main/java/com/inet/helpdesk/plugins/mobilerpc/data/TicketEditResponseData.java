/*
 * Carries the reply to a ticket edit request: the ticket version, the actions offered, whether
 * effort must be entered and the permissions. The public constructor sets all four fields at once,
 * no setter exists, and each getter returns the stored value or reference as it is.
 */
package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;

import java.util.ArrayList;

/**
 * Response with the actions a ticket can be edited with.
 */
public class TicketEditResponseData {

    private int                   lastTicketVersion;
    private ArrayList<Action>     availableActions;
    private boolean               effortMandatory;
    private TicketPermissionsInfo permissions;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
    private TicketEditResponseData() {
    }

    public TicketEditResponseData(int lastTicketVersion, ArrayList<Action> availableActions, boolean effortMandatory, TicketPermissionsInfo permissions) {
        this.lastTicketVersion = lastTicketVersion;
        this.availableActions  = availableActions;
        this.effortMandatory   = effortMandatory;
        this.permissions       = permissions;
    }

    public int getLastTicketVersion() {
        return lastTicketVersion;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this response too.
     */
    public ArrayList<Action> getAvailableActions() {
        return availableActions;
    }

    public boolean isEffortMandatory() {
        return effortMandatory;
    }

    public TicketPermissionsInfo getPermissions() {
        return permissions;
    }
}
