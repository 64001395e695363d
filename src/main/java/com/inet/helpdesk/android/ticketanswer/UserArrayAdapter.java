package com.inet.helpdesk.android.ticketanswer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.inet.helpdesk.shared.model.User;

/**
 * Spinner adapter for the possible senders; each row shows the user's display name.
 */
public class UserArrayAdapter extends ArrayAdapter<User>
{

    public UserArrayAdapter( Context context )
    {
        super( context, android.R.layout.simple_spinner_item );
        setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        TextView view = (TextView)super.getView( position, convertView, parent );
        view.setText( getItem( position ).getDisplayName() );
        return view;
    }

    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        TextView view = (TextView)super.getDropDownView( position, convertView, parent );
        view.setText( getItem( position ).getDisplayName() );
        return view;
    }

}
