package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.core.model.resource.Resource;

import java.util.ArrayList;

/**
 * Resources stay null and version stays -1 until they are set. The list is stored without a copy.
 */
public class GroupTreeResponseData {
    private ArrayList<Resource>  resources;
    private int  version;

    /**
     * Constructor.
     */

    public GroupTreeResponseData() {
        version = -1;
    }

    /**
     * Set the resources.
     *
     * @param resources The resources
     */
    public void setResourceList(ArrayList<Resource> resources) {
        this.resources = resources;
    }

    /**
     * Get the resources.
     *
     * @return The resources
     */
    public ArrayList<Resource> getResourceList() {
        return resources;
    }

    /**
     * Set the resource version.
     *
     * @param serverVersion The resource version
     */
    public void setVersion(int serverVersion) {
        this.version = serverVersion;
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
