/*
 * Carries the content of one step together with the ticket version it was read at, the other
 * logged-in users and the ticket permissions. The public constructor sets all four fields and the
 * class has only getters. The private no-argument constructor leaves every reference null and the
 * version at 0.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

public class ReaStepContentResponseDataV1 {

    
    private String                   reaStepContent;
    private int                      lastTicketVersion;
    private ArrayList<User>          otherLoggedInUsers;
    private TicketPermissionsInfoV1  permissions;

    
    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
  private ReaStepContentResponseDataV1() {
      
    }

    public ReaStepContentResponseDataV1(String reaStepContent, int lastTicketVersion, ArrayList<User> connectedCustomers, TicketPermissionsInfoV1 permissions) {
        this.reaStepContent = reaStepContent;
        this.lastTicketVersion = lastTicketVersion;
        // The parameter named connectedCustomers is stored as otherLoggedInUsers. Only the list
        // reference is assigned, so later changes the caller makes to that list show through
        // getOtherLoggedInUsers.
        this.otherLoggedInUsers = connectedCustomers;
        this.permissions = permissions;
    }

    public String getReaStepContent() {
        return reaStepContent;
    }

    public int getLastTicketVersion() {
        return lastTicketVersion;
    }
    
    public ArrayList<User> getOtherLoggedInUsers() {
        return otherLoggedInUsers;
    }
    
    public TicketPermissionsInfoV1 getPermissions() {
        return permissions;
    }
    
    
}
