package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Anfrage - Details zu einem Ticket abfragen
 * 
 */
public class TicketDetailsRequestData extends AbstractRequestData
{

  private int ticketId;

  private int lastTicketVersion;

  public TicketDetailsRequestData()
  {
    // -1 marks an unset ticket id. lastTicketVersion stays 0, which is also what an omitted
    // optional version reads as.
    this.ticketId = -1;
  }

  /**
   * @param ticketId {@link #getTicketId()}
   * @param lastTicketVersion {@link #getLastTicketVersion()}
   */
  public TicketDetailsRequestData( int ticketId, int lastTicketVersion )
  {
    super();
    this.ticketId = ticketId;
    this.lastTicketVersion = lastTicketVersion;
  }

  /**
   * Ticket-ID
   * 
   * @return {@link #ticketId}
   */
  public int getTicketId()
  {
    return ticketId;
  }

  /**
   * Version des offenen Tickets (optional)
   * 
   * @return {@link #lastTicketVersion}
   */
  public int getLastTicketVersion()
  {
    return lastTicketVersion;
  }
}
