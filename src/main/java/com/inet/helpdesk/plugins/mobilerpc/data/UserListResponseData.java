package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.rpc.UserListEntry2;

import java.util.ArrayList;

/**
 * Definiert die Rückgabe der Nutzerliste
 * 
 */
@Deprecated
public class UserListResponseData
{
  private ArrayList<UserListEntry2> result;

  private boolean hasMoreResults;

  /**
   * Leaves result null and hasMoreResults false.
   */
  public UserListResponseData()
  {
  }

  /**
   * @param result {@link #getResult()}
   * @param hasMoreResults {@link #isHasMoreResults()}
   */
  public UserListResponseData( ArrayList<UserListEntry2> result, boolean hasMoreResults)
  {
    // hasMoreResults is taken as given. Nothing here relates it to the size of result, which may
    // also be null.
    super();
    this.result = result;
    this.hasMoreResults = hasMoreResults;
  }

  /**
   * @return the result
   */
  public ArrayList<UserListEntry2> getResult()
  {
    return this.result;
  }

  /**
   * @return the hasMoreResults
   */
  public boolean isHasMoreResults()
  {
    return this.hasMoreResults;
  }

}
