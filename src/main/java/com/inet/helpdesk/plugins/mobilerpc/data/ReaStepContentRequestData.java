package com.inet.helpdesk.plugins.mobilerpc.data;

public class ReaStepContentRequestData extends AbstractRequestData {

    private int ticketId;
    private int reaStepId;

    /**
     * Only ticketId gets -1; reaStepId stays 0.
     */
    private ReaStepContentRequestData() {
        ticketId = -1;
    }

    /**
     * Constructor.
     *
     * @param ticketId The ticket id
     * @param reaStepId The stepId of the reaStep we want
     */
    public ReaStepContentRequestData(int ticketId, int reaStepId) {
        this.ticketId = ticketId;
        this.reaStepId = reaStepId;
    }

    /**
     * Get the ticket id.
     *
     * @return the ticket id
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * Get the stepId.
     *
     * @return Id of the requested reastep
     */
    public int getReaStepId() {
        return reaStepId;
    }
}
