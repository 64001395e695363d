/*
 * Lists the actions a user can take and, for each action and context, the ticket or user fields
 * that action offers. getFields picks the list from the action first and then from the context
 * (supporter or end user); the edit-user action ignores the context. A null result means no field
 * list applies. Each call builds a new fixed-size list from an array, so adding or removing
 * elements throws UnsupportedOperationException.
 */
package com.inet.helpdesk.core.model.general;

import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.util.Arrays;
import java.util.List;

/**
 * This enumeration represents the actions.
 *
 */
public enum ActionType {

    /** Alter the ticket. */
    editTicket,
    
    /** Edit an inquiry. */
    editInquiry,
    
    /** Edit an user. */
    editUser,
    
    /** Create an Inquiry. */
    createInquiry;
    
    /**
     * Returns the fields which are possible for this action.
     * 
     * @param contextType the context of the action
     * @return the list with fields, or <code>null</code>
     */
    public List<Field> getFields(ContextType contextType) {
        // Every inner case returns. A context with no case here leaves the inner switch, reaches
        // break and ends at the final return null. A null contextType makes the inner switch throw
        // NullPointerException, except for editUser.
        switch (this) {
            case editTicket: {
                switch (contextType) {
                    // Supporters editing a ticket get 16 fields, including the ticket id, owner,
                    // deadline, due time and the four ticket fields.
                    case supporter: {
                        return Arrays.asList(new Field[]{
                            Field.TICKETDATA_OWNER,
                            Field.TICKETDATA_TICKETID,
                            Field.TICKETDATA_RESOURCEID,
                            Field.TICKETDATA_PRIORITYID,
                            Field.TICKETDATA_CATEGORY,
                            Field.TICKETDATA_DEADLINE,
                            Field.TICKETDATA_KNOWLEDGEBASE, 
                            Field.TICKETDATA_SPECIALFIELD, 
                            Field.TICKETDATA_CLASSIFICATIONID, 
                            Field.TICKETDATA_TICKETFIELD1, 
                            Field.TICKETDATA_TICKETFIELD2, 
                            Field.TICKETDATA_TICKETFIELD3, 
                            Field.TICKETDATA_TICKETFIELD4, 
                            Field.TICKETDATA_ITILID, 
                            Field.TICKETDATA_DUETIME,
                            Field.TICKETDATA_SUBJECT
                        });
                    }
                    // End users get no field list for editing a ticket, so callers must handle
                    // null.
                    case enduser: {
                        return null;
                    }
                }
            } break;
            case editInquiry: {
                switch (contextType) {
                    // The same 16 fields as editTicket plus automailing and preview, 18 in all.
                    case supporter: {
                        return Arrays.asList(new Field[]{
                            Field.TICKETDATA_OWNER,
                            Field.TICKETDATA_TICKETID,
                            Field.TICKETDATA_RESOURCEID,
                            Field.TICKETDATA_PRIORITYID,
                            Field.TICKETDATA_CATEGORY,
                            Field.TICKETDATA_DEADLINE,
                            Field.TICKETDATA_KNOWLEDGEBASE, 
                            Field.TICKETDATA_SPECIALFIELD, 
                            Field.TICKETDATA_CLASSIFICATIONID, 
                            Field.TICKETDATA_TICKETFIELD1, 
                            Field.TICKETDATA_TICKETFIELD2, 
                            Field.TICKETDATA_TICKETFIELD3, 
                            Field.TICKETDATA_TICKETFIELD4, 
                            Field.TICKETDATA_ITILID, 
                            Field.TICKETDATA_AUTOMAILING, 
                            Field.TICKETDATA_DUETIME,
                            Field.TICKETDATA_SUBJECT,
                            Field.TICKETDATA_PREVIEW
                        });
                    }
                    // As with tickets, end users get null when editing an inquiry.
                    case enduser: {
                        return null;
                    }
                }
            } break;
            case createInquiry: {
                switch (contextType) {
                    // The editInquiry list without the ticket id, 17 fields, since a new inquiry
                    // has none yet; deadline comes before category here, and the list keeps array
                    // order.
                    case supporter: {
                        return Arrays.asList(new Field[]{
                            Field.TICKETDATA_OWNER,
                            Field.TICKETDATA_RESOURCEID,
                            Field.TICKETDATA_PRIORITYID,
                            Field.TICKETDATA_DEADLINE,
                            Field.TICKETDATA_CATEGORY,
                            Field.TICKETDATA_KNOWLEDGEBASE, 
                            Field.TICKETDATA_SPECIALFIELD, 
                            Field.TICKETDATA_CLASSIFICATIONID, 
                            Field.TICKETDATA_TICKETFIELD1, 
                            Field.TICKETDATA_TICKETFIELD2, 
                            Field.TICKETDATA_TICKETFIELD3, 
                            Field.TICKETDATA_TICKETFIELD4, 
                            Field.TICKETDATA_ITILID, 
                            Field.TICKETDATA_AUTOMAILING, 
                            Field.TICKETDATA_DUETIME,
                            Field.TICKETDATA_SUBJECT,
                            Field.TICKETDATA_PREVIEW
                        });
                    }
                    // End users creating an inquiry get 9 fields: priority, category,
                    // classification, the four ticket fields, subject and preview. Owner,
                    // resource, deadline and due time are left out.
                    case enduser: {
                        return Arrays.asList(new Field[]{
                            Field.TICKETDATA_PRIORITYID,
                            Field.TICKETDATA_CATEGORY,
                            Field.TICKETDATA_CLASSIFICATIONID, 
                            Field.TICKETDATA_TICKETFIELD1, 
                            Field.TICKETDATA_TICKETFIELD2, 
                            Field.TICKETDATA_TICKETFIELD3, 
                            Field.TICKETDATA_TICKETFIELD4, 
                            Field.TICKETDATA_SUBJECT,
                            Field.TICKETDATA_PREVIEW
                        });
                    }
                }
            } break;
            // Returns the same 18 user fields for every context, before any switch on contextType,
            // so even a null context is accepted here.
            case editUser: {
                return Arrays.asList(new Field[]{
                    Field.USERDATA_USERNAME,
                    Field.USERDATA_COMPUTERNAME,
                    Field.USERDATA_LASTNAME,
                    Field.USERDATA_FIRSTNAME,
                    Field.USERDATA_LOCATION,
                    Field.USERDATA_GROUP,
                    Field.USERDATA_TELEPHONE,
                    Field.USERDATA_ROOM,
                    Field.USERDATA_DEPARTMENT,
                    Field.USERDATA_EMAIL,
                    Field.USERDATA_LANGUAGE,
                    Field.USERDATA_COSTCENTRE,
                    Field.USERDATA_USERFIELD1,
                    Field.USERDATA_USERFIELD2,
                    Field.USERDATA_USERFIELD3,
                    Field.USERDATA_USERFIELD4,
                    Field.USERDATA_USERFIELD5,
                    Field.USERDATA_USERFIELD6
                });
            }
        }
        // Reached only when an inner switch found no matching context case.
        return null;
    }
}
