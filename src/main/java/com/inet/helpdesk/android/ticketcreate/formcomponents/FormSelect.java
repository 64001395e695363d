/*
 * Shows a form field as a Spinner whose choices come from a content provider query on the field's
 * type id. prepareData builds a one-row MatrixCursor holding the field's current value, and
 * startData shows that row and starts a CursorLoader keyed by the type id, so prepareData must run
 * first. The first touch release or D-pad center appends a placeholder row and sends a data
 * request for the type id to the service. When the loader delivers a non-empty cursor it replaces
 * the adapter cursor and the stored value is re-selected. A user selection writes value, display
 * name and image back to the FormField and notifies the listener.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.FieldInformation;

public class FormSelect extends FormComponent implements LoaderManager.LoaderCallbacks<Cursor>
{

    private LoaderManager loaderManager;

    private HDServiceActivity context;

    private SpinnerCursorAdapter adapter;

    /**
     * Set to true only by onLoadFinished with a non-empty cursor; until then every touch release
     * or center key sends another request.
     */
    private boolean valuesLoaded = false;

    /**
     * Written into the typeid column of the placeholder row that loadData appends while values are
     * fetched.
     */
    private static final int DATA_TYPE_LOADING = 4711;

    private MatrixCursor initialCursor;

    public FormSelect( HDServiceActivity context,
                       FormField field,
                       int index,
                       FieldInformation validation )
    {
        super( context, field, index, validation, R.layout.form_select );
        this.context = context;

        final Spinner select = (Spinner)getFieldComponent();

        // Setze Adapter
        this.adapter = new SpinnerCursorAdapter( context, field, true );
        // The adapter gets the field's current value here, and again on every selection.
        adapter.setCurrentValue( getFormField().getValue() );
        select.setAdapter( adapter );

        // Setze Daten bei Berührung laden
        select.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View view, MotionEvent event )
            {
                // Only the release of a touch triggers loading; returning false leaves the event
                // unconsumed, so the Spinner still opens its dropdown.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    FormSelect.this.hideKeyboard();

                    if (!valuesLoaded) loadData();
                }
                return false;
            }
        } );
        select.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View view, int keyCode, KeyEvent event )
            {
                // Returning false lets the Spinner still handle the key press itself.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                {
                    FormSelect.this.hideKeyboard();

                    if (!valuesLoaded) loadData();
                }
                return false;
            }
        } );

        select.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
            {
                // The item is the adapter's Cursor moved to the chosen row, so every cursor
                // swapped in must have dataid, image and displayname columns.
                Cursor cursor = (Cursor)parent.getItemAtPosition( position );
                String value = cursor.getString( cursor.getColumnIndex( "dataid" ) );
                String image = cursor.getString( cursor.getColumnIndex( "image" ) );
                String display = cursor.getString( cursor.getColumnIndex( "displayname" ) );

                adapter.setCurrentValue( value );
                getFormField().setDisplay( display );
                getFormField().setImageUrl( image );
                getFormField().setValue( value );
                // Listeners are notified only after all three FormField properties are updated.
                notifyListener();
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {
                adapter.setCurrentValue( null );
            }
        } );

        // The activity's loader manager is used, so the loader id (the type id) is shared by the
        // whole activity.
        loaderManager = context.getSupportLoaderManager();

    }

    @Override
    public void prepareData()
    {
        super.prepareData();

        FormField field = getFormField();
        // The column order fixes the positions of the addRow arrays here and in loadData, which
        // both pass 11 values in this order.
        initialCursor = new MatrixCursor( new String[] { "typeid", "dataid", "deleted", "displayname", "haschildren",
                                                         "image", "level", "readable", "writable", "_id", "hasimages" } );
        String displayname = field.getDisplayName();
        // Without a display name the raw value is shown, so the spinner never shows an empty entry
        // for a set value.
        if (displayname == null)
        {
            displayname = field.getValue();
        }
        // The single row carries the field's own value as not deleted, without children, readable
        // and writable, with _id 0.
        initialCursor.addRow( new Object[] { field.getTypeId(), field.getValue(), 0, displayname, 0, field.getImageURL(),
                                             0, 1, 1, 0, 0 } );
    }

    @Override
    public void startData()
    {
        super.startData();

        Cursor cursor = initialCursor;
        // The one-row cursor is shown at once so the current value is visible before any list has
        // loaded.
        adapter.swapCursor( cursor );

        // initLoader reuses an existing loader with this id and delivers its last cursor to
        // onLoadFinished again.
        loaderManager.initLoader( getFormField().getTypeId(), null, this );
    }

    private void loadData()
    {
        Cursor adapterCursor = adapter.getCursor();
        // Only the untouched one-row initial cursor gets a placeholder; after the first tap it has
        // two rows, so repeated taps add no more rows.
        if (adapterCursor instanceof MatrixCursor && adapterCursor.getCount() == 1)
        {
            ( (MatrixCursor)adapterCursor ).addRow( new Object[] { DATA_TYPE_LOADING, null, 0, null, 0,
                                                                   null, 0, 1, 1, 0, 0 } );
        }

        // Requesting Data from server
        MessageBuilder builder = new MessageBuilder( MessageType.RPC_DATA_REQUEST );
        builder.addParameter( MessageParameter.GROUPTYPE_PRIMARY, getFormField().getTypeId() );
        context.sendMessage( builder.create() );
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        // The path is the DATATREE name plus the type id, e.g. type id 3 ends in DATATREE/3, and
        // the selection filters on typeid as well.
        Uri uri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.DATATREE.name() + "/"
                             + getFormField().getTypeId() );
        return new CursorLoader( context, uri, null, "typeid=?",
                                 new String[] { String.valueOf( getFormField().getTypeId() ) }, null );
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        // nothing to do here.
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
    {
        // A null or already closed cursor is ignored and the current cursor stays.
        if (cursor == null || cursor.isClosed()) return;
        // An empty result keeps the initial cursor and leaves valuesLoaded false, so the next
        // touch requests data again.
        if (cursor.getCount() > 0)
        {
            valuesLoaded = true;
            adapter.swapCursor( cursor );

            int position = 0;
            int dataidIndex = cursor.getColumnIndex( "dataid" );
            String dataid = getFormField().getValue();
            // With no stored value the spinner keeps whatever position it has.
            if (dataid == null) return;

            // Linear search counting the rows before the matching dataid; with no match the loop
            // leaves position equal to the row count.
            if (cursor.moveToFirst())
            {
                do
                {
                    if (dataid.equals( cursor.getString( dataidIndex ) )) break;
                    position++;
                }
                while (cursor.moveToNext());
            }
            // Example: 5 rows and no match give position 5, which falls back to the first row.
            if (position >= cursor.getCount())
            {
                position = 0;
            }
            ( (Spinner)getFieldComponent() ).setSelection( position );
        }
    }

}
