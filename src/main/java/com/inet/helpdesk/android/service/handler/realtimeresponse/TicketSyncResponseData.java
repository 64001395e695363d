/*
 * Carries the result of a ticket sync: changed and visible tickets, removed ids, count, maximum
 * version and search id. The count and both lists are notify types, so values placed into them
 * while the object is filled reach the listeners registered on the filling thread.
 * getDeclaredFields gives the fields in a fixed order for reflective access.
 */
package com.inet.helpdesk.android.service.handler.realtimeresponse;

import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.core.model.ticket.Ticket;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The response data for the ticket sync
 */
public class TicketSyncResponseData {

    
	/**
	 * -1 means no search id has been set.
	 */
	private int searchId = -1;
	
	public TicketSyncResponseData(){
		super();
	}
	
	/**
	 * Set the search id
	 * @param searchId
	 */
	public void setSearchId(int searchId){
		this.searchId = searchId;
	}
	
	public int getSearchId(){
		return searchId;
	}
	
    /* the changed tickets */
    private NotifyArrayList<Ticket> changedTickets;
    /** the count of the tickets */
    private NotifyInteger count;
    /** the maximum version of the tickets */
    private int maxVersion;
    /** the removed tickets IDs */
    private int[] removedTickets;
    /** the visible ticket IDs */
    private NotifyArrayList<Integer> visibleTickets;
    
    public NotifyArrayList<Ticket> getChangedTickets() {
        return changedTickets;
    }
    
    public int getCount() {
        // setCount must be called first; with no count set this dereferences null.
        return count.getValue();
    }
    
    public void setCount(NotifyInteger count) {
        this.count = count;
    }
    
    public int getMaxVersion() {
        return maxVersion;
    }
    
    public int[] getRemovedTickets() {
        return removedTickets;
    }
    
    public ArrayList<Integer> getVisibleTickets() {
        // Returns the NotifyArrayList itself, whose size counts add calls rather than stored
        // elements.
        return visibleTickets;
    }
    
    public void setChangedTickets(NotifyArrayList<Ticket> changedTickets) {
        this.changedTickets = changedTickets;
    }
    
    public void setMaxVersion(int maxVersion) {
        this.maxVersion = maxVersion;
    }
    
    public void setRemovedTickets(int[] removedTickets) {
        this.removedTickets = removedTickets;
    }
    
    public void setVisibleTickets(NotifyArrayList<Integer> visibleTickets) {
        this.visibleTickets = visibleTickets;
    }
    
    /**
     * Get all fields declared in this class
     * 
     * @return All declared fields
     */
    public static Field[] getDeclaredFields() {
        // Looks up six fields by name in a fixed order: visibleTickets, removedTickets,
        // maxVersion, count, searchId, changedTickets; renaming any of them makes its lookup fail.
        ArrayList<Field> fields = new ArrayList<Field>();
        try {
            fields.add(TicketSyncResponseData.class.getDeclaredField("visibleTickets"));
            fields.add(TicketSyncResponseData.class.getDeclaredField("removedTickets"));
            fields.add(TicketSyncResponseData.class.getDeclaredField("maxVersion"));
            fields.add(TicketSyncResponseData.class.getDeclaredField("count"));
            fields.add(TicketSyncResponseData.class.getDeclaredField("searchId"));
            fields.add(TicketSyncResponseData.class.getDeclaredField("changedTickets"));
        }
        catch (NoSuchFieldException e) {
            // A failed lookup is only logged; fields added before it are still returned, so the
            // array can hold fewer than six.
            HDLog.i(e.getMessage(), e);
        }
        catch (SecurityException e) {
            HDLog.i(e.getMessage(), e);
        }
        return fields.toArray(new Field[fields.size()]);
    }
}
