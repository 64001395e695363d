/*
 * Requests what is needed to prepare an answer to one ticket: the ticket id, the ticket version
 * the client last saw, and whether to answer all.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;

public class TicketAnswerRequestDataV1 extends AbstractRequestData {
    

    private int     ticketId;
    private int     lastTicketVersion;
    private boolean answerAll;

    
    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
  public TicketAnswerRequestDataV1() {
        // -1 marks a missing ticket id; lastTicketVersion stays 0 and answerAll stays false.
        this.ticketId = -1;
    }

    public TicketAnswerRequestDataV1(int ticketId, int lastTicketVersion, boolean answerAll) {
        this.ticketId = ticketId;
        this.lastTicketVersion = lastTicketVersion;
        this.answerAll = answerAll;
    }



    public int getTicketId() {
        return ticketId;
    }
    
    public int getLastTicketVersion() {
        return lastTicketVersion;
    }
    
    public boolean isAnswerAll() {
        return answerAll;
    }
    
}
