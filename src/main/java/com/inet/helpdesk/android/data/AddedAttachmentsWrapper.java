/*
 * Mutable holder for a list of selected attachments; the setter stores the given list reference,
 * and the getter returns it, or null until set.
 */
package com.inet.helpdesk.android.data;

import com.inet.helpdesk.android.attachment.SelectedAttachment;

import java.util.ArrayList;

public class AddedAttachmentsWrapper {
	
	private ArrayList<SelectedAttachment> attachments;
	
	public void setAttachments(ArrayList<SelectedAttachment> selectedAttachments) {
		this.attachments = selectedAttachments;
	}
	
	public ArrayList<SelectedAttachment> getAttachments() {
		return this.attachments;
	}
	
}
