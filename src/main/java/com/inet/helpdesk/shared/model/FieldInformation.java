/*
 * Maps field names to display names for one language, filled through addFieldDisplayName. Lookups
 * fall back to the matching Field constant's database key and then to the name itself.
 */
package com.inet.helpdesk.shared.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the display names of fields for a language.
 */
public class FieldInformation implements Serializable {
    private static final long serialVersionUID = 1L;
    private HashMap<String, String> displayNames = new HashMap<String, String>();
    private final String language;

    @SuppressWarnings("unused")
    private FieldInformation() {
        this.language = "de";
    }

    public FieldInformation(String language) {
        this.language = language;
    }

    public void addFieldDisplayName(String value, String displayName) {
        displayNames.put(value, displayName);
    }

    /**
     * A mapped name wins, then Field.valueOf(value).getKey(), which can be null for constants
     * without a key. An unknown name is returned unchanged, while a null name that is absent from
     * the map makes valueOf throw NullPointerException.
     */
    public String getFieldDisplayName(String value) {
        String displayName = displayNames.get(value);
        if (displayName != null) {
            return displayName;
        }
        try {
            return Field.valueOf(value).getKey();
        } catch (IllegalArgumentException iae) {
            // ignore
        }

        return value;
    }

    /**
     * Returns the live map, so changes made through it affect later lookups.
     */
    public HashMap<String, String> getDisplayNames() {
        return displayNames;
    }

    public String getLanguage() {
        return language;
    }
}
