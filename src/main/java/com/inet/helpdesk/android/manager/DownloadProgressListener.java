package com.inet.helpdesk.android.manager;

import java.util.Set;

/**
 * Listener to inform about the current download state.
 *
 */
public interface DownloadProgressListener {

	/**
	 * @param downloading ids currently being downloaded
	 */
	public void notifyDownloadState (Set<Integer> downloading);
	
}
