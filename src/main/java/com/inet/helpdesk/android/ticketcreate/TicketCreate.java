/*
 * Creates a new helpdesk ticket or edits an existing one, taking the owner and ticket id from
 * intent extras or asking for the owner through UserListController. Once an owner is known,
 * setSelectedUser requests the form from the service, and handleAnswerMessage stores the returned
 * fields and FieldInformation in FormController. It also snapshots the first values into
 * initialValues so onBackPressed can detect edits. Send and save go through sendStep, which shows
 * a progress overlay and then posts RPC_CREATE_OR_EDIT_ACTION_REQUEST; handleAnswerMessage and
 * handleError then drive the progress panel, the retry panel and the closing of the activity. The
 * flags isSendingStep, isValidating and getFieldsErrorMessage, together with whether formFields is
 * empty, decide which buttons and menu items are enabled.
 */
package com.inet.helpdesk.android.ticketcreate;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AttachmentHelper;
import com.inet.helpdesk.android.attachment.AttachmentOpener;
import com.inet.helpdesk.android.data.DueDateTime;
import com.inet.helpdesk.android.data.Effort;
import com.inet.helpdesk.android.dialogs.DiscardChangesDialog;
import com.inet.helpdesk.android.dialogs.HDDatePickerDialog;
import com.inet.helpdesk.android.dialogs.HDEffortPickerDialog;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.android.manager.AttachmentManager;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.ticketcreate.formcomponents.MultiSelectListDialogFragment;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.rpc.UserListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Implements the effort, due date and multi-select picker callbacks, so those dialogs can hand
 * their results back here; every result is forwarded to FormController together with the event
 * string it arrived with.
 */
public class TicketCreate extends HDServiceActivity implements HDEffortPickerDialog.EffortActivity, HDDatePickerDialog.DueDateTimeActivity, MultiSelectListDialogFragment.MultiSelectActivity, AttachmentHelper {

    /**
     * Owner of the ticket. Null means the owner must still be picked through selectUserController;
     * onCreate and onStart branch on this.
     */
    private UserListEntry selectedUser = null;

    /**
     * Created in onCreate only when no owner came with the intent. setSelectedUser and
     * updateFields reset it to null, so every use outside onStart is null-checked.
     */
    private transient UserListController selectUserController;

    /**
     * -1 means a new ticket; any other value is sent as TICKETDATA_TICKETID when the form is
     * requested and as TICKET_ID when the ticket is sent.
     */
    private int ticketID = -1;

    /**
     * Field name to value, taken from the first successful form answer only, so later reloads
     * through updateFields keep the original state for the discard check.
     */
    private HashMap<String, String> initialValues = new HashMap<String, String>();

    /**
     * Current form; empty until the first answer arrives. While it is empty, send, save and the
     * attachment menu stay disabled, and showOrHideError shows the loading indicator.
     */
    private ArrayList<FormField> formFields = new ArrayList<FormField>();

    /**
     * Null until the service returns the form, then passed to FormController together with the
     * fields.
     */
    private FieldInformation fieldInformation = null;

    private UserListController.UserListControllerFlags userListControllerFlags = new UserListController.UserListControllerFlags();

    private ImageManager imageManager;

    /**
     * Holds the original HTML preview text and the added attachments, which are read both during
     * validation and when the send message is built.
     */
    private FormControllerFlags formControllerFlags = new FormControllerFlags();

    private transient FormController formController;

    private transient View progressPanel;

    private transient ProgressBar progressBar;

    private transient TextView progressLabel;

    private transient TextView progressErrorLabel;

    private transient View progressContainer;

    private transient Button progressRetryButton;

    private transient View progressErrorContainer;

    /**
     * Non-null after a failed send. It selects the error panel instead of the progress panel, and
     * it lets onBackPressed through while a send is still flagged.
     */
    private String progressErrorMessage;

    private transient Button actionSend;

    private transient Button actionSave;

    private transient View actionPane;

    private transient View warningContainer;

    private transient TextView warning;

    /**
     * Error from loading the form. While set, the warning is shown and send and save stay
     * disabled.
     */
    private String getFieldsErrorMessage = null;

