package com.inet.helpdesk.android.attachment;

import com.inet.helpdesk.android.manager.AttachmentManager;

/**
 * An activity which will get attachment related objects. This should be an
 * activity which shows attachments or which could add new attachments. Note
 * that the activity which implements this interface must be an HDDataActivity
 * as well.
 *
 */
public interface AttachmentHelper {
	
	/**
	 * The HDDataActivity passed to the attachment adapters must also implement this interface,
	 * because they cast their context to it.
	 */
	public AttachmentManager getAttachmentManager();
	
	public AttachmentOpener getAttachmentOpener();

}
