package com.inet.helpdesk.plugins.mobilerpc.data;

public class EscalationRequestData extends AbstractRequestData {

    private int ticketId;
    private int resourceId;

    /**
     * Both ids are -1 when nothing is given.
     */
    public EscalationRequestData() {
        ticketId = -1;
        resourceId = -1;
    }

    /**
     * Constructor.
     *
     * @param ticketId The ticket id
     * @param resourceId The resource id
     */
    public EscalationRequestData(int ticketId, int resourceId) {
        this.ticketId = ticketId;
        this.resourceId = resourceId;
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
     * Get the resource id.
     *
     * @return the resource id
     */
    public int getResourceId() {
        return resourceId;
    }
}