    /**
     * Set by sendStep and cleared only when a validation error is acknowledged with OK. It blocks
     * back presses and disables the actions and menus.
     */
    private boolean isSendingStep = false;

    /**
     * True between the start of the fade and the moment its end handler posts the send message;
     * onStart resends when it is still set.
     */
    private boolean isAnimating = false;

    private boolean fieldsCanShow; // Wir müssen uns merken ob Felder vorhanden sein dürfen

    /**
     * True while a form request is outstanding; every answer or error resets it.
     */
    private boolean isValidating = false;

    private transient View createProgress;

    /**
     * Remembers whether the pending action is a save or a send, so a retry and the resend in
     * onStart repeat the same action and the success toast picks the matching text.
     */
    private boolean saveOnly = false;

    /**
     * Whether the last send error was a validation error; this decides between an OK button, which
     * dismisses the overlay, and a Retry button, which resends.
     */
    private boolean progressValidationError = false;

    /**
     * Tag extra stored in the intent containing the name of the selected user.
     */
    public static final String DATA_SELECTED_USER_NAME = "DATA_SELECTED_USER_NAME";

    /**
     * Tag extra stored in the intent containing the display name of the selected user.
     */
    public static final String DATA_SELECTED_USER_DISPLAYNAME = "DATA_SELECTED_USER_DISPLAYNAME";

    /**
     * Tag extra stored in the intent containing the id of the ticket to edit.
     * -1 indicates that no ticket is to be edited, a new
     * ticket is to be created instead.
     */
    public static final String DATA_SELECTED_TICKET = "DATA_SELECTED_TICKET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_ticket_create);
        enableHomeBackButton(true);

        Intent intent = getIntent();
        if (intent != null) {
            String selectedUserName  = intent.getStringExtra(DATA_SELECTED_USER_NAME);
            String selectedDisplayUserName = intent.getStringExtra(DATA_SELECTED_USER_DISPLAYNAME);
            // Without the extra the ticket id stays -1, so a new ticket is created.
            ticketID = intent.getIntExtra(DATA_SELECTED_TICKET, -1);
            if(selectedUserName != null) {
                // A missing display name falls back to the login name, so the owner button never
                // shows an empty text.
                if(selectedDisplayUserName == null) {
                    selectedDisplayUserName = selectedUserName;
                }
                // The login name fills both the first and the third argument, and the entry is
                // typed as a user.
                selectedUser = new UserListEntry(selectedUserName,
                                                 selectedDisplayUserName,
                                                 selectedUserName,
                                                 UserListEntry.UserListEntryType.User);
            }
        }

        if (ticketID != -1) {
            setTitle(R.string.editInquiry);
        } else {
            setTitle(R.string.newRequest);
        }

        // Only without a preselected owner is the picker created; onStart calls into it without a
        // null check in exactly this case.
        if (selectedUser == null) {
            selectUserController = new UserListController(this, userListControllerFlags);
            selectUserController.onCreate();
        }

        imageManager = new ImageManager(this, getPreferencesManager());
        // At this point formFields is still the empty list and fieldInformation is null; the real
        // values come later through setFormFields and setFieldInformation.
        formController = new FormController(this, formFields, fieldInformation, formControllerFlags, imageManager);
        formController.onCreate();

        actionPane = findViewById(R.id.action_pane);
        actionSave = (Button) findViewById(R.id.action_save);
        actionSend = (Button) findViewById(R.id.action_send);

        createProgress = findViewById(R.id.create_progress);

        warningContainer = findViewById(R.id.warning_container);
        warning         = (TextView) findViewById(R.id.warning);

        progressContainer = findViewById(R.id.progress_container);
        progressPanel      = findViewById(R.id.progress_panel);
        progressBar        = (ProgressBar) findViewById(R.id.edit_progressbar);
        progressLabel      = (TextView) findViewById(R.id.edit_progresslabel);

        progressErrorContainer = findViewById(R.id.progress_error_container);
        progressErrorLabel     = (TextView) findViewById(R.id.progress_error);
        progressRetryButton    = (Button) findViewById(R.id.progress_retry);

