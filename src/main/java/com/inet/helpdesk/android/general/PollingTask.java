package com.inet.helpdesk.android.general;

/**
 * Interface for a task that will run periodically, mainly in a service
 */
public interface PollingTask
{

    /**
     * Get the time interval in which to run this task.
     * 
     * @return the interval
     */
    long getTaskInterval();

    /** Decides whether the task should be executed once when entering the service
     * @return <code>true</code>, if task should not run directly
     */
    boolean isStartDelayed();
    
    /**
     * Run the task. If this function returns <code>true</code> the time counter for the next interval will
     * start immediately after the method returns.
     * 
     * @return <code>true</code> if the counting for the next interval should start immediately
     */
    boolean runTask();

}
