package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Request for the values of one group type, e.g. all resources.
 */
public class DataListRequestData extends AbstractRequestData {

    private int groupType;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
    private DataListRequestData() {
    }

    /**
     * Constructor.
     *
     * @param groupType the group type of the values
     */
    public DataListRequestData(int groupType) {
        this.groupType = groupType;
    }

    /**
     * Get the group type.
     *
     * @return the group type of the values
     */
    public int getGroupType() {
        return groupType;
    }
}
