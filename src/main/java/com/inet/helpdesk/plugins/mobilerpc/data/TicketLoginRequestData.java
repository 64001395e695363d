package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Anfrage - Bearbeite Aktion eines bestimmtes Ticket
 * 
 */
public class TicketLoginRequestData extends AbstractRequestData
{

  private int ticketId;

  public TicketLoginRequestData()
  {
    // marker-C-Tor
    this.ticketId = -1;
  }

  /**
   * @param ticketId {@link #getTicketId()}
   */
  public TicketLoginRequestData( int ticketId )
  {
    super();
    this.ticketId = ticketId;
  }

  /**
   * Ticket-ID
   * @return {@link #ticketId}
   */
  public int getTicketId()
  {
    return ticketId;
  }
}
