package com.inet.helpdesk.android.ticketdetailsscreen;

import com.inet.helpdesk.android.manager.CursorPositionManager;

/**
 * Provides step selection, the cursor position and the current step ID.
 */
public interface StepChangeProvider {
  
  /**
   * @param listener
   */
  public void addStepSelectionListener(StepSelectionListener listener);
  
  /**
   * @return {@link CursorPositionManager}
   */
  public CursorPositionManager getPositionManager();

  /**
   * @return the current step ID
   */
  public int getCurrentStepID();
  
  /**
   * Sets the step selected by ID.
   */
  public void setSelectedID(int id);

}
