/*
 * Holds one customer's identity within a resource, plus two counters for unread items and tickets,
 * as a serializable value. The three-argument constructor fixes the ids and name. The counters
 * start at zero and are changed afterwards only through their setters.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import java.io.Serializable;

public class CustomerV1 implements Serializable {

  
    private static final long serialVersionUID = 1L;

    
    private int   resourceId;
    private int   customerId;
    private String displayName;
    private int unreadCount = 0;
    private int numberOfTickets = 0;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
  public CustomerV1() {

    }

    public CustomerV1(int resourceId, int customerId, String name) {
        this.resourceId = resourceId;
        this.customerId = customerId;
        // A null name is stored as an empty string, so getName does not return null for objects
        // built here; the no-argument constructor leaves the name null.
        this.displayName = name == null ? "" : name;
    }
    
    public int getResourceId() {
        return resourceId;
    }

    public int getId() {
        return customerId;
    }
    
    public String getName() {
        return displayName;
    }

    public void setUnreadCount(int unreadCount) {
      this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
      return unreadCount;
    }

    public void setNumberOfTickets(int numberOfTickets) {
      this.numberOfTickets = numberOfTickets;
    }

    public int getNumberOfTickets() {
      return numberOfTickets;
    }
    
    
    
}
