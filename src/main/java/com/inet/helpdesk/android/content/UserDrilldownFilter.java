/*
 * Serializable value describing one drilldown filter: an entry type, a key, a display name and an
 * image resource ID. Equality and hashing use only type and key, so two filters that differ just
 * in display name or icon count as the same filter, for example in hash-based collections.
 */
package com.inet.helpdesk.android.content;

import com.inet.helpdesk.shared.rpc.UserListEntry;

import java.io.Serializable;

public class UserDrilldownFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private String displayName;
    private int imageResourceID;
    private UserListEntry.UserListEntryType type;
    
    public UserDrilldownFilter(UserListEntry.UserListEntryType type, String key, String displayName, int imageResourceID) {
        super();
        this.type = type;
        this.key = key;
        this.displayName = displayName;
        this.imageResourceID = imageResourceID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getImageResourceID() {
        return imageResourceID;
    }

    public String getKey() {
        return key;
    }
    
    public UserListEntry.UserListEntryType getType() {
        return type;
    }
    
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof UserDrilldownFilter)) {
            return false;
        }
        UserDrilldownFilter other = (UserDrilldownFilter) object;
        if (type != other.type) {
            return false;
        }
        // Null keys are equal to each other and to nothing else.
        if (key == null ? other.key != null : !key.equals(other.key)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null hashing as 0, so equal filters get equal
        // hash codes.
        int result = type == null ? 0 : type.hashCode();
        result = 31 * result + (key == null ? 0 : key.hashCode());
        return result;
    }
}
