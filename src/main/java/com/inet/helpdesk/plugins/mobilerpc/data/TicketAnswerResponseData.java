package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.User;

import java.util.ArrayList;

/**
 * Antwort auf die Anfrage - Erzeuge Antwort
 */
public class TicketAnswerResponseData
{

  private int lastTicketVersion;

  private ArrayList<User> senders;

  /**
   * Held apart from senders. Nothing here checks that the preferred sender is one of the offered
   * senders, or that it is non-null.
   */
  private User preferredSender;

  private ArrayList<User> receiversTo;

  private ArrayList<User> receiversCC;

  private String signature;

  private boolean effortMandatory;

  private TicketPermissionsInfo permissions;

  /**
   * Private, so code outside this class has to use the full constructor. On this path every list
   * and reference stays null, lastTicketVersion 0 and effortMandatory false.
   */
  private TicketAnswerResponseData()
  {
    // marker-c-tor
  }

  /**
   * @param lastTicketVersion {@link #getLastTicketVersion()}
   * @param senders {@link #getSenders()}
   * @param preferredSender {@link #getPreferredSender()}
   * @param receiversTo {@link #getReceiversTo()}
   * @param receiversCC {@link #getReceiversCC()}
   * @param signature {@link #getSignature()}
   * @param effortMandatory {@link #isEffortMandatory()}
   * @param permissions {@link #getPermissions()}
   */
  public TicketAnswerResponseData( int lastTicketVersion,
                                   ArrayList<User> senders,
                                   User preferredSender,
                                   ArrayList<User> receiversTo,
                                   ArrayList<User> receiversCC,
                                   String signature,
                                   boolean effortMandatory,
                                   TicketPermissionsInfo permissions )
  {
    // The lists are stored by reference, not copied. A caller that keeps changing senders or the
    // receivers lists after construction changes this response too.
    super();
    this.lastTicketVersion = lastTicketVersion;
    this.senders = senders;
    this.preferredSender = preferredSender;
    this.receiversTo = receiversTo;
    this.receiversCC = receiversCC;
    this.signature = signature;
    this.effortMandatory = effortMandatory;
    this.permissions = permissions;
  }

  /**
   * Letzte bearbeitete Ticket-Version
   * @return the lastTicketVersion
   */
  public int getLastTicketVersion()
  {
    return this.lastTicketVersion;
  }

  /**
   * Mögliche Absender (für die Gegenseite)
   * @return the senders
   */
  public ArrayList<User> getSenders()
  {
    // Returns the stored list itself, which may be null if the constructor got null.
    return this.senders;
  }

  /**
   * Bevorzugter Absender
   * @return the preferredSender
   */
  public User getPreferredSender()
  {
    return this.preferredSender;
  }

  /**
   * Mögliche Empfänger (für die Gegenseite)
   * @return the receiversTo
   */
  public ArrayList<User> getReceiversTo()
  {
    return this.receiversTo;
  }

  /**
   * Mögliche Zweitempfänger (für die Gegenseite)
   * @return the receiversCC
   */
  public ArrayList<User> getReceiversCC()
  {
    return this.receiversCC;
  }

  /**
   * Signatur
   * @return the signature
   */
  public String getSignature()
  {
    return this.signature;
  }

  /**
   * Aufwand zwingend
   * @return the effortMandatory
   */
  public boolean isEffortMandatory()
  {
    return this.effortMandatory;
  }

  /**
   * @return the permissions
   */
  public TicketPermissionsInfo getPermissions()
  {
    return this.permissions;
  }

}
