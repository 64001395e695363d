package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AttachmentsExpandView;
import com.inet.helpdesk.android.ticketcreate.FormController;
import com.inet.helpdesk.shared.model.FieldInformation;

/**
 * Row that opens or closes all optional fields of one group. It has no FormField, so
 * notifyListener must not be called on it.
 */
public class FormOptionalSwitch extends FormComponent {
    private String uniqueID;

    /**
     *
     * @param context Any activity's context
     * @param formController the controller used to determine if the optional entries are opened
     * @param uniqueID the uniqueID used to switch all optional fields of a certain group
     * @param fieldID a unique ID which is used to restore the state
     * @param information providing the label (not needed for this component as it does not have a label but used for consistency)
     */
    public FormOptionalSwitch(Context context, final FormController formController, String uniqueID, int fieldID, FieldInformation information){
        super(context, null, fieldID, information, R.layout.form_optional_switch);

        this.uniqueID = uniqueID;

        getFieldComponent().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The controller toggles the group and returns the new state. The switch follows
                // that result rather than tracking its own.
                boolean visible = formController.toggleOptionalFields(FormOptionalSwitch.this.uniqueID);
                setOpen(visible);
            }
        });
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setOpen(boolean open) {
        //clear focus and hide keyboard of the focused view
        Activity context = (Activity) getFieldComponent().getContext();
        View view = context.getCurrentFocus();
        if (view != null) {
            // Focus is cleared before the group changes. HIDE_NOT_ALWAYS leaves the keyboard up if
            // the user explicitly opened it.
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        AttachmentsExpandView expandView = (AttachmentsExpandView)getRow().findViewById(R.id.form_button);
        expandView.setContentOpen(open);
        expandView.invalidate();
        // INVISIBLE rather than GONE keeps the separator's space, so the row height does not
        // change.
        getRow().findViewById(R.id.form_separator).setVisibility(open ? View.VISIBLE: View.INVISIBLE);
    }
}
