package com.inet.helpdesk.android.ticketdetailsscreen;

/**
 * Notified of the newly selected step or ticket id.
 */
public interface StepSelectionListener {
  
  /**
   * @param id the selected step or ticket id
   * @param initial true when the selection is handed to a new listener or set again after a load,
   *          false when it changes
   */
  public void notifyStepChange(int id, boolean initial);

}
