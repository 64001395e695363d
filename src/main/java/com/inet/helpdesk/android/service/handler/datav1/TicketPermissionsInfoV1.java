/*
 * Holds three independent flags for whether a ticket may be edited, finished or answered. Each
 * defaults to false, and only the public constructor sets them.
 */
package com.inet.helpdesk.android.service.handler.datav1;

public class TicketPermissionsInfoV1 {
    
    private boolean editable   = false;
    private boolean finishable = false;
    private boolean answerable = false;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
  private TicketPermissionsInfoV1() {
    }

    /**
     * No combination is rejected, so for example answerable may be true while editable is false.
     */
    public TicketPermissionsInfoV1(boolean editable, boolean finishable, boolean answerable) {
        this.editable = editable;
        this.finishable = finishable;
        this.answerable = answerable;
    }

    public boolean isAnswerable() {
        return answerable;
    }
    
    public boolean isEditable() {
        return editable;
    }
    
    public boolean isFinishable() {
        return finishable;
    }
    
}
