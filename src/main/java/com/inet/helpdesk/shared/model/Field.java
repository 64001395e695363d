/*
 * Lists the user, ticket and resource fields, each tied to the Java type of its value and,
 * depending on the constructor used, a database key, a language key or a numeric language set ID;
 * any attribute not given stays null, or -1 for the set ID. DataField stores a constant by its
 * name() and resolves it back with valueOf, and User matches entries by comparing these constants
 * by identity, so a renamed constant no longer resolves from names stored earlier.
 * getStringRepresentation turns a field value into text by its runtime type.
 */
package com.inet.helpdesk.shared.model;

import com.inet.helpdesk.android.content.TblUser;

import java.util.Date;

/**
 * Enum of all known user, ticket and resource fields.
 */
public enum Field {
    /**
     * The key "UsrID" is also used by TICKETDATA_OWNER, so a key alone does not lead back to a
     * single constant.
     */
    USERDATA_USERID("UsrID", Integer.class),
    USERDATA_USERNAME("Username", "Username", String.class),
    USERDATA_FIRSTNAME("Vorname", "Vorname", String.class),
    USERDATA_LASTNAME("Nachname", "Nachname", String.class),
    USERDATA_DISPLAYNAME("displayname", String.class),
    USERDATA_LANGUAGE("SprID", "SprID", String.class),
    USERDATA_TELEPHONE("Telefon", "Telefon", String.class),
    /**
     * Email addresses are held as a String[], which getStringRepresentation joins into one string.
     */
    USERDATA_EMAIL("Email", "Email", String[].class),
    /**
     * The int argument picks the constructor that sets languageSetID, so languageKey stays null
     * for this constant and those like it.
     */
    USERDATA_LOCATION("GebID", 1, Integer.class),
    USERDATA_LOCATION_DISPLAYNAME("GebIDDisplayname", 1, String.class),
    USERDATA_GROUP("BgrID", 16, Integer.class),
    USERDATA_GROUP_DISPLAYNAME("BgrIDDisplayname", 16, String.class),
    USERDATA_ROOM("Zimmer", 43, String.class),
    USERDATA_DEPARTMENT("Abteilung", 45, String.class),
    USERDATA_COSTCENTRE("Kostenstelle", 46, String.class),
    USERDATA_USERFIELD1("Frei1", 2, String.class),
    USERDATA_USERFIELD2("Frei2", 3, String.class),
    USERDATA_USERFIELD3("Frei3", 4, String.class),
    USERDATA_USERFIELD4("Frei4", 5, String.class),
    USERDATA_USERFIELD5("Frei5", 6, String.class),
    USERDATA_USERFIELD6("Frei6", 7, String.class),
    USERDATA_COMPUTERNAME("Computername", 44, String.class),
    USERDATA_LUMPSUM1("Pauschale1", 22, Double.class),
    USERDATA_LUMPSUM2("Pauschale2", 23, Double.class),
    USERDATA_LUMPSUM3("Pauschale3", 24, Double.class),

    /**
     * TICKETDATA_ORDERID shares the language key "Men13" with this constant.
     */
    TICKETDATA_TICKETID("BunID", "Men13", Integer.class),
    TICKETDATA_ORDERID("aufidxxx", "Men13", String.class),
    TICKETDATA_RESOURCEID("ResID", "ResID", Integer.class),
    TICKETDATA_RESOURCEID_DISPLAYNAME("ResIDDisplayname", "ResID", String.class),
    TICKETDATA_STATUSID("Status", "StatusBezeichnung", Integer.class),
    TICKETDATA_PRIORITYID("PriID", 14, Integer.class),
    TICKETDATA_SUBJECT("DerBetreff", "DerBetreff", String.class),
    /**
     * The owner is stored as a {@link User}.
     */
    TICKETDATA_OWNER("UsrID", "Inquirer", User.class),
    TICKETDATA_PREVIEW("Auftrag", "Auftrag", String.class),
    TICKETDATA_CATEGORY("Betreff", 15, String.class),
    /**
     * Constants built with only a type have a null key, so FieldInformation.getFieldDisplayName
     * returns null for their names instead of falling back to the name itself.
     */
    TICKETDATA_REQUESTMAILACCOUNT(String.class),
    TICKETDATA_INQUIRYDATE("AnfrageDatum", "Men12", Date.class),
    TICKETDATA_LASTMODIFIED("BearbeitungsDatum", "Men8", Date.class),
    TICKETDATA_LASTTEXTEDITOR("Bearbeiter", "Men7", String.class),
    TICKETDATA_WORKFLOWTICKETID(Integer.class),

