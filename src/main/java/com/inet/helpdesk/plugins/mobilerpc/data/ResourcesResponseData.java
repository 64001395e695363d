package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.resource.Resource;

import java.util.ArrayList;

/**
 * Holds the resource list as given, null until set.
 */
public class ResourcesResponseData {

    private ArrayList<Resource> resources;

    /**
     * Set the resources
     *
     * @param list The resources
     */
    public void setResourceList(ArrayList<Resource> list) {
        resources = list;
    }

    /**
     * Get the resources
     *
     * @return The resources
     */
    public ArrayList<Resource> getResourceList() {
        return resources;
    }
}
