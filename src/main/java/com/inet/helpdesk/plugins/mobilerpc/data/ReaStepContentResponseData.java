package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

/**
 * Carries the step content, the ticket version it belongs to, other users editing the same ticket,
 * and the ticket permissions. The private constructor leaves everything null or 0, and the list is
 * kept as given.
 */
public class ReaStepContentResponseData {

    private String reaStepContent;
    private int lastTicketVersion;
    private ArrayList<User> otherLoggedInUsers;
    private TicketPermissionsInfo permissions;

    private ReaStepContentResponseData() {
    }

    /**
     * Constructor.
     *
     * @param content The reastep content
     * @param lastTicketVersion The ticket version
     * @param otherLoggedInUsers List of other users that are editing the ticket
     * @param permissions The permissions of the ticket
     */
    public ReaStepContentResponseData(String content, int lastTicketVersion, ArrayList<User> otherLoggedInUsers, TicketPermissionsInfo permissions) {
        this.reaStepContent = content;
        this.lastTicketVersion = lastTicketVersion;
        this.otherLoggedInUsers = otherLoggedInUsers;
        this.permissions = permissions;
    }

    /**
     * Get the content.
     *
     * @return Content of the reastep
     */
    public String getReaStepContent() {
        return reaStepContent;
    }

    /**
     * Get id of the last ticket version.
     *
     * @return The last ticket version
     */
    public int getLastTicketVersion() {
        return lastTicketVersion;
    }

    /**
     * Get other loggedIn users.
     *
     * @return the list of other users that are editing the current ticket
     */
    public ArrayList<User> getOtherLoggedInUsers() {
        return otherLoggedInUsers;
    }

    /**
     * Get the permissions for the current ticket.
     *
     * @return the permissions
     */
    public TicketPermissionsInfo getPermissions() {
        return permissions;
    }

}
