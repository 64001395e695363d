/*
 * Holds form state that must outlive a rebuild of the form and can be serialized: the IDs of
 * expanded optional groups, the chosen attachments, and the HTML preview value saved before the
 * preview field is cleared.
 */
package com.inet.helpdesk.android.ticketcreate;

import com.inet.helpdesk.android.attachment.SelectedAttachment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class FormControllerFlags implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /** Ids of switches for optional fields that are opened. */
    private HashSet<String> optionalSwitchesActive = new HashSet<String>();
	/** List of selected attachments. */
	private ArrayList<SelectedAttachment> addedAttachments = new ArrayList<SelectedAttachment>();
    /** Original HTML preview value. */
	private String originalHtmlPreview;

	/**
	 * Returns the live set, not a copy; FormController adds and removes IDs in it directly.
	 */
	public HashSet<String> getOptionalSwitchesActive() {
		return optionalSwitchesActive;
	}
	
	/**
	 * The live list; FormController appends to it and attachment rows receive this same flags
	 * object.
	 */
	public ArrayList<SelectedAttachment> getAddedAttachments() {
		return addedAttachments;
	}

	public String getOriginalHtmlPreview() {
		return originalHtmlPreview;
	}

	public void setOriginalHtmlPreview(String originalHtmlPreview) {
		this.originalHtmlPreview = originalHtmlPreview;
	}
}
