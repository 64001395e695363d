package com.inet.helpdesk.shared.rpc;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 *
 * An entry for the user autocomplete list.
 */
public class UserListEntry implements Serializable {

    /**
     * Keep this value while the serialized form stays compatible. Changing it makes entries
     * serialized earlier fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String idName;

    /**
     * The annotation is not enforced at runtime. The protected no-argument constructor leaves this
     * field null until deserialization sets it.
     */
    @Nonnull
    private String displayText;

    private String detailDisplayText;

    private UserListEntryType entryType;

    /**
     * Default constructor for serialization, do not use.
     */
    protected UserListEntry() {
    }

    /**
     * Create a new element for an UserListEntry
     *
     * @param idName the technical id (name) (e.g. a user, group or location name)
     * @param firstLine the searchable name of the entry (e.g. a user, group or location name)
     * @param secondLine extra information for the UserScroll panel (e.g. a login name, a department or a city)
     * @param entryType the type of entry (User, Group, Location or EXTRA)
     */
    public UserListEntry(String idName, @Nonnull String firstLine, String secondLine, UserListEntryType entryType) {
        // No values are checked here. idName may be null for types that carry their own type id.
        this.idName = idName;
        this.displayText = firstLine;
        this.detailDisplayText = secondLine;
        this.entryType = entryType;
    }

    /**
     * @return the technical identifying name of the entry
     */
    public String getIdName() {
        return idName;
    }

    /**
     * get the first line that will be shown in the box directly.
     *
     * @return the entry text
     */
    @Nonnull
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Get a second text that will be appended to the first line in the suggestion box(Includes location and deparment)
     *
     * @return a second text that will be appended to the first line in the suggestion box(Includes location and
     *         deparment)
     */
    public String getDetailDisplayText() {
        return detailDisplayText;
    }

    /**
     * Get the type of item, e.g. GROUP,LOCATION or CONTACT
     *
     * @return the type of item, e.g. GROUP,LOCATION or CONTACT
     */
    public UserListEntryType getEntryType() {
        return entryType;
    }

    /**
     * Sets the first line of the display box. E.g. when adding a user from name and email the info is generated here
     *
     * @param firstLine Text to set as first line
     */
    public void setFirstLine(@Nonnull String firstLine) {
        // This writes the same field that getDisplayText returns. setSecondLine likewise writes
        // the field behind getDetailDisplayText.
        this.displayText = firstLine;
    }

    /**
     * @param secondLine set the second line of the suggest box
     */
    public void setSecondLine(String secondLine) {
        this.detailDisplayText = secondLine;
    }

    /**
     * The types of user list entries. LOCATION, GROUP and USER are add constants for the communication and identifying
     * the types on both sides. ADD means the add menu entries (open wizard) NORESULT means that no entry was found that
     * fits.
     *
     */
    public enum UserListEntryType {
                                          /**
                                           * an useraccount/mail or other method
                                           */
                                          User(null),
                                          /**
                                           * group
                                           */
                                          Group(null),
                                          /**
                                           * location
                                           */
                                          Location(null),
                                          /**
                                           * tag
                                           */
                                          Tag("-5"),
                                          /**
                                           * nothing
                                           */
                                          NoResults("-1"),
                                          /**
                                           * add new customer wizard
                                           */
                                          AddNew("-2"),
                                          /**
                                           * other information(e.g. waiting for database)
                                           */
                                          Information("-3"),
                                          /**
                                           * entry for editbox with own email address.
                                           */
                                          CustomEntry("-4"); // text from editboxes is also used

        /**
         * This is null for User, Group and Location, which are identified by idName. Every other
         * constant has its own fixed negative string, from "-1" to "-5". UserListEntry2 returns
         * that string in place of the id name, so the strings must stay distinct.
         */
        private String typeID;

        /**
         * Creates a UserListEntrytype, that represents the location, group and user type, which can be chosen for CC
         * and TO.
         *
         * @param typeID the String id, the identifies the type and marks it as non-selectable.
         */
        private UserListEntryType(String typeID) {
            this.typeID = typeID;
        }

        /**
         * @return an String ID for the type
         */
        public String getTypeId() {
            return typeID;
        }
    }
}
