package com.inet.helpdesk.core.model.resource;

import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A Resource is a logical unit that can contain tickets and child resources.
 */
public class Resource extends AbstractData
{
  private static final long serialVersionUID = 1L;

  /**
   * Never null after either constructor. getChildren hands out this same list, so callers that
   * change it change this resource's tree.
   */
  private ArrayList<Resource> children;

  /**
   * Stays -1 until setVersion is called.
   */
  private int version = -1;
  private int numberOfTickets;
  private int unreadCount;

  /**
   * Creates a new empty resource.
   */
  public Resource()
  {
    this.children = new ArrayList<Resource>();
  }

  /**
   * Creates a new Resource.
   * @param resourceId The id of the resource.
   * @param parentResourceId The id of the parent Resource.
   * @param displayName The name that is displayed to the user.
   * @param numberOfTickets The number of tickets in the resource.
   * @param unreadCount The number of unread tickets.
   */
  public Resource(int resourceId, int parentResourceId, String displayName, int numberOfTickets, int unreadCount)
  {
    super(resourceId, parentResourceId, displayName);
    this.numberOfTickets = numberOfTickets;
    this.unreadCount = unreadCount;
    this.children = new ArrayList<Resource>();
  }

  /**
   * Add a child to the resource.
   * @param resource Child Resource to add.
   */
  public void addChild(Resource resource)
  {

    // A null child is ignored, so this method never puts null into the list.
    if (resource != null)
      this.children.add(resource);
  }

  /**
   * Get all children of the resource.
   * @return An ArrayList of all Resources contained in this Resource.
   */
  public ArrayList<Resource> getChildren()
  {
    return this.children;
  }

  /**
   * Get the total count of all tickets in the resource.
   * @return The number of tickets in the resource.
   */
  public int getTotalCount()
  {
    return this.numberOfTickets;
  }

  /**
   * Get the count of all unread tickets.
   * @return The number of unread tickets.
   */
  public int getUnreadCount()
  {
    return this.unreadCount;
  }

  /**
   * Sorts the Resources and recalculates the ticket counts. If the writable attribute is not set on a resource
   * and its parent is not writable, the resource won't be writable. For the root resources parentWritable should be null.
   * @param parentWritable whether the parent is writable or not (if that matters)
   * @param loggedInUserDisplayName the display name of the current logged in user (sorted first)
   */
  @Override
  public void updateTreeData(Boolean parentWritable, final String loggedInUserDisplayName)
  {

    ArrayList<Resource> children = this.children;
    // Sorts only the direct children. Each child sorts its own children in the recursive call
    // below.
    Collections.sort(children, new Comparator<Resource>() {
      @Override
      public int compare(Resource res1, Resource res2)
      {

        // First sort by type
        if (res1.getTypeId() != res2.getTypeId()) {
          // When types differ, a child whose type differs from this resource's type goes before
          // one of the same type.
          if (res1.getTypeId() != Resource.this.getTypeId()) {
            return -1;
          } else {
            return 1;
          }
        }

        // ITIL master types first
        if (res1.getTypeId() == 7) {
          // For type 7, children with RESOURCE_ITILMASTERTYPE set come first, and a missing value
          // counts as false.
          Boolean master2 = (Boolean)res2.getData(Field.RESOURCE_ITILMASTERTYPE, Boolean.FALSE);
          Boolean master1 = (Boolean)res1.getData(Field.RESOURCE_ITILMASTERTYPE, Boolean.FALSE);
          if (master2.booleanValue() != master1.booleanValue())
            return master2.booleanValue() ? -1 : 1;
          if (res1.getId() == res2.getId())
            return 0;

        }

        // Sort by id (descending)
        if (res1.getTypeId() == 2) {
          // Type 2 children order by id, highest first. For example, ids 4 and 9 put 9 before 4.
          return res2.getId() - res1.getId();
        }

        // Second by display name (ignoring case)
        String res1DisplayName = res1.getDisplayName() == null ? "" : res1.getDisplayName();
        String res2DisplayName = res2.getDisplayName() == null ? "" : res2.getDisplayName();
        // For type 9, a child named exactly like the logged-in user goes first. This match is
        // case-sensitive, unlike the fallback below.
        if (res1.getTypeId() == 9) {
          if (res1DisplayName.equals(loggedInUserDisplayName)) {
            return -1;
          } else if (res2DisplayName.equals(loggedInUserDisplayName)) {
            return 1;
          }
        }
        return res1DisplayName.compareToIgnoreCase(res2DisplayName);
      }
    });

    // check whether the resource includes writable information
    Boolean writable = (Boolean)getData(Field.RESOURCE_WRITABLE, null);
    // Roots, resources with their own writable value and children of writable parents pass their
    // own value, possibly null, to their children. Otherwise parentWritable stays false, so a
    // subtree under a non-writable parent becomes non-writable unless a resource sets its own
    // value.
    if (parentWritable == null || writable != null || parentWritable) {
      parentWritable = writable;
    } else {
      setWriteable(false); // parent is not writable and this resource has no own writable information
    }

    // Children are updated before their counts are read, so totals cover the whole subtree. A
    // child with 3 tickets and a grandchild with 2 reports 5, and a parent with 1 of its own ends
    // at 6.
    if (children.size() > 0) {
      // With no writable value to pass down, this resource stays writable only if at least one
      // child ends up writable.
      if (parentWritable == null) {
        boolean hasWritableChildren = false;
        for (Resource resource : children) {
          resource.updateTreeData(parentWritable, loggedInUserDisplayName);
          hasWritableChildren |= resource.isWriteable(); // any child resource is writable -> this resource is also writable
          numberOfTickets += resource.getTotalCount();
          unreadCount += resource.getUnreadCount();
        }
        if (!hasWritableChildren)
          setWriteable(false);
      } else {
        for (Resource resource : children) {
          resource.updateTreeData(parentWritable, loggedInUserDisplayName);
          numberOfTickets += resource.getTotalCount();
          unreadCount += resource.getUnreadCount();
        }
      }
    }
  }

  /**
   * Get the Child Resource that matches the given id.
   * @param childId Id of the Resource to get.
   * @return The Resource that matches the childId or null, if no such Resource exists.
   */
  public Resource getChildByID(int childId)
  {
    // Searches direct children only, not deeper levels. The first child with a matching id wins.
    for (Resource resource : children) {
      if (resource.getId() == childId)
        return resource;
    }
    return null;
  }

  @Override
  public String toString()
  {
    return "Resource: type=" + getTypeId() + ", id=" + getId() + ", name=" + getDisplayName();
  }

  /**
   * Set the version of the resource.
   * @param version version
   */
  public void setVersion(int version)
  {
    this.version = version;

  }

  /**
   * Get the version of the resource.
   * @return version
   */
  public int getVersion()
  {
    return this.version;
  }
}
