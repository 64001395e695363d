/*
 * Lets the user add an edit step to one ticket: pick an action from a spinner fed by a cursor
 * loader, enter text, and optionally set effort, due date, attachments and a signature, then send
 * it all as one RPC message. onCreate reads the ticket id and start action from the intent, builds
 * the views, restores a matching edit draft and then clears the stored draft; onBackPressed writes
 * a new draft from the same fields under the same keys. A polling task sends
 * RPC_TICKETEDITINFORMATION once a minute, and its answers update the ticket version, the effort
 * requirement and the permissions, which drive the warning panel and whether send is enabled.
 * Sending goes through the checks in onSendClicked, possibly via a picker dialog or the signature
 * activity, then sendStep stops polling and posts RPC_TICKETSENDEDITSTEP; a successful answer
 * closes the activity with RESULT_OK.
 */
package com.inet.helpdesk.android.ticketedit;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AttachmentBaseAdapter;
import com.inet.helpdesk.android.attachment.AttachmentHelper;
import com.inet.helpdesk.android.attachment.AttachmentOpener;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.content.TblAction;
import com.inet.helpdesk.android.data.AddedAttachmentsWrapper;
import com.inet.helpdesk.android.data.Draft;
import com.inet.helpdesk.android.data.DueDateTime;
import com.inet.helpdesk.android.data.Effort;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.dialogs.DiscardChangesDialog;
import com.inet.helpdesk.android.dialogs.HDDatePickerDialog;
import com.inet.helpdesk.android.dialogs.HDEffortPickerDialog;
import com.inet.helpdesk.android.dialogs.HDTimePickerDialog;
import com.inet.helpdesk.android.general.HDPollActivity;
import com.inet.helpdesk.android.general.PollingTask;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.AttachmentManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.signature.HDSignature;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.rpc.RPCUtils;

import java.util.ArrayList;

/**
 * Besides the activity itself, this class is the polling task (runTask, getTaskInterval), the
 * loader callback for the actions cursor, and the callback target of the effort and due date
 * picker dialogs, so those dialogs report back through setEffort and setDueDateTime.
 */
