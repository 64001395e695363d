package com.inet.helpdesk.shared.rpc;

import javax.annotation.Nonnull;

/**
 * An entry for the user autocomplete list.
 */
public class UserListEntry2 extends UserListEntry {

    private String toolTipText;

    private String userDisplayText;

    /**
     * Used for deserialization only.
     */
    private UserListEntry2() {
        super();
    }

    /**
     * Create a new element for an UserListEntry
     *
     * @param idName the technical id (name) (e.g. a user, group or location name)
     * @param userText the userText that can be unified or empty
     * @param shortDisplay the searchable name of the entry (e.g. a user, group or location name)
     * @param detailDisplay extra information for the UserScroll panel (e.g. a login name, a department or a city)
     * @param entryType the type of entry (User, Group, Location or EXTRA)
     */
    public UserListEntry2(String idName, String userText, @Nonnull String shortDisplay, String detailDisplay,
            UserListEntryType entryType) {
        super(idName, shortDisplay, detailDisplay, entryType);
        // userText is kept only for User entries, and it may be null there. Every other type gets
        // an empty string.
        if (entryType == UserListEntryType.User) {
            this.userDisplayText = userText;
        } else {
            this.userDisplayText = "";
        }
    }

    /**
     * Get a third text that will be appended to the first and the second line in the suggestion box
     *
     * @return a third text that will be appended to the first and the second line in the suggestion box
     */
    public String getUserDisplayText() {
        return userDisplayText;
    }

    /**
     * @return the tooltip text
     */
    public String getToolTipText() {
        // A null value maps to "", so callers never see null.
        return toolTipText == null ? "" : toolTipText;
    }

    /**
     * @param tooltipText the tooltipe text to set
     */
    public void setToolTipText(String tooltipText) {
        this.toolTipText = tooltipText;
    }

    @Override
    public String getIdName() {
        // The entry type must be non-null, because switching on null throws NullPointerException.
        switch (super.getEntryType()) {
            case Location:
            case Group:
            case User:
                return super.getIdName();
            default:
                // Non-selectable types answer with their type id instead of a name, for example
                // NoResults gives "-1".
                return super.getEntryType().getTypeId();
        }
    }

    @Nonnull
    public String getFirstLine() {
        // This is an alias of getDisplayText, and getSecondLine is an alias of
        // getDetailDisplayText.
        return super.getDisplayText();
    }

    public String getSecondLine() {
        return super.getDetailDisplayText();
    }
}
