/*
 * Callbacks for upload progress as whole percentages with the current file name, and for failure.
 */
package com.inet.helpdesk.android.rpc;

public interface MultipartProgressListener
{
	public void progress(int percentage, String filename);

	public void failed();
}
