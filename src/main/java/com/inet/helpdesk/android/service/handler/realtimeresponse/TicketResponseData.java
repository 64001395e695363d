/*
 * Holds one batch of tickets as a NotifyArrayList, so tickets added to it stream to that list's
 * listener, plus a search id.
 */
package com.inet.helpdesk.android.service.handler.realtimeresponse;

import com.inet.helpdesk.core.model.ticket.Ticket;

public class TicketResponseData {

    private NotifyArrayList<Ticket> nextTickets;
    
    /**
     * Stays -1 until setSearchId is called.
     */
    private int searchId = -1;
    
    public void setTicketList(NotifyArrayList<Ticket> list) {
        nextTickets = list;
    }
    
    public NotifyArrayList<Ticket> getTicketList() {
        return nextTickets;
    }
    
    public void setSearchId(int id) {
        searchId = id;
    }

    /**
     * @return the searchId
     */
    public int getSearchId() {
        return searchId;
    }
    
}