        progressLabel.setText(R.string.loadingmessage_creating);

        // If a send is flagged as running, the progress overlay is shown and gets focus.
        if (isSendingStep) {
            progressContainer.setVisibility(View.VISIBLE);
            progressContainer.requestFocus();
        }

        // Uses the same button setup as handleError: the tag "ok" makes onRetrySendClicked close
        // the overlay, while a null tag makes it resend.
        if (progressErrorMessage != null) {
            if (progressValidationError) {
                progressRetryButton.setText(R.string.ok);
                progressRetryButton.setTag("ok");
            } else {
                progressRetryButton.setText(R.string.retry);
                progressRetryButton.setTag(null);
            }

            progressErrorLabel.setText(progressErrorMessage);
            progressErrorContainer.setVisibility(View.VISIBLE);
            progressPanel.setVisibility(View.GONE);
        }

        // Must run after the views above are looked up, because updateActionPane touches
        // actionPane and both buttons.
        updateActionPane(); // We depends on the layout on this call

        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onDestroy() {
        // Releases the image manager's resources before the activity goes away.
        if (imageManager != null) {
            imageManager.cleanUp();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without an owner the picker is started instead of loading the form.
        if (selectedUser == null) {
            selectUserController.onStart();
        } else {
            // Wenn wir zurück navigiert wurden, haben wir noch die Felder lokal gespeichert, dann anzeigen
            if (formFields.size() == 0 && !isSendingStep && !isValidating && getFieldsErrorMessage == null) {
                // The form is requested only when nothing is loaded, nothing is in flight and no
                // load error is pending. fieldsCanShow is set first, so the answer is displayed as
                // soon as it arrives.
                fieldsCanShow = true;
                setSelectedUser(selectedUser);
            }
        }

        // If the fade started but its end handler never posted the message, the request is sent
        // now without animation, using the remembered saveOnly.
        if (isSendingStep && isAnimating) {
            sendStep(false, saveOnly);
        }
    }

    @Override
    public void onBackPressed() {
        // While a send runs without an error, back is ignored; after an error the overlay can be
        // left.
        if (isSendingStep && progressErrorMessage == null) {
            return;
        }

        // Change detection runs only once a form and a snapshot exist; otherwise back proceeds at
        // once.
        if (formFields != null && formFields.size() > 0
            && initialValues != null && initialValues.size() > 0) {
            boolean isDataChanged = formFields.size() != initialValues.size(); // Wenn wir nicht den selben Stand haben, is auf jeden fall eine Änderung
            if (!isDataChanged) {
                for (FormField currField : formFields) {
                    String value = currField.getValue();
                    if(value == null) {
                        value = "";
                    }

                    // An empty preview is compared as the original HTML preview, so a preview that
                    // was never touched but is backed by original text counts as unchanged.
                    if (Field.TICKETDATA_PREVIEW.name().equals(currField.getField())) {
                        if (value.length() == 0) {
                            value = formControllerFlags.getOriginalHtmlPreview();
                            if (value == null) {
                                value = "";
                            }
                        }
                    }

                    // Null and missing values both become "", so for example a null value against
                    // an empty initial value is not treated as a change.
                    String oldValue = initialValues.get(currField.getField());
                    if (oldValue == null) {
                        oldValue = "";
                    }

                    if (!value.equals(oldValue)) {
                        isDataChanged = true;
                        break;
                    }
                }
            }

            // On a change the confirmation dialog is shown and the back press is consumed.
            if (isDataChanged) {
                DiscardChangesDialog discardChangesDialog = DiscardChangesDialog.newInstance();
                discardChangesDialog.show(getSupportFragmentManager(), "discardChanges");

                return;
            }
        }

        super.onBackPressed();
    }

    /**
     * Shows the load warning or hides it. With no error and no fields yet, the loading indicator
     * is shown; with fields present, its visibility is left as it is.
     */
    private void showOrHideError() {
        if (getFieldsErrorMessage == null) {
            warningContainer.setVisibility(View.GONE);

            if (formFields.size() == 0) {
                createProgress.setVisibility(View.VISIBLE);
            }

        } else {
            warningContainer.setVisibility(View.VISIBLE);
            warning.setText(getFieldsErrorMessage);
            createProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards to the picker only while it exists; once an owner is chosen this does nothing.
     */
    public void onClearFilterClicked(View view) {
        if (selectUserController != null) {
            selectUserController.onClearFilterClicked(view);
        }
    }

    /**
     * Forwards to the picker only while it exists; once an owner is chosen this does nothing.
     */
    public void onRetryUserClicked(View view) {
        if (selectUserController != null) {
            selectUserController.onRetryUserClicked(view);
        }
    }

    /**
     * Tag "ok" acknowledges a validation error: the overlay is closed, the progress is reset and
     * isSendingStep ends, so the form can be edited again. Otherwise the error panel is swapped
     * back to progress and the same action is resent without animation.
     */
    public void onRetrySendClicked(View view) {
        if ("ok".equals(view.getTag())) {
            progressErrorMessage = null;
            progressValidationError = false;

            progressErrorLabel.setText("");
            progressErrorContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);

            progressPanel.setVisibility(View.VISIBLE);
            progressLabel.setText(R.string.loadingmessage_creating);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);

            isSendingStep = false;
            setProgressBarIndeterminateVisibility(false);
            rebuildOptionsMenu();
        } else {
            progressValidationError = false;
            progressErrorMessage = null;

            progressErrorLabel.setText("");
            progressErrorContainer.setVisibility(View.GONE);

            progressPanel.setVisibility(View.VISIBLE);
            progressLabel.setText(R.string.loadingmessage_creating);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);

            sendStep(false, saveOnly);
        }
    }

