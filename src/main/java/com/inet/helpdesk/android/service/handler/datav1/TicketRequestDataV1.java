/*
 * Describes one page request for a ticket list. It holds the last ticket id as a resume point, a
 * sorting, a page size, resource and customer filters, and search parameters made up of a query, a
 * search id and a restart flag. Values are fixed at construction and only getters follow.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.android.service.handler.datav2.Sorting;
import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;

public class TicketRequestDataV1 extends AbstractRequestData {
  
  private int     lastTicketId;
  private Sorting sorting;
  private int     numberOfTickets;
  private int     resourceId;
  private int     customerId;
  private String  searchQuery;
  private int     searchId;
  private boolean restartSearch;
  
  public TicketRequestDataV1() {
    // With no arguments, the last ticket id is -1 and the page size is 100. resourceId, customerId
    // and searchId stay 0, sorting and searchQuery stay null, and restartSearch stays false.
    this.lastTicketId = -1;
    this.numberOfTickets = 100;
  }

  /**
   * Stores the values without checks, so a numberOfTickets of zero or below reaches
   * getNumberOfTickets unchanged.
   */
  public TicketRequestDataV1(int     lastTicketId, 
                           Sorting sorting, 
                           int     numberOfTickets, 
                           int     resourceId,
                           int     customerId,
                           String  searchQuery,
                           int     searchId,
                           boolean restartSearch) {
    this.lastTicketId = lastTicketId;
    this.sorting = sorting;
    this.numberOfTickets = numberOfTickets;
    this.resourceId = resourceId;
    this.customerId = customerId; 
    this.searchQuery = searchQuery;
    this.searchId = searchId;
    this.restartSearch = restartSearch;
  }

  public int getLastTicketId() {
    return lastTicketId;
  }

  public Sorting getSorting() {
    return sorting;
  }

  public int getNumberOfTickets() {
    return numberOfTickets;
  }

  /**
   * getResource and getCustomer return the plain int ids, not resource or customer objects.
   */
  public int getResource() {
    return resourceId;
  }
  
  public int getCustomer() {
    return customerId;
  }
  
  public String getSearchQuery() {
    return searchQuery;
  }
  
  public int getSearchId() {
    return searchId;
  }
  
  public boolean isRestartSearch() {
    return restartSearch;
  }

}
