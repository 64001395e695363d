/*
 * Provides a text field whose drop-down lists entries of the field's type read from the app's
 * content provider, while any typed text is also kept as the value. prepareData builds a one-row
 * cursor with the current value, and startData shows it and starts a loader keyed by the type id.
 * The first focus, touch, center key or button press sends one data request for the type. Each
 * text change stores the text and restarts the loader filtered by it, and onLoadFinished swaps in
 * the rows and preselects the current value.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.general.AutoDropDownAutoCompleteTextView;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.FieldInformation;

public class FormEditableSelect extends FormComponent implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Type id of the placeholder row that loadData appends while values are still being fetched.
     */
    static final int DATA_TYPE_LOADING = 4711;
    private LoaderManager loaderManager;
    private final static String KEY_PREFIX = "PREFIX";

    private SpinnerCursorAdapter adapter;
    /**
     * loadData sends nothing while either flag is true. onLoadFinished clears valuesLoading on any
     * result but sets valuesLoaded only when rows arrive, so an empty result lets the next
     * interaction request again.
     */
    private boolean valuesLoaded = false;
    private boolean valuesLoading = false;
    private MatrixCursor initialCursor;
    private HDServiceActivity context;

    public FormEditableSelect(HDServiceActivity context, final FormField field, int fieldID, FieldInformation information) {
        super(context, field, fieldID, information, R.layout.form_editableselect);
        this.context = context;

        final AutoDropDownAutoCompleteTextView spinner = (AutoDropDownAutoCompleteTextView)getFieldComponent();

        adapter = new SpinnerCursorAdapter(context, field, false);
        String value = getFormField().getValue();
        // The text is set before the TextWatcher is attached below, so the initial value does not
        // run update, which calls restartLoader before loaderManager is assigned.
        spinner.setText(value);
        adapter.setCurrentValue(value);
        spinner.setAdapter(adapter);

        spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    loadData();
                }
            }
        });

        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the view's normal touch handling still run.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    loadData();
                }
                return false;
            }
        });

        spinner.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                hideKeyboard();

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        loadData();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        spinner.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            private void update(CharSequence s) {
                // Every edit makes the typed text both value and display, so free text is kept
                // even when it matches no entry.
                adapter.setCurrentValue(s.toString());
                getFormField().setValue(s.toString());
                getFormField().setImage(null);
                getFormField().setDisplay(s.toString());
                notifyListener();

                Bundle args = new Bundle(1);
                // Example: typing "net" restarts the loader with "%net%", which onCreateLoader
                // turns into a LIKE match on display names containing "net".
                args.putString(KEY_PREFIX, "%" + s.toString() + "%");
                loaderManager.restartLoader(getFormField().getTypeId(), args, FormEditableSelect.this);
            }
            @Override public void afterTextChanged(Editable s) { update(s); }
        });

        getRow().findViewById(R.id.form_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // After a load, the list may be filtered by typed text; restarting without
                // arguments brings back every entry of the type before the drop-down opens.
                if(valuesLoaded) {
                    loaderManager.restartLoader(getFormField().getTypeId(), null, FormEditableSelect.this);
                }
                spinner.showDropDown();
                loadData();
            }
        });

        loaderManager = context.getSupportLoaderManager();
    }

    @Override
    public void prepareData() {
        super.prepareData();
        FormField formField = getFormField();

        // Builds the cursor the adapter shows before any load result arrives; it must run before
        // startData, which hands it to the adapter. The display name falls back to the raw value.
        initialCursor = new MatrixCursor(new String[]{"typeid", "dataid", "deleted", "displayname", "haschildren", "image", "level","readable", "writable", "_id", "hasimages"});
        String display = formField.getDisplayName();
        display = display == null ? formField.getValue() : display;
        initialCursor.addRow(new Object[]{formField.getTypeId(), formField.getValue(), 0, display, 0, formField.getImageURL(), 0, 1, 1, 0, 0});
    }

    @Override
    public void startData() {
        super.startData();
        adapter.swapCursor(initialCursor);
        loaderManager.initLoader(getFormField().getTypeId(), null, this);
    }

    private void loadData() {
        if(valuesLoading || valuesLoaded) {
            return;
        }

        valuesLoading = true;

        //check if values are still loading, add a loading entry if this is the case
        Cursor cursor = adapter.getCursor();
        // A one-row MatrixCursor is what prepareData leaves, so a loading row typed
        // DATA_TYPE_LOADING is appended. Once it has two rows, no second placeholder is added.
        if( cursor instanceof  MatrixCursor && cursor.getCount() == 1) {
            ((MatrixCursor)cursor).addRow(new Object[]{DATA_TYPE_LOADING, null, 0, null, 0, null, 0, 1, 1, 0, 0});
        }

        MessageBuilder messageBuilder = new MessageBuilder(MessageType.RPC_DATA_REQUEST);
        // The request only names the type; the rows shown come from the loader started in
        // startData.
        messageBuilder.addParameter(MessageParameter.GROUPTYPE_PRIMARY, getFormField().getTypeId());
        context.sendMessage(messageBuilder.create());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri dataTreeUri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.DATATREE.name() + "/" + getFormField().getTypeId());

        // Null arguments, from initLoader and the button's restart, select all entries of the
        // type; a prefix adds the display name filter.
        String prefix = args == null ? null : args.getString(KEY_PREFIX);

        if(prefix != null) {
            return new CursorLoader(context,
                    dataTreeUri,
                    null,
                    "typeid=? AND displayname LIKE ?",
                    new String[]{String.valueOf(getFormField().getTypeId()), prefix},
                    null);
        } else {
            return new CursorLoader(context,
                    dataTreeUri,
                    null,
                    "typeid=?",
                    new String[]{String.valueOf(getFormField().getTypeId())},
                    null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        if (data == null || data.isClosed()) {
            return;
        }

        valuesLoading = false;

        final int count = data.getCount();

        // An empty result keeps whatever cursor the adapter already has.
        if (count > 0) {
            valuesLoaded = true;
            adapter.swapCursor(data);

            final int cursorPosition = data.getColumnIndex("dataid");
            String value = getFormField().getValue();
            if (value == null) {
                return;
            }
            // Finds the row whose dataid equals the value. If none matches, pos ends at count (for
            // example 3 after three rows), and the selection falls back to the first entry.
            int pos = 0;
            if (data.moveToFirst()) {
                do {
                    if (value.equals(data.getString(cursorPosition))) {
                        break;
                    }
                    pos++;
                } while (data.moveToNext());
            }

            final AutoCompleteTextView spinner = (AutoCompleteTextView)getFieldComponent();
            final int selectedPosition = pos;

            // Posted so the selection runs on the UI thread after this callback returns.
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    spinner.setListSelection(selectedPosition >= count ? 0 : selectedPosition);
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //do nothing
    }
}
