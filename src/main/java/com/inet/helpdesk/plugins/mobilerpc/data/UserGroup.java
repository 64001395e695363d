package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Einträge für eine Liste von Benutzer
 * 
 */
public class UserGroup
{

  /**
   * Set only through setGroupPrefix, and null until then.
   */
  private String groupPrefix;

  /**
   * @return the groupPrefix
   */
  public String getGroupPrefix()
  {
    return groupPrefix;
  }

  /**
   * @param groupPrefix the groupPrefix to set
   */
  public void setGroupPrefix( String groupPrefix )
  {
    this.groupPrefix = groupPrefix;
  }

}
