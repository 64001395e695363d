/*
 * Carries the data for sending an answer on a ticket: the ticket id, the To and CC receivers and
 * the sender as strings, the subject, the body text and the effort in minutes. There are no
 * setters, so every value is fixed at construction.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;

public class TicketAnswerActionRequestDataV1 extends AbstractRequestData {
    

    private int    ticketId;
    /**
     * Receivers are each held as a single string, not a list, so how several addresses are
     * separated is left to whoever builds and reads them.
     */
    private String receiversTo;
    private String receiversCC;
    private String sender;
    private String subject;
    private String description;
    private int    effortInMinutes;

    
    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
  public TicketAnswerActionRequestDataV1() {
        // -1 marks that no ticket id was supplied. The other fields keep Java defaults: null
        // strings and zero effort.
        this.ticketId = -1;
    }

    /**
     * Stores every argument unchanged without validation, so null strings or a negative effort
     * pass straight through to the getters.
     */
    public TicketAnswerActionRequestDataV1(int    ticketId,
                                           String receiversTo,
                                           String receiversCC,
                                           String sender,
                                           String subject,
                                           String description,
                                           int effortInMinutes
                                           ) {
        this.ticketId        = ticketId;
        this.receiversTo     = receiversTo;
        this.receiversCC     = receiversCC;
        this.sender          = sender;
        this.subject         = subject;
        this.description     = description;
        this.effortInMinutes = effortInMinutes;
    }


    
    
    public int getTicketId() {
        return ticketId;
    }
    
    public String getDescription() {
        return description;
    }

    public int getEffortInMinutes() {
        return effortInMinutes;
    }

    public String getReceiversCC() {
        return receiversCC;
    }

    public String getReceiversTo() {
        return receiversTo;
    }

    public String getSender() {
        return sender;
    }
    
    public String getSubject() {
        return subject;
    }
    

}