    /**
     * Without fields, the full form request including the owner is repeated; otherwise the current
     * values are resubmitted through updateFields.
     */
    public void onReloadClicked(View view) {
        // Wer diese Methode aufruft ist schuld dass nun die Felder neu angefordert werden.

        if (formFields.size() == 0) {
            setSelectedUser(selectedUser);
        } else {
            updateFields();
        }
    }

    /**
     * Uses the window token of progressContainer, which stays in the layout while sending.
     */
    private void hideKeyboard() {
        // Tastatur verstecken ist vorm senden gut. Wir verwenden einen noch existierenden
        // View, der nicht verschwinden wird.
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(progressContainer.getWindowToken(), 0);
    }

    /**
     * Checks run field by field, and the first failing check shows its error and returns without
     * sending; only a form that passes every check reaches sendStep.
     */
    public void onSendClicked(View view) {
        hideKeyboard();

        String firstNotFilledField = null;
        boolean filledFieldExists = false;

        for (FormField crntField : formFields) {
            // The resource field must never be empty.
            if (Field.TICKETDATA_RESOURCEID.name().equals(crntField.getField())) {
                String value = crntField.getValue();
                if(value == null || value.length() == 0) {
                    formController.showError(crntField.getField(), R.string.errorResourceMustBeSet);
                    return;
                }
            }

            // Subject and preview together need at least one non-empty value. firstNotFilledField
            // ends up as the last empty one of them in list order; for example, an empty subject
            // with a filled preview passes.
            if (Field.TICKETDATA_SUBJECT.name().equals(crntField.getField())) {
                String value = crntField.getValue();
                if(value != null && value.length() > 0) {
                    filledFieldExists = true;
                } else {
                    firstNotFilledField = crntField.getField();
                }
            }

            if (Field.TICKETDATA_PREVIEW.name().equals(crntField.getField())) {
                String value = crntField.getValue();
                if (value == null || value.length() == 0) {
                    // An empty preview counts as filled when original HTML text exists.
                    value = formControllerFlags.getOriginalHtmlPreview();
                }

                if(value != null && value.length() > 0) {
                    filledFieldExists = true;
                } else {
                    firstNotFilledField = crntField.getField();
                }
            }

            // Feld muss gegenüber dem nicht erlaubten Wert geändert werden
            if (crntField.hasOption(9)) {
                String value = crntField.getValue();
                String notAllowedValue = crntField.getNotAllowedValue();
                // Null-safe equality: for example, with a not-allowed value of "0" a value of "0"
                // is rejected, and when both are null the field is rejected as well.
                if (notAllowedValue == null ? value == null : notAllowedValue.equals(value)) {
                    formController.showError(crntField.getField(), R.string.errorNeedsChange);
                    return;
                }
            }

            // Pflichtfeld
            if (crntField.hasOption(3)) {
                String value = crntField.getValue();
                if (value == null || value.length() == 0) {
                    formController.showError(crntField.getField(), R.string.errorMandatory);
                    return;
                }

                // For display type 3 the value must also parse to a positive long; "abc" leaves id
                // at 0 and "-1" is below 1, so both are reported as missing.
                if (crntField.getDisplayType() == 3) {
                    long id = 0;

                    try {
                        id = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        // ID kann nicht gelesen werden...
                    }

                    if (id <= 0) {
                        formController.showError(crntField.getField(), R.string.errorMandatory);
                        return;
                    }
                }
            }

            // Datumsfelder dürfen ohne Option 128 nicht in der Vergangenheit liegen
            if (!crntField.hasOption(128)
                && (crntField.getDisplayType() == 4
                    || crntField.getDisplayType() == 5)) {
                String value = crntField.getValue();
                if (value != null && value.length() > 0) {
                    long dueDate = 0;

                    try {
                        // The value is read as epoch milliseconds. An unparsable value leaves 0,
                        // which is before now and is therefore rejected, while empty values are
                        // skipped.
                        dueDate = Long.parseLong(value);
                    } catch (NumberFormatException ignore) {
                        // Datum kann nicht gelesen werden...
                    }

                    if (dueDate < System.currentTimeMillis()) {
                        formController.showError(crntField.getField(), R.string.errorDateInPast);
                        return;
                    }
                }
            }
        }

        // Reached only after all per-field checks pass. If the form has neither a subject nor a
        // preview field, firstNotFilledField is still null here.
        if (!filledFieldExists) {
            // Prüfen, ob mindestens ein Feld ausgefüllt ist
            formController.showError(firstNotFilledField, R.string.errorNoText);
            return;
        }

        // Sends with the fade animation and with dispatch, unlike onSaveClicked.
        sendStep(true, false);
    }

