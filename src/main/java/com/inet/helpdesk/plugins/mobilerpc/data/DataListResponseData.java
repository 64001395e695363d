package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.general.Entry;

import java.util.ArrayList;

/**
 * Holds the entry list as given, null until set.
 */
public class DataListResponseData {

    private ArrayList<Entry> resources;

    /**
     * Set the resources
     *
     * @param list The entries
     */
    public void setResourceList(ArrayList<Entry> list) {
        resources = list;
    }

    /**
     * Get the entries
     *
     * @return The entries
     */
    public ArrayList<Entry> getResourceList() {
        return resources;
    }
}
