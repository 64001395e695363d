package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Logs out from tickets on the server: the session no longer views any ticket.
 */
public class TicketLogoutData extends AbstractRequestData {

    /**
     * Constructor.
     */
    public TicketLogoutData() {
    }
}
