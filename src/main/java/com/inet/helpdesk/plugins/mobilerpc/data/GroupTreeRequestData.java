package com.inet.helpdesk.plugins.mobilerpc.data;

public class GroupTreeRequestData extends AbstractRequestData {

    /**
     * The client's version is compared with the server's. -1 is the value when none was given, and
     * the two group types are then 0.
     */
    private int version;
    private int firstGroupType;
    private int secondGroupType;

    public GroupTreeRequestData() {
        version = -1;
    }

    /**
     * Constructor.
     *
     * @param firstGroupType resource type for the first level
     * @param secondGroupType resource type for the second level
     * @param serverVersion The current server version. If we have a different version an update is necessary.
     */
    public GroupTreeRequestData(int firstGroupType, int secondGroupType, int serverVersion) {
        this.firstGroupType = firstGroupType;
        this.secondGroupType = secondGroupType;
        this.version = serverVersion;
    }

    /**
     * Get the resource type for the first level.
     *
     * @return the resource type for the first level
     */
    public int getPrimaryType() {
        return firstGroupType;
    }

    /**
     * Get the resource type for the second level.
     *
     * @return the resource type for the second level
     */
    public int getSecondaryType() {
        return secondGroupType;
    }

    /**
     * Get the resource version.
     *
     * @return the resource version.
     */
    public int getVersion() {
        return version;
    }
}
