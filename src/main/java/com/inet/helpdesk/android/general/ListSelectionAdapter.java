package com.inet.helpdesk.android.general;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.inet.helpdesk.android.R;

import java.util.ArrayList;

/**
 * List adapter that allow showing a checkable entry in the main list but not in the dropdown list
 */
public class ListSelectionAdapter extends ArrayAdapter<String>
{

    /**
     * The keys to resolve for what to show instead of the title as checked state (as subtitle)
     */
    private ArrayList<String> listKeys;

    /**
     * The key to mark as selected/checked
     */
    private String selectedKey;

    private boolean asSpinner;

    /**
     * Creates a new ListSelectionAdapter.
     * 
     * @param listKeys the keys that should shown for any of the titles
     * @param titles the entire list of items to show
     * @param asSpinner disables highlights, since that does not make sense in a spinner
     */
    public ListSelectionAdapter( Context context, ArrayList<String> listKeys, ArrayList<String> titles,
                                 boolean asSpinner )
    {
        // Titles are copied into an array here. listKeys must list the key for each title at the
        // same position.
        super( context, R.layout.spinner_listentry, android.R.id.text1,
               titles.toArray( new String[titles.size()] ) );
        this.listKeys = listKeys;
        this.asSpinner = asSpinner;
    }

    /**
     * Resolve the item key that should be displayed at the given position
     * 
     * @param position the position of the item
     * @return the key string
     */
    public String getItemKey( int position )
    {
        // Throws IndexOutOfBoundsException if listKeys is shorter than the titles list.
        return listKeys.get( position );
    }

    /**
     * Set the key that should be marked as selected in the list
     * 
     * @param key the key
     */
    public void setSelectedItemKey( String key )
    {
        selectedKey = key;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view = super.getView( position, convertView, parent );

        TextView text1 = (TextView)view.findViewById( android.R.id.text1 );
        TextView text2 = (TextView)view.findViewById( android.R.id.text2 );

        // text2 always repeats the title, so the row shows the same text whichever of the two
        // views is visible.
        text2.setText( text1.getText() );

        // In spinner mode the selected key is ignored, so the main view never shows the checked
        // text2.
        if ( asSpinner || ( selectedKey == null || !selectedKey.equals( getItemKey( position ) ) ) )
        {
            text1.setVisibility( View.VISIBLE );
            text2.setVisibility( View.GONE );
        }
        else
        {
            text1.setVisibility( View.GONE );
            text2.setVisibility( View.VISIBLE );
        }
        if ( asSpinner )
        {
            // Clears any minimum height from the row layout, so the spinner's collapsed row takes
            // only the height of its content.
            view.setMinimumHeight( 0 );
            text1.setMinimumHeight( 0 );
        }
        return view;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        // Built through getView, so dropdown rows use the same spinner_listentry layout. The
        // checked entry is marked here even in spinner mode.
        View view = super.getView( position, convertView, parent );

        TextView text1 = (TextView)view.findViewById( android.R.id.text1 );
        TextView text2 = (TextView)view.findViewById( android.R.id.text2 );

        text2.setText( text1.getText() );

        if ( selectedKey == null || !selectedKey.equals( getItemKey( position ) ) )
        {
            text1.setVisibility( View.VISIBLE );
            text2.setVisibility( View.GONE );
        }
        else
        {
            text1.setVisibility( View.GONE );
            text2.setVisibility( View.VISIBLE );
        }
        return view;
    }

}
