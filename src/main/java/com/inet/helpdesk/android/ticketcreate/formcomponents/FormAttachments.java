/*
 * Shows the ticket's added attachments as a form row. The attachment adapter fills the inflated
 * row from the controller's attachment list, and notifyAttachmentAdded redraws it after that list
 * grows.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.widget.LinearLayout;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AttachmentBaseAdapter;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.ticketcreate.FormControllerFlags;

public class FormAttachments extends FormComponent {
    private AttachmentBaseAdapter attachmentAdapter;

    public FormAttachments(HDDataActivity context, final FormControllerFlags formController) {
        super(context, null, -1, null, R.layout.form_attachments);
        // Without a form field, the base class sets no label, enabled state or initial value; the
        // row layout itself holds the attachment views.
        attachmentAdapter = new AttachmentBaseAdapter(context, formController.getAddedAttachments(), (LinearLayout)getRow());
        attachmentAdapter.notifyDataSetChanged();
    }

    public void notifyAttachmentAdded() {
        attachmentAdapter.notifyDataSetChanged();
    }

}
