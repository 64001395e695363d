package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.ticket.Ticket;

import java.util.ArrayList;

/**
 * Antwort auf die Anfrage {@link TicketRequestData}
 */
public class TicketResponseData
{

  /**
   * The accessors are named ticketList, while the field is nextTickets. Code reading fields by
   * name sees nextTickets. The field is null until setTicketList is called.
   */
  private ArrayList<Ticket> nextTickets;

  /**
   * Stays -1 until setSearchId is called.
   */
  private int searchId = -1;

  /**
   * @param ticketsList {@link #nextTickets}
   */
  public void setTicketList( ArrayList<Ticket> ticketsList )
  {
    this.nextTickets = ticketsList;
  }

  /**
   * Liste von Ticket der bestimmen Gruppe als Gesamtheit
   * 
   * @return {@link #nextTickets}
   */
  public ArrayList<Ticket> getTicketList()
  {
    return nextTickets;
  }

  /**
   * @param searchId {@link #searchId}
   */
  public void setSearchId( int searchId )
  {
    this.searchId = searchId;
  }

  /**
   * Such-ID für vorhandene Ticket-Suchliste
   * 
   * @return {@link #searchId}
   */
  public int getSearchId()
  {
    return searchId;
  }
}
