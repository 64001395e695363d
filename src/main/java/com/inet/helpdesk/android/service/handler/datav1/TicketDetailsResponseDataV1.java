/*
 * Bundles the detail view of one ticket: the ticket model, its permissions, the other logged-in
 * users, its list of steps and its attachment descriptions. The public constructor sets all five
 * fields and getters return them. The private constructor leaves them all null.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

public class TicketDetailsResponseDataV1 {

  private Ticket                    ticket;
  private TicketPermissionsInfoV1   permissions;
  private ArrayList<User>           otherLoggedInUsers;
  private ArrayList<ReaStep>        reaSteps;
  private ArrayList<AttachmentDescription> attachments;

  /**
   * Default constructor.
   */
  @SuppressWarnings("unused")
  private TicketDetailsResponseDataV1() {

  }

  /**
   * Each list is stored by reference, so later changes the caller makes to reaSteps or attachments
   * show through the getters.
   */
  public TicketDetailsResponseDataV1(Ticket ticket, TicketPermissionsInfoV1 permissions, ArrayList<User> otherLoggedInUsers, ArrayList<ReaStep> reaSteps, ArrayList<AttachmentDescription> attachments) {
    this.ticket = ticket;
    this.permissions = permissions;
    this.otherLoggedInUsers = otherLoggedInUsers;
    this.reaSteps = reaSteps;
    this.attachments = attachments;
  }

  public Ticket getTicket() {
    return ticket;
  }

  public TicketPermissionsInfoV1 getPermissions() {
    return permissions;
  }

  public ArrayList<User> getOtherLoggedInUsers() {
    return otherLoggedInUsers;
  }

  public ArrayList<ReaStep> getReaSteps() {
    return reaSteps;
  }

  public ArrayList<AttachmentDescription> getAttachments() {
    return attachments;
  }



}
