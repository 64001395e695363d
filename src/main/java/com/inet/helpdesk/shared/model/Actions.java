package com.inet.helpdesk.shared.model;

/**
 * Interface for Action IDs of Workflow steps
 */
public interface Actions
{
    
    /**
     * Benutzerdefinierte Aktion
     */
    int AKTION_WORKFLOW = -8;

    /**
     * Action ID to remind about the deadline of an existing ticket  
     */
    int AKTION_DEADLINE_MAHNEN = -5;

    /**
     * Action to delete an existing ticket  
     */
    int AKTION_LOESCHEN = 7;

    /**
     * Action ID to unbundle an existing ticket  
     */
    int AKTION_ENTBUENDELN = -13;
    
    /**
     * Action ID -14 appears in both SYSTEMSTEPS and SLAVE_TICKET_INTERNAL below.
     */
    int AKTION_AUTO_EMAIL = -14;

    /**
     * Action to edit an existing ticket  
     */
    int AKTION_BEARBEITEN = 1;
    
    /**
     * Action ID to manually escalate an existing ticket  
     */
    int AKTION_MANUELL_ESKALIEREN = 8;

    /**
     * Action to settle an existing ticket  
     */
    int AKTION_BEENDEN = 2;
    
    /**
     * Action ID to take over an existing ticket  
     */
    int AKTION_UEBERNEHMEN = 9;

    /**
     * Action ID to make an appointment for an existing ticket  
     */
    int AKTION_TERMIN_VEREINBAREN = 10;
    
    /**
     * Action ID to change the priority of an existing ticket  
     */
    int AKTION_PRIORITAET_AENDERN = 3;
    
    /**
     * Every action ID in this interface is distinct. The lists below hold plain ints, so a reused
     * value would make two actions indistinguishable there.
     */
    int AKTION_WISSENSBASSIS = -4;
    
    /**
     * Action ID for bundling
     */
    int AKTION_BUENDELN = -1;
    
    /**
     * Action ID to reactivate an existing ticket  
     */
    int AKTION_REAKTIVIEREN = -2;

    /**
     * Action ID to edit the itil classification of an existing ticket  
     */
    int AKTION_ITIL_AENDERN = -15;
    
    /**
     * Action ID -16 appears in both SYSTEMSTEPS and SLAVE_TICKET_INTERNAL.
     */
    int AKTION_STOPUHR = -16;
    
    /**
     * Action to change the deadline of a ticket.
     */
    int AKTION_DEADLINE_AENDERN = -17;
    
    /**
     * Action ID -18 is listed in SYSTEMSTEPS only, not in SLAVE_TICKET_INTERNAL.
     */
    int AKTION_PROZESS_AUFGABE_AENDERN = -18;
    
    /**
     * Action ID to authorize an existing ticket  
     */
    int AKTION_AUTORISIEREN = 5;

    /**
     * Action ID for an inquiry to the customer.
     */
    int AKTION_ANFRAGEN = 4;
    
    /**
     * Action ID for resubmission of a ticket
     */
    int AKTION_WIEDERVORLEGEN = -3;

    /**
     * Action to change the user
     */
    int AKTION_BENUTZER_AENDERN = -10;
    
    /**
     * Action ID to escalate an existing ticket
     */
    int AKTION_ESKALIEREN = 6;

    /**
     * Action ID that is used if an e-mail has been sent
     */
    int AKTION_EMAIL_SENDEN = -7;

    /**
     * Action ID to delete an attachment of a ticket 
     */
    int AKTION_ANLAGE_LOESCHEN = -6;
    
    /**
     * Action ID that is used if an e-mail has been received
     */
    int AKTION_EMAIL_EMPFANGEN = -9;
    
    /**
     * Action-ID that is used if an e-mail has been undeliverable. 
     */
    int AKTION_EMAIL_UNZUSTELLBAR = -11;
    
    /**
     * Action ID for a comment on a ticket.
     */
    int AKTION_KOMMENTAR = -12;


    // Types of invoicing

    /**
     * Type of invoicing of a ticket is by hourly rate only
     */
    int BILLING_TYP_HOURLY_RATE_ONLY = 0;

    /**
     * Type of invoicing of a ticket is by lump sum
     */
    int BILLING_TYP_LUMP_SUM = 1;

    /**
     * No billing type in this interface uses the value 2.
     */
    int BILLING_TYP_HOURLY_RATE_PLUS_LUMP_SUM = 3;

    /**
     * Special flags
     */
    int SPECIAL_FLAG_LIMITED_ACCESSABILITY = 1;
    /**
     * The special flags 1 and 2 occupy separate bits.
     */
    int SPECIAL_FLAG_TEXTMANDATORY = 2;


    /**
     * Parameters of a workflow step
     */
    int PARAMETER_EFFORT = 1;
    /**
     * Workflow step parameter IDs start at 1.
     */
    int PARAMETER_DUEDATE = 2;

    // Types of the lumpsum

    int LUMP_SUM_TYP_VALUE_FROM_ACTION = 0;
    /**
     * Lump sum types 1 to 3 follow type 0. A new type needs its own value outside 0 to 3.
     */
    int LUMP_SUM_TYP_VALUE_FROM_USER_ONE = 1;
    int LUMP_SUM_TYP_VALUE_FROM_USER_TWO = 2;
    int LUMP_SUM_TYP_VALUE_FROM_USER_THREE = 3;
    
    //steps that are handled as system steps
    int[] SYSTEMSTEPS = new int[] { AKTION_PROZESS_AUFGABE_AENDERN,
                                    AKTION_STOPUHR,
                                    AKTION_ITIL_AENDERN,
                                    AKTION_AUTO_EMAIL,
                                    AKTION_ENTBUENDELN,
                                    AKTION_BENUTZER_AENDERN,
                                    AKTION_ANLAGE_LOESCHEN,
                                    AKTION_DEADLINE_MAHNEN,
                                    AKTION_BUENDELN,
                                    AKTION_DEADLINE_AENDERN,
                                    AKTION_PRIORITAET_AENDERN,
                                    AKTION_AUTORISIEREN,
                                    AKTION_ESKALIEREN
                                  };
    
    //Action IDs that are internal to a slave ticket inside a bundle
    public static int[] SLAVE_TICKET_INTERNAL = new int[] { AKTION_DEADLINE_AENDERN, AKTION_STOPUHR, AKTION_ITIL_AENDERN, AKTION_AUTO_EMAIL, AKTION_ENTBUENDELN,
        AKTION_EMAIL_UNZUSTELLBAR, AKTION_BENUTZER_AENDERN, AKTION_WORKFLOW, AKTION_ANLAGE_LOESCHEN, AKTION_DEADLINE_MAHNEN,
        AKTION_BUENDELN, AKTION_PRIORITAET_AENDERN, AKTION_AUTORISIEREN, AKTION_ESKALIEREN, AKTION_MANUELL_ESKALIEREN, AKTION_LOESCHEN,
        AKTION_REAKTIVIEREN };

}
