package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

/**
 * Antwort auf {@link TicketDetailsRequestData}
 * 
 */
public class TicketDetailsResponseData
{
  private Ticket ticket;

  private TicketPermissionsInfo permissions;

  private ArrayList<User> otherLoggedInUsers;

  /**
   * Element order is whatever order the list passed to the constructor had.
   */
  private ArrayList<ReaStep> reaSteps;

  private ArrayList<AttachmentDescription> attachments;

  /**
   * Private, so code outside this class must supply all five values. On this path everything stays
   * null.
   */
  private TicketDetailsResponseData()
  {
    // marker-c-tor
  }

  /**
   * @param ticket {@link #getTicket()}
   * @param permissions {@link #getPermissions()}
   * @param otherLoggedInUsers {@link #getOtherLoggedInUsers()}
   * @param reaSteps {@link #getReaSteps()}
   * @param attachments {@link #getAttachments()}
   */
  public TicketDetailsResponseData( Ticket ticket,
                                    TicketPermissionsInfo permissions,
                                    ArrayList<User> otherLoggedInUsers,
                                    ArrayList<ReaStep> reaSteps,
                                    ArrayList<AttachmentDescription> attachments )
  {
    // Keeps every reference as given, with no null checks and no copies. Each list getter can
    // therefore return null or a list the caller still changes.
    super();
    this.ticket = ticket;
    this.permissions = permissions;
    this.otherLoggedInUsers = otherLoggedInUsers;
    this.reaSteps = reaSteps;
    this.attachments = attachments;
  }

  /**
   * Ticket
   * @return {@link #ticket}
   */
  public Ticket getTicket()
  {
    return ticket;
  }

  /**
   * Die Ticket-Permission-Infos
   * @return {@link #permissions}
   */
  public TicketPermissionsInfo getPermissions()
  {
    return permissions;
  }

  /**
   * Benutzerliste der bearbeitenden Benutzern (Meldung)
   * 
   * @return {@link #otherLoggedInUsers}
   */
  public ArrayList<User> getOtherLoggedInUsers()
  {
    return otherLoggedInUsers;
  }

  /**
   * @return {@link #reaSteps}
   */
  public ArrayList<ReaStep> getReaSteps()
  {
    // Returns the stored list itself, or null if none was passed.
    return reaSteps;
  }

  /**
   * Die angehängten Dateien
   * 
   * @return {@link #attachments}
   */
  public ArrayList<AttachmentDescription> getAttachments()
  {
    return attachments;
  }

}
