package com.inet.helpdesk.android.ticketdetailsscreen;

/**
 * Receives load state changes together with an error text.
 */
public interface StateChangeListener {
  
  /**
   * Used States
   *
   */
  public enum State {
    
    IDLE,
    
    LOADING,
    
    LOADED,
    
    ERROR
  }
  
  /**
   * @param state
   * @param error 
   */
  void stateChanges(State state, String error);

}
