package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.rpc.LargeContent;

/**
 * ticketId stays -1 with the no-argument constructor. The array is kept as given, without a copy,
 * and stays null if none was passed.
 */
public class AttachmentRequestData extends AbstractRequestData {

    private int ticketId = -1;
    private LargeContent[] attachments;

    public AttachmentRequestData() {
    }

    /**
     * Constructor.
     *
     * @param ticketId The ticket id
     * @param attachments The attachments
     */
    public AttachmentRequestData(int ticketId, LargeContent[] attachments) {
        this.ticketId = ticketId;
        this.attachments = attachments;
    }

    /**
     * Get the ticket id.
     *
     * @return the ticket id;
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * Get the attachments.
     *
     * @return the attachments
     */
    public LargeContent[] getAttachments() {
        return attachments;
    }

}
