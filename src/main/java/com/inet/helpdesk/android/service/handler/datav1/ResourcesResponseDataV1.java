/*
 * Wraps the resource list sent back to the client. The list stays null until setResourceList is
 * called, and only its reference is stored.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import java.util.ArrayList;

public class ResourcesResponseDataV1 {


  private ArrayList<ResourceV1> resources;

  public void setResourceList(ArrayList<ResourceV1> resources) {
    this.resources = resources;
  }
  
  public ArrayList<ResourceV1> getResourceList() {
    return resources;
  }

  
}
