/*
 * Adapts a cursor of users to two-line list rows and to completion text, reading the "displayname"
 * and "email" columns by name. swapCursor rebuilds a name-to-index map each time a cursor is
 * installed, and bindView and convertToString look column positions up in that map, so every
 * cursor passed in must have both columns. A null or closed cursor gives zero rows and empty
 * completion text.
 */
package com.inet.helpdesk.android.ticketanswer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;

public class EmailUserCursorAdapter extends CursorAdapter {
	/**
	 * Maps column name to index for the current cursor; it is cleared and refilled before the
	 * superclass switches cursors, so lookups match the cursor being bound.
	 */
	private HashMap<String,Integer> columnIndexes = new HashMap<String, Integer>();
	
	public EmailUserCursorAdapter( Context context ) {
		// Starts with no cursor; rows only appear once swapCursor supplies one.
		super( context, null, true );
	}
	
	@Override
	public Cursor swapCursor( Cursor cur ) {
		columnIndexes.clear();
		if ( cur != null && !cur.isClosed() ) {
			for( int i = 0; i < cur.getColumnCount(); i++ ) {
				columnIndexes.put( cur.getColumnName( i ), i );
			}
		}
		return super.swapCursor( cur );
	}
	
	@Override
	public int getCount() {
		Cursor curs = getCursor();
		// A closed cursor reports zero rows, so the list never asks it for data.
		if ( curs == null || curs.isClosed() ) {
			return 0;
		}
		
		return super.getCount();
	}

	@Override
	public void bindView( View view, Context context, Cursor cursor ) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if ( cursor != null && !cursor.isClosed() ) {
			holder.tvPrimary.setText( cursor.getString( columnIndexes.get( "displayname" ).intValue() ) );
			holder.tvSecondary.setText( cursor.getString( columnIndexes.get( "email" ).intValue() ) );
		}
	}

	@Override
	public View newView( Context context, Cursor cursor, ViewGroup parent ) {
		View v = LayoutInflater.from( context ).inflate( 
				android.R.layout.simple_list_item_2 , parent, false );
		ViewHolder holder = new ViewHolder();
		holder.tvPrimary = (TextView) v.findViewById( android.R.id.text1 );
		holder.tvSecondary = (TextView) v.findViewById( android.R.id.text2 );
		v.setTag( holder );
		
		return v;
	}

	private class ViewHolder {
		private TextView tvPrimary;
		private TextView tvSecondary;
	}
	
	@Override
	public CharSequence convertToString( Cursor cursor ) {
		StringBuilder sb = new StringBuilder();
		if ( cursor != null && !cursor.isClosed() ) {
			if ( sb.length() > 0 ) {
				sb.append( ", " );
			}
			// A row with display name N and email E becomes "N <E>"; with a null or empty name it
			// becomes just E.
			String displayName = cursor.getString( columnIndexes.get( "displayname" ).intValue() );
			String email = cursor.getString( columnIndexes.get( "email" ).intValue() );
			if ( displayName != null && displayName.length() > 0 ) {
				sb.append( displayName );
				sb.append( " <" );
				sb.append( email );
				sb.append( '>' );
			} else {
				sb.append( email );
			}
		}
		return sb.toString();
	}
}
