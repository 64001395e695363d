package com.inet.helpdesk.plugins.mobilerpc.data;

public class ResourceRequestData extends AbstractRequestData {

    /**
     * Both types stay 0 with the no-argument constructor.
     */
    private int firstGroupType;
    private int secondGroupType;

    public ResourceRequestData() {
    }

    /**
     * Constructor.
     *
     * @param firstGroupType resource type for the first level
     * @param secondGroupType resource type for the second level
     */
    public ResourceRequestData(int firstGroupType, int secondGroupType) {
        this.firstGroupType = firstGroupType;
        this.secondGroupType = secondGroupType;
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
}