    /**
     * Saving skips every check done in onSendClicked and sends the form as it is.
     */
    public void onSaveClicked(View view) {
        hideKeyboard();
        sendStep(true, true);
    }

    @Override
    public void handleAnswerMessage(Message msg, MessageType type) {
        // Any answer ends the validating state, so the actions can be enabled again once the other
        // conditions hold.
        isValidating = false;
        setProgressBarIndeterminateVisibility(false);

        // Every answer is offered to the picker while it still exists.
        if (selectUserController != null) {
            selectUserController.handleAnswerMessage(msg, type);
        }

        // An open multi select dialog gets the answer to its data request; its rows come through its loader.
        Fragment multiSelect = getSupportFragmentManager().findFragmentByTag("view_multi_select_list_fragment");
        if (type == MessageType.RPC_DATA_REQUEST && multiSelect instanceof MultiSelectListDialogFragment) {
            ((MultiSelectListDialogFragment) multiSelect).dataReceived();
        }

        if (type == MessageType.RPC_CREATE_OR_EDIT_REQUEST) {
            // msg.what holds the ordinal of the result kind, for example SUCCESS or PROGRESS.
            MessageType msgType = MessageType.values()[msg.what];

            if (MessageType.SUCCESS == msgType) {
                // Nun müssen wir die Daten über die Felder erhalten
                formFields = MessageBuilder.getParameter(msg, MessageParameter.TICKET_FORM, ArrayList.class);

                // The snapshot is filled only once, so a reload after edits does not become the
                // new baseline.
                if (formFields != null && (initialValues == null || initialValues.size() == 0)) {
                    for (FormField field : formFields) {
                        initialValues.put(field.getField(), field.getValue());
                    }
                }

                // Nun müssen wir die Daten über die Felder erhalten
                fieldInformation = MessageBuilder.getParameter(msg, MessageParameter.FIELDINFORMATION, FieldInformation.class);

                formController.setFieldInformation(fieldInformation);
                formController.setFormFields(formFields);

                // Without permission to show, the fields are stored but not displayed until
                // showFieldsIfAvailable is called.
                if (fieldsCanShow) {
                    formController.notifyFieldsChanged();
                }
            }
        }

        if (type == MessageType.RPC_CREATE_OR_EDIT_ACTION_REQUEST) {
            MessageType msgType = MessageType.values()[msg.what];

            if (MessageType.SUCCESS == msgType) {
                // Marks that the ticket changed before the activity closes.
                setResult(RESULT_OK); // Ticket hat sich in der Datenbank verändert

                if (!saveOnly) {
                    // The toast names the resource by its display name, then by its raw value, and
                    // "<unknown>" when the form has no resource field.
                    String ticketResourceName = "<unknown>";

                    for (FormField currentField : formFields) {
                        if (Field.TICKETDATA_RESOURCEID.name().equals(currentField.getField())) {
                            ticketResourceName = currentField.getDisplayName();
                            if (ticketResourceName == null) {
                                ticketResourceName = currentField.getValue();
                            }

                            break;
                        }
                    }

                    Toast.makeText(this, getString(R.string.ticket_sending_successful, ticketResourceName), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.ticket_saving_successful), Toast.LENGTH_SHORT).show();
                }

                finish(); // Fenster schließen.
            }

            if (MessageType.PROGRESS == msgType) {
                Integer progress = MessageBuilder.getParameter(msg, MessageParameter.PROGRESS_VALUE, Integer.class);
                String message = MessageBuilder.getParameter(msg, MessageParameter.PROGRESS_MESSAGE, String.class);

                if (progress != null) {
                    // Below 100 the bar is determinate, so 40 shows as 40 percent; at 100 or more
                    // it switches to indeterminate.
                    progressBar.setIndeterminate(progress >= 100);
                    progressBar.setProgress(progress);
                }

                if (message != null) {
                    progressLabel.setText(message);
                }
            }
        }

