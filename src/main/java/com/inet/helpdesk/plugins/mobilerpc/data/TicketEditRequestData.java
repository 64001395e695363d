package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Anfrage - Bearbeite Aktion eines bestimmtes Ticket
 * 
 */
public class TicketEditRequestData extends AbstractRequestData
{

  private int ticketId;

  private int lastTicketVersion;

  public TicketEditRequestData()
  {
    // -1 marks an unset ticket id. lastTicketVersion stays 0.
    this.ticketId = -1;
  }

  /**
   * @param ticketId {@link #getTicketId()}
   * @param lastTicketVersion {@link #getLastTicketVersion()}
   */
  public TicketEditRequestData( int ticketId, int lastTicketVersion )
  {
    super();
    this.ticketId = ticketId;
    this.lastTicketVersion = lastTicketVersion;
  }

  /**
   * Ticket-ID
   * @return {@link #ticketId}
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * Version
   * @return {@link #lastTicketVersion}
   */
  public int getLastTicketVersion()
  {
    // Plain int with no "unknown" marker, so 0 stands for a version that was not given.
    return lastTicketVersion;
  }

}
