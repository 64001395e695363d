package com.inet.helpdesk.android.ticketdetailsscreen;

/**
 * Notified of the newly selected step position and whether that step is deletable.
 */
public interface StepSelectionListener {
  
  /**
   * @param position
   * @param deletable
   */
  public void notifyStepChange(int position, boolean deletable);

}
