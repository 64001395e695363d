package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.rpc.UserListEntry;
import com.inet.helpdesk.shared.rpc.UserListFilterCondition;

import java.util.ArrayList;

/**
 * Request für Bennutzerlisten abfrage
 * 
 */
@Deprecated
public class UserListRequestData extends AbstractRequestData
{

  private ArrayList<UserListFilterCondition> conditions;

  private String lastUserId;

  private int maxResults;

  private UserListEntry.UserListEntryType lastUserIdType;

  /**
   * Private. On this path conditions, lastUserId and lastUserIdType stay null and maxResults stays
   * 0.
   */
  private UserListRequestData()
  {
  }

  /**
   * @param conditions {@link #conditions}
   * @param lastUserId {@link #lastUserId}
   * @param lastUserIdType {@link #lastUserIdType}
   * @param maxResults {@link #maxResults}
   */
  public UserListRequestData( ArrayList<UserListFilterCondition> conditions,
                              String lastUserId,
                              UserListEntry.UserListEntryType lastUserIdType,
                              int maxResults )
  {
    // conditions is kept by reference. lastUserId and lastUserIdType are not checked against each
    // other, so one may be null while the other is set. maxResults of 0 or below is not rejected.
    super();
    this.conditions = conditions;
    this.lastUserId = lastUserId;
    this.lastUserIdType = lastUserIdType;
    this.maxResults = maxResults;
  }

  /**
   * @return the conditions
   */
  public ArrayList<UserListFilterCondition> getConditions()
  {
    return this.conditions;
  }

  /**
   * @return the lastUserId
   */
  public String getLastUserId()
  {
    return this.lastUserId;
  }

  /**
   * @return the maxResults
   */
  public int getMaxResults()
  {
    return this.maxResults;
  }

  /**
   * @return the lastUserIdType
   */
  public UserListEntry.UserListEntryType getLastUserIdType()
  {
    return this.lastUserIdType;
  }
}
