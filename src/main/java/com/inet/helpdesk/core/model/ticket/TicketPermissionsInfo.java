package com.inet.helpdesk.core.model.ticket;

import java.io.Serializable;
import java.util.ArrayList;

/**
 *
 * Class containing information about a users permissions.
 *
 */
public class TicketPermissionsInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Null on an instance made by the no-argument constructor.
   */
  private ArrayList<TicketPermission> permissions;

  @SuppressWarnings("unused")
  private TicketPermissionsInfo()
  {
    super();
  }

  /**
   * Define the permission flags for tickets.
   * 
   * @param editable if editable
   * @param finishable if finishable
   * @param answerable if answerable
   * @param escalatable if escalatable
   * @param readable if readable
   */
  public TicketPermissionsInfo(boolean editable, boolean finishable, boolean answerable, boolean escalatable, boolean readable)
  {
    // These flags never add DELETABLE or COMMENTABLE. Use addPermission for those.
    super();
    this.permissions = new ArrayList<TicketPermission>();
    if (editable)
      this.permissions.add(TicketPermission.EDITABLE);
    if (finishable)
      this.permissions.add(TicketPermission.FINISHABLE);
    if (answerable)
      this.permissions.add(TicketPermission.ANSWERABLE);
    if (escalatable)
      this.permissions.add(TicketPermission.ESCALATABLE);
    if (readable)
      this.permissions.add(TicketPermission.READABLE);
  }

  /**
   * 
   * Defines the possible permissions for tickets
   */
  public enum TicketPermission
  {
    /**
     * the ticket can be edited
     */
    EDITABLE,
    /**
     * the ticket can be finished
     */
    FINISHABLE,
    /**
     * the ticket can be answered
     */
    ANSWERABLE,
    /**
     * the ticket can be escalated
     */
    ESCALATABLE,
    /**
     * the ticket can be read
     */
    READABLE,
    /**
     * the ticket can be deleted 
     */
    DELETABLE,
    /**
     * the ticket can be commented
     */
    COMMENTABLE,
  }

  /**
   * Define the allowed permissions
   * @param permissions the permissions
   */
  public TicketPermissionsInfo(ArrayList<TicketPermission> permissions)
  {
    super();
    // The caller's list is kept without copying, so later changes to it change these permissions.
    this.permissions = permissions;
  }

  /**
   * Add an additional permission flag
   * @param permission the permission 
   */
  public void addPermission(TicketPermission permission)
  {
    // Duplicates are not checked, so adding EDITABLE twice stores it twice.
    permissions.add(permission);
  }

  /**
   * Is the permission to answer set
   * @return true of the answer permission is set
   */
  public boolean isAnswerable()
  {
    return permissions.contains(TicketPermission.ANSWERABLE);
  }

  /**
   * Is the permission to edit set
   * @return true of the edit permission is set
   */
  public boolean isEditable()
  {
    return permissions.contains(TicketPermission.EDITABLE);
  }

  /**
   * Is the permission to finish set
   * @return true of the finish permission is set
   */
  public boolean isFinishable()
  {
    return permissions.contains(TicketPermission.FINISHABLE);
  }

  /**
   * Is the permission to escalate set
   * @return true of the escalate permission is set
   */
  public boolean isEscalatable()
  {
    return permissions.contains(TicketPermission.ESCALATABLE);
  }

  /**
   * Is the permission to read set
   * @return true of the read permission is set
   */
  public boolean isReadable()
  {
    return permissions.contains(TicketPermission.READABLE);
  }

  /**
   * Is the permission to delete set
   * @return true of the delete permission is set
   */
  public boolean isDeletable()
  {
    return permissions.contains(TicketPermission.DELETABLE);
  }

  /**
   * Is the permission to comment set
   * @return true of the comment permission is set
   */
  public boolean isCommentable()
  {
    return permissions.contains(TicketPermission.COMMENTABLE);
  }

  /**
   * Get all permissions
   * @return all permissions
   */
  public ArrayList<TicketPermission> getPermissions()
  {
    // Returns the live list.
    return permissions;
  }

  @Override
  public boolean equals(Object o)
  {
    // Compares as sets and ignores order, so [EDITABLE, READABLE] equals [READABLE, EDITABLE]. Two
    // null lists are equal, and null against non-null is not.
    if (o instanceof TicketPermissionsInfo) {
      TicketPermissionsInfo obj = (TicketPermissionsInfo)o;
      if (obj.permissions == null) {
        return this.permissions == null;
      }
      if (this.permissions == null) {
        return false;
      }
      if (obj.permissions.size() != this.permissions.size()) {
        return false;
      }
      for (TicketPermission permission : obj.permissions) {
        if (!this.permissions.contains(permission)) {
          return false;
        }
      }
      for (TicketPermission permission : this.permissions) {
        if (!obj.permissions.contains(permission)) {
          return false;
        }
      }
      return true;
    }

    // For any other type this is Object identity, which is false here because o is not this
    // instance.
    return super.equals(o);
  }

  @Override
  public int hashCode()
  {
    int hash = 0;
    if (permissions != null) {
      for (TicketPermission permission : TicketPermission.values()) {
        if (permissions.contains(permission)) {
          hash |= 1 << permission.ordinal();
        }
      }
    }
    return hash;
  }
}
