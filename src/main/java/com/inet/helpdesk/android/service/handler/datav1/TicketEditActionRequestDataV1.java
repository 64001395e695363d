/*
 * Carries one edit action for a ticket: the ticket id, the id of the action to apply, an effort in
 * minutes, a due date and a description. The values are fixed at construction and read back
 * through getters.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;

import java.util.Date;

public class TicketEditActionRequestDataV1 extends AbstractRequestData {

    private int    ticketId;
    private int    actionId;
    private String description;
    private int    effortInMinutes;
    private Date   dueDate;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
    public TicketEditActionRequestDataV1() {
        // -1 marks a missing ticket id; actionId and effort stay 0, and dueDate and description
        // stay null.
        ticketId = -1;
    }

    /**
     * The parameter order differs from the field order, because effortInMinutes and dueDate come
     * before description, so callers passing arguments by position must follow this signature.
     */
    public TicketEditActionRequestDataV1(int    ticketId,
                                         int    actionId,
                                         int    effortInMinutes,
                                         Date   dueDate,
                                         String description) {
        this.ticketId        = ticketId;
        this.actionId        = actionId;
        this.effortInMinutes = effortInMinutes;
        // The Date object is kept as given, so if the caller later mutates it, the stored due date
        // changes too.
        this.dueDate         = dueDate;
        this.description     = description;
    }

    public int getTicketId() {
        return ticketId;
    }
    
    public int getActionId() {
        return actionId;
    }    
    
    public String getDescription() {
        return description;
    }

    public int getEffortInMinutes() {
        return effortInMinutes;
    }

    public Date getDueDate() {
        return dueDate;
    }

}
