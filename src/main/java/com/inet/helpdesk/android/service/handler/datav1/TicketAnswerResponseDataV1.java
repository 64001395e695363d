/*
 * Returns what a client needs to compose an answer: the current ticket version, the possible
 * senders and a preferred one, the To and CC receiver lists, a signature, whether effort must be
 * entered, and the ticket permissions. Everything is set by the public constructor and exposed
 * only through getters. The private constructor leaves every reference null, the version at 0 and
 * the flag false.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

public class TicketAnswerResponseDataV1 {

    private int                     lastTicketVersion;
    private ArrayList<User>         senders;
    /**
     * preferredSender is its own reference and not an index into senders, so nothing here ensures
     * it appears in that list.
     */
    private User                    preferredSender;
    private ArrayList<User>         receiversTo;
    private ArrayList<User>         receiversCC;
    private String                  signature;
    private boolean                 effortMandatory;
    private TicketPermissionsInfoV1 permissions;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
  private TicketAnswerResponseDataV1() {
    }

    /**
     * All references, including the three user lists, are stored as passed, without null checks or
     * copies, so the getters return the caller's own lists.
     */
    public TicketAnswerResponseDataV1(int lastTicketVersion, 
                                      ArrayList<User> senders, 
                                      User preferredSender,
                                      ArrayList<User> receiversTo,
                                      ArrayList<User> receiversCC,
                                      String signature,
                                      boolean effortMandatory, 
                                      TicketPermissionsInfoV1 permissions) {
        this.lastTicketVersion = lastTicketVersion;
        this.senders = senders;
        this.preferredSender = preferredSender;
        this.receiversTo = receiversTo;
        this.receiversCC = receiversCC;
        this.signature = signature;
        this.effortMandatory = effortMandatory;
        this.permissions = permissions;
    }

    public int getLastTicketVersion() {
        return lastTicketVersion;
    }

    public ArrayList<User> getSenders() {
        return senders;
    }

    public User getPreferredSender() {
        return preferredSender;
    }
    
    public ArrayList<User> getReceiversTo() {
        return receiversTo;
    }
    
    public ArrayList<User> getReceiversCC() {
        return receiversCC;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isEffortMandatory() {
        return effortMandatory;
    }

    public TicketPermissionsInfoV1 getPermissions() {
        return permissions;
    }


}
