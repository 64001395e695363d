package com.inet.helpdesk.plugins.mobilerpc.data;

import com.inet.helpdesk.shared.model.User;

/**
 * Antwort auf Benutzerabfrage
 * 
 */
public class UserDetailResponseData
{

  private User result;

  /**
   * result stays null on this path.
   */
  public UserDetailResponseData()
  {
  }

  /**
   * @param result {@link #getResult()}
   */
  public UserDetailResponseData( User result )
  {
    this.result = result;
  }

  /**
   * @return the result
   */
  public User getResult()
  {
    return this.result;
  }
}
