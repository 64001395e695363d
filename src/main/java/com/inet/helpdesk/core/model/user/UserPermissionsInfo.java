package com.inet.helpdesk.core.model.user;

/**
 * This model class contains the permissions of a user
 */
public class UserPermissionsInfo {

    /**
     * User hat Zugriff auch die Options
     */
    public final static int RECHT_OPTIONEN = 1 << 0;

    /**
     * User hat Zugriff auf alle offentlichen und privaten Wissen
     */
    public final static int RECHT_WISSEN = 1 << 1;

    /**
     * User hat Berechtigung fremde Tickets und alle Berichte zu sehen.
     */
    public final static int RECHT_BERICHTE = 1 << 4;

    /**
     * User hat Zugriff auf die Bestandsverwaltung
     */
    public final static int RECHT_BESTANDMAN = 1 << 2;

    /**
     * User kann Benutzer verwalten
     */
    public final static int RECHT_USERS = 1 << 3;

    /**
     * User kann Textbausteine anlegen/loeschen/bearbeiten
     */
    public final static int RECHT_TEXTBAUSTEINE = 1 << 7;

    /**
     * User hat Zugriff auf Wissen anderer Benutzer
     */
    public final static int RECHT_WISSEN_PRIVAT = 1 << 5;

    /**
     * User kann Wissensseiten loeschen
     */
    public final static int RECHT_WISSEN_LOESCHEN = 1 << 6;

    /**
     * Benutzer hat nur Leserechte auf Bestand
     */
    public final static int RECHT_BESTAND_NUR_LESEN = 1 << 8;
    /**
     * Benutzer hat keine Zugriff auf die Dispatchansicht
     */
    public final static int RECHT_DISP_NO_BEARB = 1 << 9; // Benutzer hat keine Zugriff auf die Dispatchansicht
    /**
     * Benutzer hat keine Zugriff auf die Dispatchansicht
     */
    public final static int RECHT_DISP_NO_LESEN = 1 << 10;
    
    /**
     * Benutzer hat Zugriff auf die itil definition eines Tickets
     */
    public final static int RECHT_ITIL_DEFINITION = 1 << 11;
    /**
     * Benutzer dürfen nur minderschwere Meldungen loeschen, neue erzeugen und eventelle Plananderungen durchführen
     */
    public final static int RECHT_ITIL_PRODECTED = 1 << 12;
    /** 
     * Benutzer hat Zugriff auf Verlinkung Tickets
     */
    public final static int RECHT_ITIL_LINKING = 1 << 14;
    
    /**
     * Spezialuser darf nicht geloescht werden
     */
    public final static int RECHT_SPEZIAL_USER = 1 << 13;
    
    /**
     * User hat Zugriff auf alle offentlichen und privaten Wissen an allen Orten
     */
    public final static int RECHT_WISSEN_ALLEORTE = 1 << 17;
    
    /**
     * User darf Vorlagen bearbeiten
     */
    public final static int RECHT_VORLAGEN = 1 << 18;
    
    /** 
     * User hat Zugriff auf alle Aktionen
     */
    public final static int RECHT_ALLE_AKTIONEN = 1 << 16;
   
    /**
     * User hat Zugriff auf  Verlinkung Tickets.
     */
    public final static int RECHT_FREE_LINKING = 1 << 15;
    
    /**
     * Bit set of RECHT_ constants, which may be combined with "|". Each constant uses its own bit
     * from 1 << 0 up to 1 << 18, declared out of order, so a new right needs 1 << 19 or higher. 0
     * means no rights.
     */
    private int permissions = 0;

    /**
     * Kept apart from the bit set; hasPermissons never looks at it.
     */
    private boolean dispatcher = false;

    private boolean resourceMember = false;

    /**
     * @param dispatcher the dispatcher to set
     */
    public void setDispatcher(boolean dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * @param permissions the permissions to set
     */
    public void setPermissions(int permissions) {
        // Replaces the whole bit set; earlier bits are not merged in.
        this.permissions = permissions;
    }

    /**
     * @return the permissions
     */
    public int getPermissions() {
        return permissions;
    }

    /**
     * @return the dispatcher
     */
    public boolean isDispatcher() {
        return dispatcher;
    }

    /**
     * @param permission die zu pruefenden Rechte
     * @return true wenn alle Rechte vorhanden
     */
    public boolean hasPermissons(int permission) {
        // True only if every bit of the argument is set. With permissions 5 (bits 0 and 2) and
        // argument 3 (bits 0 and 1), 5 & 3 = 1, which differs from 3, so the result is false. An
        // argument of 0 always gives true.
        return (permissions & permission) == permission;
    }

    /**
     * @param  member true if the user can be a member of a resource.
     */
    public void setResourceMember(boolean member) {
        resourceMember = member;
    }

    /**
     * @return true if the user can be a member of a resource.
     */
    public boolean isResourceMember() {
        return resourceMember;
    }
}
