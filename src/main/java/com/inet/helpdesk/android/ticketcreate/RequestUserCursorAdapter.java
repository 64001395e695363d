/*
 * Adapts a cursor of users, groups and locations to list rows with an icon, and to alphabet
 * sections for fast scrolling. swapCursor refreshes both the column map used by bindView and the
 * AlphabetIndexer, which groups rows by the first letter of column 2. Each row's "entrytype" value
 * picks the icon, bold text, and whether the detail line shows; an unknown type is shown as a
 * user. A null or closed cursor gives no rows.
 */
package com.inet.helpdesk.android.ticketcreate;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.shared.rpc.UserListEntry;

import java.util.HashMap;

public class RequestUserCursorAdapter extends CursorAdapter
		implements SectionIndexer {
	/**
	 * Maps column name to index, refilled on each swapCursor; bindView needs "displayname",
	 * "detail" and "entrytype".
	 */
	private HashMap<String,Integer> columnIndexes = new HashMap<String, Integer>();
	private AlphabetIndexer indexer;

	public RequestUserCursorAdapter( Context context ) {
		super( context, null, true );

		// Created without a cursor and attached later in swapCursor. It reads column index 2, so
		// every cursor must hold the name at that position and be sorted by it. The alphabet
		// starts with a space, which makes that space section 0.
		indexer = new AlphabetIndexer(null, 
				2, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	@Override
	public Cursor swapCursor( Cursor cur ) {
		columnIndexes.clear();
		// The indexer gets the new cursor, including null, so its sections always follow the
		// adapter's data.
		indexer.setCursor( cur );
		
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
			holder.tvSecondary.setText(  cursor.getString( columnIndexes.get( "detail" ).intValue() ) );
			// An entrytype that doesn't match any type name keeps the default User, so the row is
			// drawn as a person.
			String s = cursor.getString( columnIndexes.get( "entrytype" ).intValue() );
			UserListEntry.UserListEntryType type = UserListEntry.UserListEntryType.User;
			
			try {
				type = UserListEntry.UserListEntryType.valueOf( s );
			} catch ( IllegalArgumentException e ) {
				// intentionally left blank
			}
			switch( type ) {
				case User:
					holder.ivType.setImageResource( R.drawable.person );
					// Typeface and detail visibility are set in every branch because row views are
					// recycled and would otherwise keep a previous row's style.
					holder.tvPrimary.setTypeface( null, Typeface.NORMAL );
					holder.tvSecondary.setVisibility( View.VISIBLE );
					break;
				case Group:
					holder.ivType.setImageResource( R.drawable.group );
					holder.tvPrimary.setTypeface( null, Typeface.BOLD );
					holder.tvSecondary.setVisibility( View.GONE );
					break;
				case Location:
					holder.ivType.setImageResource( R.drawable.customer );
					holder.tvPrimary.setTypeface( null, Typeface.BOLD );
					holder.tvSecondary.setVisibility( View.GONE );
					break;
			}
		}
	}

	@Override
	public View newView( Context context, Cursor cursor, ViewGroup parent ) {
		View v = LayoutInflater.from( context ).inflate( R.layout.listentry_requestuser, parent, false );
		ViewHolder holder = new ViewHolder();
		holder.tvPrimary = (TextView) v.findViewById( android.R.id.text1 );
		holder.tvSecondary = (TextView) v.findViewById( android.R.id.text2 );
		holder.ivType = (ImageView) v.findViewById( android.R.id.icon );
		v.setTag( holder );
		return v;
	}

	private class ViewHolder {
		private TextView tvPrimary;
		private TextView tvSecondary;
		private ImageView ivType;
	}

	/**
	 * Section numbers follow getSections(): section 2 is "B", because index 0 is the space. The
	 * indexer returns the first row at or after that letter; without a cursor the result is -1.
	 */
	@Override
	public int getPositionForSection( int section ) {
		if ( getCursor() == null ) {
			return -1;
		}
		
		// Section 0 is the leading space section and maps to the first row.
		if ( section == 0 ) {
			return 0;
		} else {
			return indexer.getPositionForSection( section );
		}
	}

	@Override
	public int getSectionForPosition( int position ) {
		// Without a cursor every position is in section 0; negative positions are clamped to 0
		// before the indexer reads the row.
		if ( getCursor() == null ) {
			return 0;
		}
		
		if ( position < 0 ) {
			position = 0;
		}
		return indexer.getSectionForPosition( position );
	}

	@Override
	public Object[] getSections() {
		// Returns the 27 one-character sections: a space followed by A to Z.
		return indexer.getSections();
	}
}