public class TicketEdit extends HDPollActivity implements PollingTask, LoaderManager.LoaderCallbacks<Cursor>,
        AttachmentHelper, HDEffortPickerDialog.EffortActivity, HDDatePickerDialog.DueDateTimeActivity {

    /**
     * Intent extra with the ticket id; onCreate falls back to -1 when it is missing.
     */
    public static final String DATA_SELECTED_TICKET = "DATA_SELECTED_TICKET";
    /**
     * Intent extra with the action to preselect; onCreate falls back to 0 when it is missing.
     */
    public static final String DATA_SELECTED_ACTION = "DATA_SELECTED_ACTION";

    /**
     * Loader id checked in onCreateLoader, onLoadFinished and onLoaderReset; any other id gets a
     * null loader.
     */
    private static final int LOADER_ACTIONS = 1;
    /**
     * Id of the polling task, registered in onCreate, stopped by sendStep and forced to run by
     * onReloadClicked.
     */
    private static final int TASK_ID = 0;
    /**
     * Request code for the signature activity, compared after onActivityResult has masked the
     * incoming code to its low 16 bits.
     */
    private static final int REQUESTCODE_SIGNATURE = 100;

    /**
     * -1 means no version has been seen yet, so the first answer only records the version and does
     * not flag the ticket as changed.
     */
    private int lastTicketVersion = -1;
    private int ticketId = -1;
    /**
     * Integer.MIN_VALUE marks these as unset; restoredAction stays unset unless a draft or a user
     * selection sets it, and onLoadFinished then selects initialAction instead.
     */
    private int initialAction = Integer.MIN_VALUE;
    private int restoredAction = Integer.MIN_VALUE;
    /**
     * Null means the value was not chosen; an unset effort is sent as 0 minutes and an unset due
     * date as null.
     */
    private Effort effort;
    private DueDateTime dueDate;
    /**
     * Set from the server answer; when true, an action with the effort flag cannot be sent without
     * an effort, and the effort button shows an empty text instead of "--:--".
     */
    private boolean effortMandatory;
    private TicketPermissionsInfo permissionsInfo;
    /**
     * Set to true by sendStep and not set back anywhere in this class; it disables send, discard
     * and adding attachments and makes hasSendPermission return false.
     */
    private boolean isSendingStep = false;
    /**
     * Once true, sending stays disabled and the warning shows the changed message without a reload
     * button.
     */
    private boolean ticketHasChanged = false;
    /**
     * Set when the newest permissions no longer allow sending the selected action, and cleared
     * again when a later permissions change allows it.
     */
    private boolean permissionsRemoved = false;
    /**
     * Kept so fillContent can show the send error again when the views are rebuilt.
     */
    private String progressErrorMessage;
    /**
     * True while a send was interrupted to open a picker; the picker callback then retries
     * onSendClicked once a value is set.
     */
    private boolean sendAfterValueSet;

    /**
     * View references are filled by extractViews and only valid after setContentView.
     */
    private transient Spinner actionSpinner;
    private transient View rowEffort;
    private transient Button effortButton;
    private transient View rowDue;
    private transient Button dueDateButton;
    private transient Button dueTimeButton;
    private transient View rowSignature;
    private transient CheckBox signatureCheckbox;
    private transient ProgressBar progressBar;
    private transient TextView progressLabel;
    private transient EditText description;
    private transient View actionsLoading;
    private transient View progressPanel;
    private transient View progressContainer;
    private transient View warningContainer;
    private transient TextView warningLabel;
    private transient Button warningButton;
    private transient View progressErrorContainer;
    private transient TextView progressErrorLabel;
    private transient View actionPane;
    private transient Button actionSend;
    private transient Button actionDiscard;
    private transient LinearLayout attachmentsList;

    /**
     * Created in fillContent only when the attachments feature is on, and stays null otherwise.
     */
    private transient AttachmentBaseAdapter attachmentAdapter;
    private transient AttachmentManager attachmentManager;
    private transient AttachmentOpener attachmentOpener;
    private transient HDFeatures features;

    /**
     * Null until the signature activity returns a usable file; while the checkbox is checked and
     * this is null, onSendClicked opens the signature view instead of sending.
     */
    private SelectedAttachment signature = null;
    /**
     * The same list instance is handed to the attachment adapter, so every change here needs
     * attachmentAdapter.notifyDataSetChanged to show up.
     */
    private ArrayList<SelectedAttachment> addedAttachments = new ArrayList<SelectedAttachment>();
    /**
     * Set only when the loader delivers an open, non-empty cursor; before that, spinner selections
     * are ignored and back does not save a draft.
     */
    private boolean actionsLoaded = false;

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);

        // Both managers are needed before the draft restore and before any result arrives in
        // onActivityResult.
        attachmentManager = new AttachmentManager(this);
        attachmentOpener = new AttachmentOpener(this, attachmentManager);

        // get action and reference id from intent
        Intent intent = getIntent();
        if (intent != null) {
            // The extras are read only while initialAction still holds its unset marker.
            if (initialAction == Integer.MIN_VALUE) {
                ticketId = intent.getIntExtra(DATA_SELECTED_TICKET, -1);
                initialAction = intent.getIntExtra(DATA_SELECTED_ACTION, 0);
            }
        }

        // The layout must be set before extractViews looks up the views.
        setContentView(R.layout.view_ticket_edit);
        enableHomeBackButton(true);

        setProgressBarIndeterminateVisibility(false);
        // features must exist before fillContent, which decides from it whether the attachment and
        // signature rows are shown.
        features = new HDFeatures(getPreferencesManager());

        // extractViews must run first because fillContent uses the views and creates the
        // attachment adapter that the draft restore below notifies.
        extractViews();
        fillContent();

        // restore state from draft
        final Draft draft = Draft.loadDraft(this);
        if (draft != null) {
            // A draft is applied only if it is an edit draft for this ticket; a draft for anything
            // else is still cleared below.
            if (draft.isEditDraft() && draft.getTicketID() == ticketId) {
                // restore the action unless finishing was requested
                if (initialAction != Action.AKTION_BEENDEN) {
                    // When the intent asks to finish the ticket, that request wins over the action
                    // saved in the draft.
                    restoredAction = draft.getIntValue("DRAFT_ACTION", initialAction);
                }
                description.setText(draft.getStringValue("DRAFT_DESCRIPTION", ""));
                // Posting defers the selection until the view has processed the new text, so the
                // saved cursor position falls within it.
                description.post(new Runnable() {
                    @Override
                    public void run() {
                        description.setSelection(draft.getIntValue("DRAFT_CURSOR_POS", 0));
                    }
                });


                // The draft stores effort as total minutes, for example 95 becomes Effort(1, 35);
                // -1 means no effort was saved.
                int draftEffort = draft.getIntValue("DRAFT_EFFORT", -1);
                if (draftEffort >= 0) {
                    effort = new Effort(draftEffort / 60, draftEffort % 60);
                }
                // The due date is saved as epoch milliseconds, with -1 meaning none.
                long draftDueDate = draft.getLongValue("DRAFT_DUEDATE", -1l);
                if (draftDueDate >= 0) {
                    dueDate = new DueDateTime(draftDueDate);
                }

                // restore attachments from json variable
                String sAttachments = draft.getStringValue("DRAFT_ATTACHMENTS", null);
                if (sAttachments != null) {
                    // The attachment list was written as JSON of an AddedAttachmentsWrapper by
                    // onBackPressed and is read back with the same class.
                    AddedAttachmentsWrapper data = (AddedAttachmentsWrapper) RPCUtils.fromJson(sAttachments,
                            AddedAttachmentsWrapper.class);
                    if (data != null) {
                        ArrayList<SelectedAttachment> newattachments = data.getAttachments();
                        if (newattachments != null && newattachments.size() > 0) {
                            addedAttachments.addAll(newattachments);
                            attachmentAdapter.notifyDataSetChanged();
                        }
                    }
                }

                String sSignature = draft.getStringValue("DRAFT_SIGNATURE", null);
                if (sSignature != null) {
                    // The saved value is the text "true" or "false" written by onBackPressed.
                    signatureCheckbox.setChecked(Boolean.parseBoolean(sSignature));
                }

                Toast.makeText(this, R.string.draftRestored, Toast.LENGTH_SHORT).show();
                // Refreshes the effort and due buttons with the restored values.
                updateContent();
            }
            // discard the stored draft
            MessageBuilder mb = new MessageBuilder(MessageType.RPC_SAVE_DRAFT);
            mb.addParameter(MessageParameter.DRAFT, null);
            sendMessage(mb.create());
        }

        // Shows or hides the inline button pane, which is used only below Honeycomb.
        updateActionPane();

        registerTask(TASK_ID, this);
        // Only a successful send answer switches this to RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The actions cursor arrives asynchronously in onLoadFinished, which fills the spinner and
        // selects the start action.
        getSupportLoaderManager().initLoader(LOADER_ACTIONS, null, this);
    }

    @Override
    public void finish() {
        // clear actions cache when activity is closed
        MessageBuilder mb = new MessageBuilder(MessageType.RPC_CLEARCACHE);
        mb.addParameter(MessageParameter.CACHE, HDMobileDB.CACHE.ACTIONS);
        sendMessage(mb.create());

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // prevent draft saving when actions were not loaded
        if (!actionsLoaded) {
            super.onBackPressed();
            return;
        }
        Action selectedAction = getSelectedAction();
        // Without a selection the action from the intent is saved instead.
        int action = (selectedAction != null ? selectedAction.getId() : initialAction);
        // A draft is written only when the trimmed text is not empty or attachments exist; an
        // effort or due date alone is not saved.
        boolean dataPresent = description.getText().toString().trim().length() > 0;
        boolean attachmentsPresent = addedAttachments.size() > 0;
        if (dataPresent || attachmentsPresent) {
            Draft draft = new Draft(ticketId);
            draft.setEditDraft();
            // All draft values are stored as strings; onCreate reads them back with getIntValue,
            // getLongValue and getStringValue.
            draft.addValue("DRAFT_ACTION", String.valueOf(action));

            if (attachmentsPresent) {
                // convert attachments to json and store them in draft
                AddedAttachmentsWrapper data = new AddedAttachmentsWrapper();
                data.setAttachments(addedAttachments);
                String jsonRepresent = RPCUtils.toJson(data);
                draft.addValue("DRAFT_ATTACHMENTS", jsonRepresent);
            }

            draft.addValue("DRAFT_DESCRIPTION", description.getText().toString());
            draft.addValue("DRAFT_CURSOR_POS", Integer.toString(description.getSelectionStart()));
            if (dueDate != null) {
                // Stored as epoch milliseconds, matching the DueDateTime(long) constructor used on
                // restore.
                draft.addValue("DRAFT_DUEDATE", String.valueOf(dueDate.getDate().getTime()));
            }
            if (effort != null) {
                // Stored as total minutes, for example 1 hour 35 minutes becomes 95, which
                // onCreate splits again with / 60 and % 60.
                draft.addValue("DRAFT_EFFORT", String.valueOf(effort.getHours() * 60 + effort.getMinutes()));
            }
            draft.addValue("DRAFT_SIGNATURE", Boolean.valueOf(signatureCheckbox.isChecked()).toString());

            MessageBuilder mb = new MessageBuilder(MessageType.RPC_SAVE_DRAFT);
            mb.addParameter(MessageParameter.DRAFT, draft);
            sendMessage(mb.create());
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCodeWithPrefix, int resultCode, Intent data) {
      // Only the low 16 bits are kept, so a prefixed code such as 0x10064 becomes 0x64, which is
      // 100 and matches REQUESTCODE_SIGNATURE.
      final int requestCode = requestCodeWithPrefix & 0xffff;
      super.onActivityResult(requestCode, resultCode, data);
      // Only successful results for the signature code or for 5002 are handled; all other results
      // are ignored here.
      if (resultCode== RESULT_OK && (requestCode == REQUESTCODE_SIGNATURE || requestCode == 5002)) {
        Uri uri = (data != null) ? data.getData() : null;
        if (uri == null) {
          // fall back to the uri of a taken photo
          uri = attachmentManager.getCurrentPhotoURI();
        }
        
        SelectedAttachment info = null;
        // Any failure while reading the attachment leaves info null, which leads to the error
        // toast below.
        try {
          // reads the attachment information of the uri
          info = attachmentManager.getAttachmentInformation(uri); 
        } catch (Throwable e) {}
        if(info != null) {
          // The name is made unique against the attachments already added, so two files with the
          // same name stay apart.
          attachmentManager.ensureUniqueName(info, addedAttachments);
          // A returned signature is kept apart from the attachment list, marked as a signature and
          // sent at once with the fade animation; onSendClicked had already done its checks before
          // it opened the signature view.
          if(requestCode == REQUESTCODE_SIGNATURE) {
            signature = info;
            info.setSignature(true);
            sendStep(true);
          }
          if(requestCode == 5002) {
            addedAttachments.add(info);
            attachmentAdapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(getApplicationContext(), R.string.invalid_attachment, Toast.LENGTH_SHORT).show();
          HDLog.i("FAILED ADDING ATTACHMENT URI: " + uri);
        }
      }
    }

    /**
     * Looks up every view once and wires the spinner listener; must run after setContentView.
     */
    private void extractViews() {
        actionSpinner = (Spinner) findViewById(R.id.edit_action);
        rowEffort = findViewById(R.id.answer_row_effort);
        effortButton = (Button) findViewById(R.id.edit_effort);
        rowDue = findViewById(R.id.edit_row_due);
        dueDateButton = (Button) findViewById(R.id.edit_dueDate);
        dueTimeButton = (Button) findViewById(R.id.edit_dueTime);
        rowSignature = findViewById(R.id.edit_row_signature);
        signatureCheckbox = (CheckBox) findViewById(R.id.edit_signature);
        attachmentsList = (LinearLayout) findViewById(R.id.edit_attachment_container);
        description = (EditText) findViewById(R.id.edit_description);
        actionsLoading = findViewById(R.id.answer_sender_loading);
        progressContainer = findViewById(R.id.progress_container);
        progressPanel = findViewById(R.id.progress_panel);
        progressBar = (ProgressBar) findViewById(R.id.edit_progressbar);
        progressLabel = (TextView) findViewById(R.id.edit_progresslabel);
        warningContainer = findViewById(R.id.warning_container);
        warningLabel = (TextView) findViewById(R.id.warning);
        warningButton = (Button) findViewById(R.id.warning_reload);
        progressErrorContainer = findViewById(R.id.progress_error_container);
        progressErrorLabel = (TextView) findViewById(R.id.progress_error);
        actionPane = findViewById(R.id.action_pane);
        actionSend = (Button) findViewById(R.id.action_send);
        actionDiscard = (Button) findViewById(R.id.action_discard);

        actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections before actionsLoaded are ignored; after that the chosen row id
                // becomes restoredAction, so a later loader refresh in onLoadFinished keeps the
                // user's choice.
                if (actionsLoaded) {
                    restoredAction = (int) id;
                    rebuildOptionsMenu();
                    updateContent();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });
    }

    private void fillContent() {
        // The spinner starts hidden with an empty adapter; updateContent shows it once the loader
        // has given it rows.
        actionSpinner.setVisibility(View.GONE);
        actionSpinner.setAdapter(new ActionsSpinnerAdapter(this));

        rowEffort.setVisibility(View.GONE);
        rowDue.setVisibility(View.GONE);

        // Puts the screen back into the sending state, with the text locked and the progress
        // visible.
        if (isSendingStep) {
            description.setEnabled(false);
            description.setFocusable(false);
            description.setFocusableInTouchMode(false);
            progressContainer.setVisibility(View.VISIBLE);
        }

        // Shows a stored send error in place of the progress panel, the same swap that handleError
        // does.
        if (progressErrorMessage != null) {
            progressErrorLabel.setText(progressErrorMessage);
            progressErrorContainer.setVisibility(View.VISIBLE);
            progressPanel.setVisibility(View.GONE);
        }

        if (!features.hasAttachments()) {
            attachmentsList.setVisibility(View.GONE);
        } else {
            attachmentAdapter = new AttachmentBaseAdapter(this, addedAttachments, attachmentsList);
            attachmentAdapter.notifyDataSetChanged();
        }

        if (!features.hasSignature()) {
            rowSignature.setVisibility(View.GONE);
        }
    }

    /**
     * Brings all visible state in line with the fields; it is called after every change to the
     * selection, values, version or permissions.
     */
    private void updateContent() {
        // show/hide actions
        boolean showActions = ((ActionsSpinnerAdapter) actionSpinner.getAdapter()).getCount() > 0;
        actionSpinner.setVisibility(showActions ? View.VISIBLE : View.GONE);
        actionsLoading.setVisibility(showActions ? View.GONE : View.VISIBLE);

        // show/hide due date and effort
        Action selectedAction = getSelectedAction();
        if (selectedAction != null) {
            setTitle("#" + ticketId + " - " + selectedAction.getName());
            // Bit 2 of the action parameters shows the due date row and bit 1 the effort row; for
            // example parameters 3 shows both, and 2 shows only the due date.
            rowDue.setVisibility(((selectedAction.getParameters() & 2) == 2)
                    ? View.VISIBLE : View.GONE);
            rowEffort.setVisibility(((selectedAction.getParameters() & 1) == 1)
                    ? View.VISIBLE : View.GONE);
        } else {
            setTitle("#" + ticketId);
            rowDue.setVisibility(View.GONE);
            rowEffort.setVisibility(View.GONE);
        }

        dueDateButton.setText(dueDate == null ? "--.--.----" : dueDate.getDateDisplay());
        dueTimeButton.setText(dueDate == null ? "--:--" : dueDate.getTimeDisplay());
        // An unset effort shows an empty text when it is mandatory and "--:--" when it is
        // optional.
        effortButton.setText(effort == null ? (effortMandatory ? "" : "--:--") : effort.toString());

        // A changed ticket takes precedence over removed permissions in the message; the reload
        // button is offered only for the removed-permissions message.
        if (ticketHasChanged || permissionsRemoved) {
            warningLabel.setText(getString(ticketHasChanged ? R.string.ticket_changed_message_edit
                    : R.string.ticket_noteditable_message));
            warningButton.setVisibility(!ticketHasChanged ? View.VISIBLE : View.GONE);
            warningContainer.setVisibility(View.VISIBLE);
        } else {
            warningContainer.setVisibility(View.GONE);
        }

        // Update text label for the "create signature" button
        if (Environment.getExternalStorageState().equals("mounted")) {
            signatureCheckbox.setText("");
            signatureCheckbox.setEnabled(true);
        } else {
            signatureCheckbox.setText(getString(R.string.noSDcard));
            signatureCheckbox.setError(getString(R.string.noSDcard));
            signatureCheckbox.setEnabled(false);
        }

    }

    // retrieves the currently selected action, may return null if no action is selected
    private Action getSelectedAction() {
        return TblAction.createFromCursor(((Cursor) actionSpinner.getSelectedItem()));
    }

    @Override
    public void handleAnswerMessage(Message message, MessageType requestType) {
        if (requestType == MessageType.RPC_TICKETEDITINFORMATION) {
            // message.what holds the ordinal of a MessageType, so it is turned back into the
            // constant through values().
            switch (MessageType.values()[message.what]) {
                case SUCCESS:
                    // A successful answer clears any error overlay shown by an earlier failure.
                    showErrorOverlay(null); // switch back to normal view
                    Integer version = MessageBuilder.getParameter(message, MessageParameter.LAST_TICKET_VERSION,
                            Integer.class);
                    if (version != null) {
                        // Only a version that differs from one already seen flags the ticket as
                        // changed; with lastTicketVersion at -1 the version is just recorded.
                        if (version != lastTicketVersion && lastTicketVersion != -1) {
                            ticketHasChanged = true;
                            // ensure button enabling switches
                            rebuildOptionsMenu();
                            updateContent();
                        }
                        lastTicketVersion = version;
                    }

                    // This local shadows the field of the same name, which is only overwritten
                    // when the answer contains the value.
                    Boolean effortMandatory = MessageBuilder.getParameter(message, MessageParameter.EFFORT_MANDATORY,
                            Boolean.class);
                    if (effortMandatory != null) {
                        this.effortMandatory = effortMandatory;
                    }

                    setProgressBarIndeterminateVisibility(false);

                    TicketPermissionsInfo newpermissions = (TicketPermissionsInfo) MessageBuilder.getParameter(message,
                            MessageParameter.TICKET_PERMISSIONS_INFO, TicketPermissionsInfo.class);
                    // The permissions are applied only when the answer has them and they differ
                    // from the current ones.
                    if (newpermissions != null && (newpermissions == null ? permissionsInfo != null : !newpermissions
                            .equals(permissionsInfo))) {
                        TicketPermissionsInfo oldpermissions = permissionsInfo;
                        permissionsInfo = newpermissions;
                        // permissionsRemoved is recomputed only when earlier permissions existed,
                        // no send is running and an action is selected, so the first permissions
                        // received never set it.
                        if (oldpermissions != null && !isSendingStep && getSelectedAction() != null) {
                            if (!hasSendPermission()) {
                                permissionsRemoved = true;
                            } else {
                                permissionsRemoved = false;
                            }
                        }

                        // ensure button enabling switches
                        rebuildOptionsMenu();
                        updateContent();
                    }
                    break;
                case PROGRESS:
                    break;
                default:
                    break;
                }
        }
        // A successful send step ends the activity with RESULT_OK and a toast; other outcomes are
        // handled by handleError or the progress branch below.
        if (requestType == MessageType.RPC_TICKETSENDEDITSTEP) {
            switch (MessageType.values()[message.what]) {
                case SUCCESS:
                    // editing succeeded, close the view
                    setResult(RESULT_OK);
                    Toast.makeText(this, getString(R.string.ticket_editing_successful), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
                }
        }

        if (requestType == MessageType.RPC_TICKETSENDEDITSTEP) {
            switch (MessageType.values()[message.what]) {
                case PROGRESS:
                    Integer val = MessageBuilder.getParameter(message, MessageParameter.PROGRESS_VALUE, Integer.class);
                    String text = MessageBuilder.getParameter(message, MessageParameter.PROGRESS_MESSAGE, String.class);
                    if (val != null) {
                        // A value of 100 or more switches the bar to indeterminate, for example
                        // while the server finishes the step.
                        progressBar.setIndeterminate(val >= 100);
                        progressBar.setProgress(val);
                    }
                    if (text != null) {
                        progressLabel.setText(text);
                    }
                    break;
                default:
                    break;
                }
        }
    }

    @Override
    public void handleError(String message, MessageType requestType, int requestId, boolean canceled) {
        // An error while loading edit information shows the overlay only when requestId differs
        // from ticketId.
        if (requestType == MessageType.RPC_TICKETEDITINFORMATION) {
            setProgressBarIndeterminateVisibility(false);
            if (requestId != ticketId) {
                showErrorOverlay(message);
            }
        }
        // The message is kept in progressErrorMessage so fillContent can show it again, and the
        // progress panel is swapped for the error panel until onRetrySendClicked reverses it.
        if (requestType == MessageType.RPC_TICKETSENDEDITSTEP) {
            setProgressBarIndeterminateVisibility(false);
            progressErrorMessage = message;
            progressErrorLabel.setText(message);
            progressErrorContainer.setVisibility(View.VISIBLE);
            progressPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and sends one edit-information request; its answer or error comes back in
     * handleAnswerMessage or handleError.
     */
    private void loadEditInformation() {
        setProgressBarIndeterminateVisibility(true);

        MessageBuilder mb = new MessageBuilder(MessageType.RPC_TICKETEDITINFORMATION);
        // The identifier parameter is added only once the actions have been loaded into the
        // spinner.
        if (((ActionsSpinnerAdapter) actionSpinner.getAdapter()).getCount() > 0) {
            mb.addParameter(MessageParameter.IDENTIFIER, ticketId);
        }
        mb.addParameter(MessageParameter.TICKET_ID, ticketId);
        // The last known version goes along with the request; it is -1 until the first answer has
        // set it.
        mb.addParameter(MessageParameter.LAST_TICKET_VERSION, lastTicketVersion);
        sendMessage(mb.create());
    }

    @Override
    public boolean runTask() {
        loadEditInformation();
        // Returning true after queuing the request keeps the task running on its interval.
        return true;
    }

    @Override
    public long getTaskInterval() {
        // 1 * 60 * 1000 = 60000 milliseconds, so the edit information is polled once a minute.
        return 1 * 60 * 1000;
    }

    @Override
    public boolean isStartDelayed() {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (LOADER_ACTIONS == id) {
            // Queries the actions content with all tblaction columns plus filename;
            // openSignatureView reads the actionname and filename columns of the selected row.
            Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.ACTIONS.name());
            loader = new CursorLoader(this, uri, new String[] { "tblaction.*", "filename" },
                    null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor actions) {
        if (LOADER_ACTIONS == loader.getId()) {
            // The target is restoredAction when it has been set, otherwise initialAction; the
            // adapter is searched for a row with that id and the spinner jumps to its position,
            // for example restoredAction 7 found at position 2 selects position 2.
            long initAction = initialAction;
            ActionsSpinnerAdapter adapter = (ActionsSpinnerAdapter) actionSpinner.getAdapter();

            // The cursor is swapped and the view refreshed before selecting, so the spinner
            // already has its rows when setSelection runs.
            adapter.swapCursor(actions);
            updateContent();

            long selectedId = actionSpinner.getSelectedItemId();
            if (restoredAction != Integer.MIN_VALUE) {
                // When the wanted id is not among the rows, the spinner keeps its current
                // selection; actionsLoaded is set only for an open, non-empty cursor.
                if (actions != null && !actions.isClosed() && actions.getCount() > 0) {
                    if (restoredAction != selectedId) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            long id = adapter.getItemId(i);
                            if (id == restoredAction) {
                                actionSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    actionsLoaded = true;
                }
            } else {
                if (actions != null && !actions.isClosed() && actions.getCount() > 0) {
                    if (initAction != selectedId) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            long id = adapter.getItemId(i);
                            if (id == initAction) {
                                actionSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    actionsLoaded = true;
                }
            }
            // The menu is rebuilt so send and attachment entries reflect the newly selected
            // action.
            rebuildOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (LOADER_ACTIONS == loader.getId()) {
            ((ActionsSpinnerAdapter) actionSpinner.getAdapter()).swapCursor(null);
            updateContent();
        }
    }

    /**
     * The date picker gets the current due date, which may be null, and returns its choice through
     * setDueDateTime.
     */
    public void onDueDateClicked(View view) {
        DialogFragment fragment = HDDatePickerDialog.newInstance(null);
        Bundle args = new Bundle();
        args.putSerializable("DATA_DUEDATETIME", dueDate);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "setDueDate");
    }

    /**
     * Shares the same DueDateTime with the date picker, so date and time are edited as one value.
     */
    public void onDueTimeClicked(View view) {
        DialogFragment fragment = HDTimePickerDialog.newInstance(null);
        Bundle args = new Bundle();
        args.putSerializable("DATA_DUEDATETIME", dueDate);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "setDueTime");
    }

    /**
     * The effort picker returns its choice through setEffort.
     */
    public void onEffortClicked(View view) {
        DialogFragment fragment = HDEffortPickerDialog.newInstance(null);
        Bundle args = new Bundle();
        args.putSerializable("DATA_EFFORT", effort);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "setEffort");
    }

    @Override
    public void setDueDateTime(DueDateTime dueDateTime, String tag) {
        dueDate = dueDateTime;
        updateContent();
        // When the send was interrupted for this value, onSendClicked runs again and repeats all
        // checks; a null result does not retry.
        if (dueDate != null && sendAfterValueSet) {
            onSendClicked(null);
        }
    }

    @Override
    public void setEffort(Effort effort, String tag) {
        this.effort = effort;
        updateContent();
        // Same retry rule as for the due date: only a non-null effort resumes a pending send.
        if (this.effort != null && sendAfterValueSet) {
            onSendClicked(null);
        }
    }

    /**
     * Clears the error overlay and runs the polling task at once instead of waiting for the next
     * minute.
     */
    public void onReloadClicked(View view) {
        showErrorOverlay(null);
        executeNow(TASK_ID);
    }

    /**
     * Resets the error and progress panels to their starting state and sends again without
     * animation, reusing the values already entered.
     */
    public void onRetrySendClicked(View view) {
        progressErrorMessage = null;
        progressErrorLabel.setText("");
        progressErrorContainer.setVisibility(View.GONE);
        progressPanel.setVisibility(View.VISIBLE);
        progressLabel.setText(R.string.loadingmessage_editing);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
        sendStep(false);
    }

    public void onDiscardClicked(View view) {
        // With no trimmed text and no attachments the activity closes at once; otherwise a dialog
        // asks before changes are dropped.
        if (description.getText().toString().trim().length() <= 0 && addedAttachments.size() <= 0) {
            finish();
        } else {
            DiscardChangesDialog.newInstance().show(getSupportFragmentManager(), "discardChanges");
        }
    }

    @Override
    public void rebuildOptionsMenu() {
        super.rebuildOptionsMenu();
        updateActionPane();
    }

    private void updateActionPane() {
        // Below Honeycomb the inline buttons replace the send and discard menu entries, which
        // onPrepareOptionsMenu disables on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            actionPane.setVisibility(View.VISIBLE);
            actionDiscard.setEnabled(!isSendingStep);
            actionSend.setEnabled(hasSendPermission() && !ticketHasChanged && !permissionsRemoved);
        } else {
            actionPane.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean hasSendPermission = hasSendPermission();

        // Send needs the send permission, an unchanged ticket and no removed permissions, the same
        // rule as the inline send button.
        disableMenuItem(menu, R.id.menu_send, hasSendPermission && !ticketHasChanged && !permissionsRemoved &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

        // Adding an attachment needs known, editable permissions, no running send, and the
        // attachment feature both enabled and usable.
        boolean addAttachmentPossible = !isSendingStep && permissionsInfo != null
                && permissionsInfo.isEditable() && features.hasAttachments() && features.canUseAttachments(this);
        disableMenuItem(menu, R.id.menu_addattachment, addAttachmentPossible);

        disableMenuItem(menu, R.id.menu_discard, !isSendingStep && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An action must be selected and no send may be running; while permissions are unknown that is
     * enough, otherwise the ticket must be editable, and finishing or escalating also needs the
     * matching permission; for example a finish action with isFinishable false gives false.
     */
    private boolean hasSendPermission() {
        Action action = getSelectedAction();
        // do we have an action?
        boolean hasSendPermission = action != null && !isSendingStep;
        // check if we are editable
        if (hasSendPermission && permissionsInfo != null) {
            hasSendPermission &= permissionsInfo.isEditable();
            // check extended permissions depending on action
            if ((action.getId() == Action.AKTION_BEENDEN && !permissionsInfo.isFinishable())
                    || (action.getId() == Action.AKTION_ESKALIEREN && !permissionsInfo.isEscalatable())) {
                hasSendPermission = false;
            }
        }
        return hasSendPermission;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // work menu
        getMenuInflater().inflate(R.menu.send, menu);
        getMenuInflater().inflate(R.menu.discard, menu);
        getMenuInflater().inflate(R.menu.addattachmentvisible, menu);
        getMenuInflater().inflate(R.menu.settings, menu);
        getMenuInflater().inflate(R.menu.help, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send:
                onSendClicked(null);
                break;
            case R.id.menu_addattachment:
                attachmentManager.showAttachmentsSelector(addedAttachments);
                break;
            case R.id.menu_discard:
                onDiscardClicked(null);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the checks in a fixed order and handles only the first one that fails;
     * sendAfterValueSet is reset first, so only the branch that opens a picker arms it again.
     */
    public void onSendClicked(View view) {
        sendAfterValueSet = false;
        Action selectedAction = getSelectedAction();
        if (selectedAction == null) {
            return;
        }

        String text = description.getText().toString();

        boolean textMandatory = selectedAction.isTextMandatory();
        // Effort counts as missing only when the action has the effort flag, the server marked it
        // mandatory and no effort is set.
        boolean effortMissing = (selectedAction.getParameters() & 1) == 1
                && effortMandatory && effort == null;
        boolean dueMissing = (selectedAction.getParameters() & 2) == 2
                && dueDate == null;
        // The due date is compared in epoch milliseconds with the current time, so a due time one
        // minute ago counts as in the past.
        boolean dueInPast = (selectedAction.getParameters() & 2) == 2
                && dueDate != null && dueDate.getDate().getTime() < System.currentTimeMillis();
        // Mandatory text needs at least 2 characters after trimming, so "a " fails and "ab"
        // passes.
        boolean textMissing = textMandatory && text.trim().length() < 2;

        if (effortMissing) {
            sendAfterValueSet = true;
            onEffortClicked(null);
            Toast.makeText(this, R.string.effort_required_message, Toast.LENGTH_LONG).show();
        } else if (dueMissing) {
            sendAfterValueSet = true;
            onDueDateClicked(null);
            Toast.makeText(this, R.string.duedate_required_message, Toast.LENGTH_LONG).show();
        } else if (dueInPast) {
            sendAfterValueSet = true;
            onDueDateClicked(null);
            Toast.makeText(this, R.string.duedate_inthepast_message, Toast.LENGTH_LONG).show();
        } else if (textMissing) {
            // Focuses the text field, opens the keyboard and marks the field with the error.
            description.requestFocusFromTouch();
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.showSoftInput(description, 0);
            description.setError(getString(R.string.text_required_message));
        } else if (signatureCheckbox.isChecked() && signature == null) {
            openSignatureView();
        } else {
            sendStep(true);
        }
    }

    /**
     * The intent carries the target URI for the new signature file, the selected action's name and
     * state file name, the user's display name, the entered text and the ticket id; any failure is
     * only logged and nothing is sent.
     */
    private void openSignatureView() {
        try {
            Intent signatureIntent = new Intent(this, HDSignature.class);
            signatureIntent.setData(attachmentManager.createNewInternalAttachmentURI("SIGNATURE"));
            Cursor actionCursor = (Cursor) actionSpinner.getSelectedItem();
            if (actionCursor != null && !actionCursor.isClosed() && actionCursor.getCount() > 0) {
                signatureIntent.putExtra("DATA_ACTION",
                        actionCursor.getString(actionCursor.getColumnIndex("actionname")));
                signatureIntent.putExtra("DATA_STATEFILENAME",
                        actionCursor.getString(actionCursor.getColumnIndex("filename")));
            }
            signatureIntent.putExtra(
                    "DATA_WHO",
                    getPreferencesManager().get(PreferencesManager.KEY.CURRENT_USER_DISPLAYNAME,
                            ""));
            signatureIntent.putExtra("DATA_TICKETTEXT", description.getText().toString());
            signatureIntent.putExtra("DATA_TICKETID", ticketId);
            startActivityForResult(signatureIntent, REQUESTCODE_SIGNATURE);
        } catch (Throwable e) {
            HDLog.i("Error preparing signature", e);
        }
    }

    /**
     * Locks the screen for sending: text disabled, flag set, error cleared, polling stopped and
     * menu rebuilt before the message goes out.
     */
    private void sendStep(boolean animate) {
        description.setEnabled(false);
        isSendingStep = true;
        description.setError(null);
        stopTask(TASK_ID);
        setProgressBarIndeterminateVisibility(true);

        rebuildOptionsMenu();

        // With animation the message is sent only when the 500 ms fade of the progress container
        // has ended; without it the container is shown and the message sent at once.
        if (animate) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.enter_fade);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    progressContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sendSendStepMessage();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nothing
                }
            });
            progressContainer.startAnimation(animation);
        } else {
            progressContainer.setVisibility(View.VISIBLE);
            sendSendStepMessage();
        }
    }

    @Override
    public AttachmentOpener getAttachmentOpener() {
        return attachmentOpener;
    }

    @Override
    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    /**
     * Reads every value at send time: effort as total minutes or 0, due date or null, the text,
     * the signature (which may be null) and the list of added attachments.
     */
    private void sendSendStepMessage() {
        MessageBuilder mb = new MessageBuilder(MessageType.RPC_TICKETSENDEDITSTEP);
        mb.addParameter(MessageParameter.TICKET_ID, ticketId);
        mb.addParameter(MessageParameter.ACTION_ID, getSelectedAction().getId());
        mb.addParameter(MessageParameter.EFFORT,
                effort == null ? 0 : effort.getHours() * 60 + effort.getMinutes());
        mb.addParameter(MessageParameter.DUE_DATE,
                dueDate == null ? null : dueDate.getDate());
        mb.addParameter(MessageParameter.ENTERED_TEXT, description.getText().toString());
        mb.addParameter(MessageParameter.SIGNATURE, signature);
        mb.addParameter(MessageParameter.ADDED_ATTACHMENTS, addedAttachments);
        sendMessage(mb.create());
    }

    @Override
    protected String getHelpTopic() {
      // Help topic key passed to the base activity's help handling.
      return "ticketedit";
    }
}
