/*
 * Models a resource as a tree node that holds lists of its customers and child resources, plus
 * deleted and writeable flags. Callers build the tree by adding customers and sub-resources one at
 * a time. The flags are set separately through their setters.
 */
package com.inet.helpdesk.android.service.handler.datav1;

import java.io.Serializable;
import java.util.ArrayList;

public class ResourceV1 implements Serializable {

  private static final long serialVersionUID = 1L;

  private int                       resourceId;
  private String                    displayName;
  /**
   * Both lists start empty rather than null, so addCustomer and addResource can append without
   * first creating the list.
   */
  private ArrayList<CustomerV1>     customers      = new ArrayList<>();
  private ArrayList<ResourceV1>     resources      = new ArrayList<>();
  private boolean                   deleted;
  private boolean                   writeable;

  /**
   * Default constructor.
   */
  @SuppressWarnings("unused")
  public ResourceV1() {

  }

  public ResourceV1(int resourceId, String displayName) {
    this.resourceId = resourceId;
    this.displayName = displayName;
  }


  /**
   * Null arguments are ignored, so this method never adds a null entry. The same customer passed
   * twice is appended twice.
   */
  public void addCustomer(CustomerV1 customer) {
    if (customer != null) {
      this.customers.add(customer);
    }
  }


  public ArrayList<CustomerV1> getCustomers() {
    return customers;
  }


  public void addResource(ResourceV1 resource) {
    if (resource != null) {
      this.resources.add(resource);
    }
  }

  /**
   * Returns the live list, so changes the caller makes alter this resource's children.
   */
  public ArrayList<ResourceV1> getResources() {
    return resources;
  }

  public int getId() {
    return resourceId;
  }

  /**
   * Replaces a null name with an empty string each time it is read, while the stored field itself
   * may stay null.
   */
  public String getDisplayName() {
    return displayName == null ? "" : displayName;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }


  public boolean isDeleted() {
    return deleted;
  }


  public void setWriteable(boolean writeable) {
    this.writeable = writeable;
  }


  public boolean isWriteable() {
    return writeable;
  }


}