    TICKETDATA_TICKETFIELD1("BunFeld1", 17, String.class),
    TICKETDATA_TICKETFIELD2("BunFeld2", 18, String.class),
    TICKETDATA_TICKETFIELD3("BunFeld3", 19, String.class),
    TICKETDATA_TICKETFIELD4("BunFeld4", 20, String.class),
    TICKETDATA_TICKETFIELD5("BunFeld5", 21, String.class),
    TICKETDATA_TICKETFIELD6("BunFeld6", 26, String.class),
    TICKETDATA_TICKETFIELD7("BunFeld7", 27, String.class),
    TICKETDATA_SPECIALFIELD("spezFeld", 13, String.class),
    TICKETDATA_DEADLINE("DeadlineZeit", "DeadlineZeit", Date.class),
    TICKETDATA_ITILID("ItiID", 29, Integer.class),
    TICKETDATA_CLASSIFICATIONID("KlaID", 25, Integer.class),

    TICKETDATA_HASATTACHMENTS("Anlagen", Boolean.class),
    TICKETDATA_DUETIME("Sollzeit", 51, Integer.class),
    TICKETDATA_KNOWLEDGEBASE("Wissensbasis", "Wissensbasis", Integer.class),
    TICKETDATA_AUTOMAILING("TICKETDATA_AUTOMAILING", "Automails", Integer.class),
    TICKETDATA_DISPATCHERID("DisID", Integer.class),
    TICKETDATA_SUMTIMES("SummeZeit", "Zeiten", Integer.class),
    TICKETDATA_MASTERTICKET(Boolean.class),

    /**
     * {@link Resource} is readable for the session
     */
    RESOURCE_READABLE("RESOURCE_READABLE", Boolean.class),

    /**
     * {@link Resource} is writable for the session
     */
    RESOURCE_WRITABLE("RESOURCE_WRITABLE", Boolean.class),

    /**
     * {@link Resource} is deleted or not
     */
    RESOURCE_DELETED("RESOURCE_DELETED", Boolean.class),

    RESOURCE_IMAGEURL("RESOURCE_IMAGEURL", String.class),

    RESOURCE_GROUPTYPEID("RESOURCE_GROUPTYPEID", String.class),

    RESOURCE_ITILMASTERTYPE("RESOURCE_ITILMASTERTYPE", Boolean.class),
    ;

    private String key;
    private String languageKey;
    /**
     * -1 marks a field with no language set; only the constructor that takes an int overwrites it.
     */
    private int languageSetID = -1;
    private Class<?> classType;

    Field(Class<?> classType) {
        this.classType = classType;
    }

    Field(Class<?> classType, String languageKey) {
        this.classType = classType;
        this.languageKey = languageKey;
    }

    Field(String key, Class<?> classType) {
        this.key = key;
        this.classType = classType;
    }

    Field(String key, String languageKey, Class<?> classType) {
        this.key = key;
        this.languageKey = languageKey;
        this.classType = classType;
    }

    Field(String key, int languageSetID, Class<?> classType) {
        this.key = key;
        this.languageSetID = languageSetID;
        this.classType = classType;
    }

    /**
     * Returns the internal DB key/name.
     * 
     * @return the key
     */
    public String getKey() {
        return key;
    }

    public int getLanguageSetID() {
        return languageSetID;
    }

    public String getLanguageKey() {
        return languageKey;
    }

    /**
     * Gets the class type of the field.
     * 
     * @return the class type of the field.
     */
    public Class<?> getClassType() {
        return classType;
    }

    /**
     * Checks the types in order: User, String[], Date, then null, then anything else; because
     * instanceof is false for null, the null test is reached only after every typed branch has
     * been skipped.
     */
    public static String getStringRepresentation(Object data) {
        if (data instanceof User) {
            return TblUser.getUserNameOrID((User)data);
        } else if (data instanceof String[]) {
            StringBuilder sb = new StringBuilder();
            String[] arr = (String[])data;
            for (String item : arr) {
                // A separator goes in only once the builder holds text, so {"a@x", "b@y"} gives
                // "a@x; b@y", an empty array gives "", and {"", "b"} gives "b" because the empty
                // first item leaves the builder empty.
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(item);
            }
            return sb.toString();
        } else if (data instanceof Date) {
            // Dates become their epoch milliseconds as a decimal string, so new Date(0) gives "0".
            return String.valueOf(((Date)data).getTime());
        } else if (data == null) {
            return null;
        } else {
            // Other values go through String.valueOf, so Integer 5 gives "5" and Boolean.TRUE
            // gives "true".
            return String.valueOf(data);
        }
    }
}
