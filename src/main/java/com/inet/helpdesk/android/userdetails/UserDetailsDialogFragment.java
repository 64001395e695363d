/*
 * Shows one user's details in a dialog: a title plus one labeled row per value, with e-mail
 * addresses and phone numbers turned into links. onCreateDialog reads the username and display
 * name from the arguments, restores saved fields and builds the dialog; onStart then starts a
 * cursor loader for the user's content URI. When onLoadFinished gets a user from the cursor,
 * fillUserDetails rebuilds the rows; otherwise loadData sends a user request through the hosting
 * activity. State survives recreation by reflection: onSaveInstanceState writes each
 * non-transient, non-final, non-static field under a "field_" key, and handleSavedBundle writes it
 * back.
 */
package com.inet.helpdesk.android.userdetails;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.TblFieldInformation;
import com.inet.helpdesk.android.content.TblUser;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.User;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * This class shows the user details.
 * 
 */
public class UserDetailsDialogFragment extends DialogFragment
                                   implements LoaderManager.LoaderCallbacks<Cursor> {
    
    /**
     * Data with the username.
     */
    public static final String DATA_USERNAME = "DATA_USERNAME";
    
    /**
     * Data with the displayname.
     */
    public static final String DATA_DISPLAYNAME = "DATA_DISPLAYNAME";
    
    /**
     * Loader id for the user query; onCreateLoader and onLoadFinished act only on this id.
     */
    private static final int LOADER_USER = 306;
    
    /**
     * The view fields are transient so the reflective save in onSaveInstanceState skips them; they
     * are bound again in each onCreateDialog.
     */
    private transient View progress;
    private transient TextView errorView;
    private transient ViewGroup detailcontainer;
    
    /**
     * The non-transient fields from here on are saved by onSaveInstanceState when their value is
     * Serializable or Parcelable, and handleSavedBundle writes them back.
     */
    private String displayname;
    private String username;
    private Long contactID = null;
    private FieldInformation fieldInformation;
    private User user;
    /**
     * The TreeSet drops duplicate addresses. Phones are keyed by getNormalizedPhone, so "+49
     * 30-123" and "0049 30 123" both map to "004930123" and keep one entry, the last one put.
     */
    private TreeSet<String> userEmails = new TreeSet<String>();
    private HashMap<String, String> userPhones = new HashMap<String, String>();
    
    /**
     * The last error message; onStart shows it again when it was restored, and loadData clears it.
     */
    private String error;
    
    /**
     * Returns a new instance of {@link UserDetailsDialogFragment}.
     * 
     * @return fragment
     */
    public static UserDetailsDialogFragment getInstance() {
        UserDetailsDialogFragment result = new UserDetailsDialogFragment();
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // The arguments may be missing, in which case username keeps its restored value or stays
        // null.
        Bundle args = getArguments();
        String displaynameArg = null;
        if (args != null) {
            username = args.getString(DATA_USERNAME);
            displaynameArg = args.getString(DATA_DISPLAYNAME);
        }
        
        // Restoring after reading the arguments lets a saved username override the one from the
        // arguments.
        handleSavedBundle(savedInstanceState);
        
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.user_detailtable, null, false);
        
        progress = view.findViewById(R.id.userdetails_progress);
        detailcontainer = (ViewGroup)view.findViewById(R.id.userdetails_container);
        errorView = (TextView)view.findViewById(R.id.error);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogCustom));
        // Title fallback: the restored display name, then the argument, then the username. For
        // example, with no saved state, an empty DATA_DISPLAYNAME and the username "jdoe", the
        // title is "jdoe".
        String name =  displayname;
        if (name == null || name.length() == 0) {
            name =  displaynameArg;
        }
        if (name == null || name.length() == 0) {
            name = username;
        }
        builder.setTitle(name);
        builder.setCancelable(true);
        builder.setView(view);
        view.setBackgroundResource(android.R.drawable.screen_background_light);
        
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Keep the argument's display name only if none was restored, so fillUserDetails can fall
        // back to it when the user record has none.
        if (displayname == null || displayname.length() == 0) {
            displayname = displaynameArg;
        }
        
        return dialog;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses an existing loader with this id or calls onCreateLoader, and delivers
        // results to onLoadFinished.
        LoaderManager lm = getLoaderManager();
        lm.initLoader(LOADER_USER, null, this);
        // Views exist only after onCreateDialog, so a restored error can be shown only now.
        if (error != null) {
            handleError(error, null);
        }
    }
    
    /**
     * A null message shows the details container and hides the error; any other message hides the
     * details and shows the text. The progress view is hidden in both cases.
     */
    private void showError(String msg) {
        if (msg == null) {
            errorView.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            detailcontainer.setVisibility(View.VISIBLE);
        } else {
            detailcontainer.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            errorView.setText(msg);
            errorView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Clears the stored error and sends a user request carrying the username; this method does not
     * read any reply.
     */
    private void loadData() {
        error = null;
        MessageBuilder messageBuilder = new MessageBuilder(MessageType.RPC_USER_REQUEST);
        messageBuilder.addParameter(MessageParameter.USER_USERNAME, username);
        sendMessage(messageBuilder.create());
    }
    
    /**
     * Sends a message through the hosting activity.
     * 
     * @param msg message to send
     */
    protected void sendMessage(Message msg) {
        // The hosting activity must be an HDServiceActivity or the cast throws ClassCastException,
        // and the fragment must be attached so that getActivity is not null.
        HDServiceActivity activity = (HDServiceActivity)getActivity();
        activity.sendMessage(msg);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_USER) {
            // The path uses the encoded username. The selection matches it with LIKE, with '%',
            // '_' and the escape character escaped so they match literally.
            Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.USER.name() + "/" + Uri.encode(username));
            // Backslashes are escaped first so the escapes added after them are not doubled. For
            // example, "a_b%" becomes "a\_b\%". A null username gives a null selection argument.
            String pattern = username == null ? null : username.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            // No projection and no sort order are given, so the provider's defaults apply.
            return new CursorLoader(getActivity(), uri, null, "username LIKE ? ESCAPE '\\'", new String[]{ pattern }, null);
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_USER) {
            // When no user can be built from the cursor, the data is requested from the service
            // instead of being shown as empty.
            User result = TblUser.createFromCursor(data);
            if (result != null) {
                showError(null);
                // fieldInformation must be set before fillUserDetails, because each row takes its
                // label from it.
                fieldInformation = TblFieldInformation.createFromCursor(data);
                user = result;
                // getDialog may return null; fillUserDetails then skips the title update but still
                // builds the rows.
                fillUserDetails(getDialog());
            } else {
                loadData();
            }
        }
    }
    
    /**
     * Rebuilds every row from scratch: old rows and the e-mail and phone collections are cleared
     * first, so a repeated load result does not duplicate rows. The user's display name replaces
     * the stored one unless it is empty.
     */
    private synchronized void fillUserDetails(Dialog dialog) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        detailcontainer.removeAllViews();
        detailcontainer.setVisibility(View.VISIBLE);
        
        String name = user.getDisplayName();
        if (name == null || name.length() == 0) {
            name = displayname;
        }
        displayname = name;
        if (dialog != null) {
            dialog.setTitle(name);
        }
        userEmails.clear();
        userPhones.clear();
        
        // Blank addresses are dropped and the rest are trimmed before being added.
        String[] userMail = user.getValue(Field.USERDATA_EMAIL, String[].class);
        if (userMail != null && userMail.length > 0) {
            for (String email : userMail) {
                String value = email.trim();
                if (value.length() > 0) {
                    userEmails.add(email.trim());
                }
            }
        }
        String phone = user.getValue(Field.USERDATA_TELEPHONE, String.class);
        if (phone != null) {
            phone = phone.trim();
            if (phone.length() > 0) {
                // The trimmed number is shown, and its normalized form serves only as the key that
                // removes duplicates.
                userPhones.put(getNormalizedPhone(phone), phone);
            }
        }
        // Row order is fixed: username, e-mails, phone, location, department, room, cost centre.
        // Within a field, rows follow the iteration order of the HashSet copy, not the sorted
        // order of the TreeSet.
        createDetailsRow(inflater, user, Field.USERDATA_USERNAME);
        createDetailsRow(inflater, new HashSet<>(userEmails), Field.USERDATA_EMAIL, false);
        createDetailsRow(inflater, new HashSet<String>(userPhones.values()), Field.USERDATA_TELEPHONE, false);
        createDetailsRow(inflater, user, Field.USERDATA_LOCATION_DISPLAYNAME);
        createDetailsRow(inflater, user, Field.USERDATA_DEPARTMENT);
        createDetailsRow(inflater, user, Field.USERDATA_ROOM);
        createDetailsRow(inflater, user, Field.USERDATA_COSTCENTRE);
    }
    
    private void createDetailsRow(LayoutInflater inflater, User user2, Field field) {
        // An empty username field falls back to the fragment's username, and any other null value
        // adds no row.
        Object dataValue = user2.getValue(field, field.getClassType());
        if (dataValue == null && Field.USERDATA_USERNAME.equals(field)) {
            dataValue = username;
        }
        if (dataValue == null) {
            return;
        }
        // A String array is shown as one row per element; any other value is turned into a single
        // row with toString.
        String[] value = new String[] { dataValue.toString() };
        if (dataValue instanceof String[]) {
            value = (String[]) dataValue;
        }
        if (value != null && value.length > 0) {
            HashSet<String> values = new HashSet<String>();
            for (String string : value) {
                values.add(string);
            }
            createDetailsRow(inflater, values, field, false);
        }
    }
    
    /**
     * Adds one row per non-null entry that is not blank once trimmed. The label is the field's
     * display name from fieldInformation, or the field key when that is null. The local marker is
     * shown only when local is true.
     */
    private void createDetailsRow(LayoutInflater inflater, HashSet<String> userData, Field key, boolean local) {
        if (userData != null && userData.size() > 0) {
            for (String entry : userData) {
                if (entry != null) {
                    entry = entry.trim();
                    if (entry.length() >  0) {
                        View row = inflater.inflate(R.layout.user_detailentry, detailcontainer, false);
                        TextView keyView = (TextView)row.findViewById(R.id.userdetails_label);
                        TextView value = (TextView)row.findViewById(R.id.userdetails_data);
                        TextView localView = (TextView)row.findViewById(R.id.userdetails_local);
                        String name = fieldInformation.getFieldDisplayName(key.name());
                        if (name == null) {
                            name = key.getKey();
                        }
                        keyView.setText(name);
                        value.setText(entry);
                        localView.setVisibility(local ? View.VISIBLE : View.GONE);
                        if (Field.USERDATA_EMAIL.equals(key)) {
                            value.setLinksClickable(true);
                            Linkify.addLinks(value, Linkify.EMAIL_ADDRESSES);
                        }
                        if (Field.USERDATA_TELEPHONE.equals(key)) {
                            value.setLinksClickable(true);
                            Pattern phoneNumber = Pattern.compile("[-/+\\d\\s]+");                 
                            Linkify.addLinks(value, phoneNumber, "tel://");

                        }
                        detailcontainer.addView(row);
                    }
                }
            }
        }
    }
    
    /**
     * Removes spaces, slashes and hyphens, and turns '+' into "00". For example, "+49 / 30-123"
     * becomes "004930123".
     */
    private String getNormalizedPhone(String data) {
        return data.replace(" ", "").replace("/", "").replace("-", "").replace("+", "00");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Views are bound only in onCreateDialog, so errorView can still be null here.
        if (errorView != null) {
            if (error == null) {
                errorView.setVisibility(View.GONE);
                errorView.setText("");
            } else {
                errorView.setText(error);
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Handles the error messages.
     * 
     * @param errorMessage the error to handle
     * @param message the message type
     */
    public void handleError(String errorMessage, MessageType message) {
        // Storing the message lets it survive recreation through the reflective save and be shown
        // again in onStart.
        error = errorMessage;
        showError(errorMessage);
    }

    /**
     * Handles the answer messages.
     * 
     * @param answerMessage the answer to handle
     * @param message the message type
     */
    public void handleAnswerMessage(Message answerMessage, MessageType message) {
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // getDeclaredFields returns only the fields declared by the runtime class itself, not
        // inherited ones.
        java.lang.reflect.Field[] declaredFields = this.getClass().getDeclaredFields();
        if (declaredFields != null) {
            for (java.lang.reflect.Field field : declaredFields) {
                // Transient view references, constants, static fields and compiler-generated
                // fields are skipped.
                if (!Modifier.isTransient(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    try {
                        // Needed because the saved fields are private.
                        field.setAccessible(true);
                        Object value = field.get(this);
                        // A null value is neither Serializable nor Parcelable, so nothing is
                        // stored for it and restoring leaves that field at its current value.
                        if (value instanceof Serializable) {
                            Serializable s = (Serializable)value;
                            // The "field_" prefix is six characters long, matching substring(6) in
                            // handleSavedBundle.
                            b.putSerializable("field_" + field.getName(), s);
                        }
                        else if (value instanceof Parcelable) {
                            Parcelable s = (Parcelable)value;
                            b.putParcelable("field_" + field.getName(), s);
                        }
                    }
                    catch (IllegalArgumentException e) {
                        HDLog.i("Could not get field " + field.getName(), e);
                    }
                    catch (IllegalAccessException e) {
                        HDLog.i("Could not get field " + field.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Restores the fields before the superclass restores the view state.
        handleSavedBundle(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }
    
    /**
     * Each key with the "field_" prefix names a declared field, and that field is set to the
     * bundle value. Unknown names or values of the wrong type are logged and skipped. This runs
     * from both onCreateDialog and onViewStateRestored.
     */
    private void handleSavedBundle(Bundle b) {
        if (b != null) {
            Set<String> keySet = b.keySet();
            if (keySet != null) {
                for (String key : keySet) {
                    if (key.startsWith("field_")) {
                        String name = key.substring(6);
                        try {
                            java.lang.reflect.Field field = this.getClass().getDeclaredField(name);
                            if (field != null) {
                                field.setAccessible(true);
                                field.set(this, b.get(key));
                            }
                        }
                        catch (IllegalArgumentException e) {
                            HDLog.i("Could not set field " + name, e);
                        }
                        catch (IllegalAccessException e) {
                            HDLog.i("Could not set field " + name, e);
                        }
                        catch (NoSuchFieldException e) {
                            HDLog.i("Could not set field " + name, e);
                        }
                    }
                }
            }
        }
    }
}