        // FormController sees every answer last, and the menu is rebuilt so the changed flags take
        // effect.
        formController.handleAnswerMessage(msg, type);
        rebuildOptionsMenu();
    }

    @Override
    public void handleError(String errorMsg, MessageType messageType, int errorId, boolean isValidationError) {
        // Any error ends the validating state in the same way an answer does.
        isValidating = false;
        setProgressBarIndeterminateVisibility(false);

        if (selectUserController != null) {
            selectUserController.handleError(errorMsg, messageType, errorId, isValidationError);
        }

        Fragment multiSelect = getSupportFragmentManager().findFragmentByTag("view_multi_select_list_fragment");
        if (messageType == MessageType.RPC_DATA_REQUEST && multiSelect instanceof MultiSelectListDialogFragment) {
            ((MultiSelectListDialogFragment) multiSelect).handleError(errorMsg);
        }

        formController.handleError(errorMsg, messageType, errorId, isValidationError);

        // A failed form load is kept and shown in the warning instead of the spinner; the next
        // setSelectedUser or updateFields clears it.
        if (messageType == MessageType.RPC_CREATE_OR_EDIT_REQUEST) {
            getFieldsErrorMessage = errorMsg;
            showOrHideError();
        }

        rebuildOptionsMenu();

        // After a failed send, isSendingStep stays true, so the overlay remains; the error panel
        // replaces the progress and back now works because progressErrorMessage is set.
        if (messageType == MessageType.RPC_CREATE_OR_EDIT_ACTION_REQUEST) {
            setProgressBarIndeterminateVisibility(false);
            progressValidationError = isValidationError;
            progressErrorMessage    = errorMsg;

            if (isValidationError) {
                progressRetryButton.setText(R.string.ok);
                progressRetryButton.setTag("ok");
            } else {
                progressRetryButton.setText(R.string.retry);
                progressRetryButton.setTag(null);
            }

            progressErrorLabel.setText(progressErrorMessage);
            progressErrorContainer.setVisibility(View.VISIBLE);
            progressPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Sends two requests: the form for the owner, plus the ticket id when editing, and a data
     * request with GROUPTYPE_PRIMARY 1. The picker is dropped afterwards, so later answers are no
     * longer passed to it.
     */
    public void setSelectedUser(UserListEntry selectedUser) {
        this.selectedUser = selectedUser;
        isValidating = true;

        getFieldsErrorMessage = null;
        showOrHideError();

        // The owner button shows the chosen user's display text.
        Button filterButton = (Button) findViewById(R.id.create_button_dummy);
        filterButton.setText(selectedUser.getDisplayText());

        setProgressBarIndeterminateVisibility(true);

        MessageBuilder builder = new MessageBuilder(MessageType.RPC_CREATE_OR_EDIT_REQUEST);

        // This local map shadows the formFields field and only carries the request data.
        HashMap<String, String> formFields = new HashMap<String, String>();
        formFields.put(Field.TICKETDATA_OWNER.name(), selectedUser.getIdName());
        if (ticketID != -1) {
            formFields.put(Field.TICKETDATA_TICKETID.name(), String.valueOf(ticketID));
        }
        builder.addParameter(MessageParameter.TICKET_DATA, formFields);

        sendMessage(builder.create());

        builder = new MessageBuilder(MessageType.RPC_DATA_REQUEST);
        builder.addParameter(MessageParameter.GROUPTYPE_PRIMARY, 1);
        sendMessage(builder.create());

        selectUserController = null;
    }

    /**
     * Resubmits every current value so the service can recompute the form. Fields with option 64
     * are listed in HTMLFIELDS; the answer replaces formFields, but initialValues keeps its first
     * snapshot.
     */
    public void updateFields() {
        isValidating = true;
        rebuildOptionsMenu();

        getFieldsErrorMessage = null;
        showOrHideError();

        setProgressBarIndeterminateVisibility(true);

        MessageBuilder builder = new MessageBuilder(MessageType.RPC_CREATE_OR_EDIT_REQUEST);

        HashMap<String, String> formFieldsToSubmit = new HashMap<String, String>();
        ArrayList<String> htmlFields = new ArrayList<String>();
        for (FormField formField : formFields) {
            formFieldsToSubmit.put(formField.getField(), formField.getValue());

            if (formField.hasOption(64)) {
                htmlFields.add(formField.getField());
            }
        }

        builder.addParameter(MessageParameter.TICKET_DATA, formFieldsToSubmit);
        builder.addParameter(MessageParameter.HTMLFIELDS, htmlFields);
        sendMessage(builder.create());

        selectUserController = null;
    }

    /**
     * Allows display from now on and refreshes the form at once.
     */
    public void showFieldsIfAvailable() {
        fieldsCanShow = true;
        formController.notifyFieldsChanged();
    }

    @Override
    public void setEffort(Effort newEffort, String event) {
        formController.setEffort(newEffort, event);
    }

    @Override
    public void setDueDateTime(DueDateTime newDueDateTime, String event) {
        formController.setDueDateTime(newDueDateTime, event);
    }

    @Override
    public void setSelectedValues(TreeSet<String> selectedValues, String event) {
        formController.setSelectedValues(selectedValues, event);
    }

    @Override
    public void rebuildOptionsMenu() {
        super.rebuildOptionsMenu();
        updateActionPane();
    }

    /**
     * From Honeycomb on, the pane is hidden and send and save live in the menu; below that, the
     * pane's buttons use the same enabling rule as the menu.
     */
    private void updateActionPane() {
        // Die Actionpane soll bei fehlendem Supportactionbar ganz unten angezeigt werden
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            actionPane.setVisibility(View.GONE);

        } else {
            actionPane.setVisibility(View.VISIBLE);
            boolean isEnabled = formFields.size() > 0 && getFieldsErrorMessage == null && !isSendingStep && !isValidating;
            actionSave.setEnabled(isEnabled);
            actionSend.setEnabled(isEnabled);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Send and save are enabled only with fields, no load error, no running send and no
        // pending request, and only on Honeycomb or later, where the pane is hidden.
        boolean isEnabled = formFields.size() > 0 && getFieldsErrorMessage == null && !isSendingStep && !isValidating;
        disableMenuItem(menu, R.id.menu_save, isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
        disableMenuItem(menu, R.id.menu_sendinquiry, isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

        // Attachments can be added while a form request is pending, but not while sending.
        disableMenuItem(menu, R.id.menu_addattachment, formFields.size() > 0 && !isSendingStep);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final boolean result = super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.sendinquiry, menu);

        getMenuInflater().inflate(R.menu.save, menu);
        getMenuInflater().inflate(R.menu.discard, menu);

        getMenuInflater().inflate(R.menu.addattachment, menu);
        getMenuInflater().inflate(R.menu.settings, menu);

        getMenuInflater().inflate(R.menu.help, menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Send, save and discard are fully handled here; the attachment case falls through to the
        // superclass after opening the selector.
        switch (item.getItemId()) {
            case R.id.menu_sendinquiry:
                onSendClicked(null);
                return true;

            case R.id.menu_addattachment:
                formController.showAttachmentsSelector(this);
                break;

            case R.id.menu_save:
                onSaveClicked(null);
                return true;

            // Discard uses the back logic, so the sending block and the unsaved-changes dialog
            // apply.
            case R.id.menu_discard:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the state before anything is sent, and the result is already OK here even if the send
     * later fails. The message goes out either after a 500 ms fade or immediately.
     */
    private void sendStep(boolean animate, boolean saveOnly) {
        setResult(RESULT_OK); // Ticket hat sich in der Datenbank verändert

        this.saveOnly = saveOnly;
        isSendingStep = true;
        setProgressBarIndeterminateVisibility(true);
        rebuildOptionsMenu();

        if (animate) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.enter_fade);
            animation.setDuration(500);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    progressContainer.setVisibility(View.VISIBLE);
                    progressContainer.requestFocus();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // tue nichts
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Nachricht erst nach der Animation senden, aber nicht mehr wenn die Activity beendet wird
                    if (isFinishing()) {
                        return;
                    }

                    isAnimating = false;

                    sendSendStepMessage();
                }
            });

            // Set before the animation starts, so onStart can detect a fade that has not yet sent
            // its message.
            isAnimating = true;
            progressContainer.startAnimation(animation);
            ((View)progressContainer.getParent()).invalidate();

        } else {
            isAnimating = false;
            progressContainer.setVisibility(View.VISIBLE);
            progressContainer.requestFocus();

            sendSendStepMessage();
        }

    }

    /**
     * DISPATCH is true for send and false for save. The whole form list, the original preview
     * text, the ticket id (-1 for new) and the added attachments are sent.
     */
    private void sendSendStepMessage() {
        MessageBuilder builder = new MessageBuilder(MessageType.RPC_CREATE_OR_EDIT_ACTION_REQUEST);
        builder.addParameter(MessageParameter.DISPATCH, saveOnly ? Boolean.FALSE : Boolean.TRUE);
        builder.addParameter(MessageParameter.TICKET_FORM, formFields);
        builder.addParameter(MessageParameter.TICKET_ORIGINALTEXT, formControllerFlags.getOriginalHtmlPreview());
        builder.addParameter(MessageParameter.TICKET_ID, ticketID);
        builder.addParameter(MessageParameter.ADDED_ATTACHMENTS, formControllerFlags.getAddedAttachments());
        sendMessage(builder.create());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keeps only the low 16 bits, so for example a code of 0x10000 + 5002 is compared as 5002.
        requestCode = requestCode & 0xFFFF;

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only a successful result for 5002 is treated as a new attachment and handed to
            // FormController.
            if(requestCode == 5002) {
                formController.newAttachmentAdded(data);
            }
        }
    }

    @Override
    public AttachmentOpener getAttachmentOpener() {
        // Attachment handling is owned by FormController; this only exposes it through
        // AttachmentHelper.
        return formController.getAttachmentOpener();
    }

    @Override
    public AttachmentManager getAttachmentManager() {
        return formController.getAttachmentManager();
    }

    @Override
    protected String getHelpTopic() {
        // Key for the help page shown by the base activity.
        return "newinquiry";
    }

}
