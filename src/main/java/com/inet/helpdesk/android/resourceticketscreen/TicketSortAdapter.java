/*
 * Backs a sort menu for the ticket list: the sort field choices come first, then the sort
 * direction choices, each read from string array resources as value and display name pairs. The
 * current field and direction are read from preferences when the adapter is built. They are kept
 * up to date through prefsChanged, and getDropDownView uses them to mark the matching entries. In
 * context menu mode every row is drawn as a dropdown row; otherwise the closed view is one fixed
 * layout.
 */
package com.inet.helpdesk.android.resourceticketscreen;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.handler.datav2.Sorting;

import java.util.ArrayList;

public class TicketSortAdapter extends BaseAdapter implements PreferencesManager.PrefsListener
{
	/**
	 * Sort field values followed by sort direction values; a position indexes this list and
	 * displaynames together, so each entries array must be as long as its entryValues array.
	 */
	private ArrayList<String> values = new ArrayList<String>();
	private ArrayList<String> displaynames = new ArrayList<String>();
	/**
	 * Currently chosen field and direction, compared by string against the values list; defaults
	 * are the LASTMODIFIED and DESCENDING enum names.
	 */
	private String sortField;
	private String sortDirection;
	/**
	 * First position that holds a direction; positions below it hold fields.
	 */
	private int sortStartIndex = -1;
	private Context context;
	/**
	 * When true, getView draws the same row as the dropdown instead of the fixed closed layout.
	 */
	private boolean contextMenu;

	/**
	 * The activity is only used to read the stored sort preferences once; later changes arrive
	 * through prefsChanged.
	 */
	public TicketSortAdapter(Context context, boolean contextMenu, HDDataActivity activity)
	{
		this.context = context;
		this.contextMenu = contextMenu;
		PreferencesManager prefs = activity.getPreferencesManager();
		sortField = prefs.get(PreferencesManager.KEY.TICKETS_LISTSORT_FIELD, Sorting.SortField.LASTMODIFIED.name());
		sortDirection = prefs.get(PreferencesManager.KEY.TICKETS_LISTSORT_DIRECTION, Sorting.SortType.DESCENDING.name());
		Resources resources = context.getResources();

		for (String s : resources.getStringArray(R.array.prefs_ticketlist_listsortfield_entryValues))
		{
			values.add(s);
		}
		for (String s : resources.getStringArray(R.array.prefs_ticketlist_listsortfield_entries))
		{
			displaynames.add(s);
		}
		// Example: with five field values, positions 0 to 4 are fields and the first direction
		// sits at 5, where the divider is shown.
		sortStartIndex = values.size();
		for (String s : resources.getStringArray(R.array.prefs_ticketlist_listsortdirection_entryValues))
		{
			values.add(s);
		}
		for (String s : resources.getStringArray(R.array.prefs_ticketlist_listsortdirection_entries))
		{
			displaynames.add(s);
		}
	}

	public String getSortField()
	{
		return sortField;
	}

	public String getSortDirection()
	{
		return sortDirection;
	}

	@Override
	public int getCount()
	{
		return values.size();
	}

	@Override
	public String getItem(int position)
	{
		return values.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// In context menu mode the closed view shows the full row for the position.
		if (contextMenu)
		{
			return getDropDownView(position, convertView, parent);
		}
		// The closed view has no per position content, so a recycled view is returned unchanged.
		if (convertView != null)
		{
			return convertView;
		}
		else
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.action_sortdropdown, parent, false);
			return convertView;
		}
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// The divider color is set only when a row is inflated; recycled rows keep it.
		if (convertView == null)
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.spinner_listentry, parent, false);
			// "fix" the divider line
			TextView tv = (TextView) convertView.findViewById(R.id.dividerline);
			tv.setBackgroundColor(tv.getTextColors().getDefaultColor());
		}
		TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
		TextView tv2 = (TextView) convertView.findViewById(android.R.id.text2);
		String text = displaynames.get(position);
		tv1.setText(text);
		tv2.setText(text);

		// Fields are compared with sortField and directions with sortDirection.
		if (position < sortStartIndex)
		{
			// The entry equal to the current value shows text2 and hides text1; every other entry
			// shows text1. Both hold the same display name.
			boolean selected = !sortField.equals(values.get(position));
			tv1.setVisibility(selected ? View.VISIBLE : View.GONE);
			tv2.setVisibility(selected ? View.GONE : View.VISIBLE);
		}
		else
		{
			boolean selected = !sortDirection.equals(values.get(position));
			tv1.setVisibility(selected ? View.VISIBLE : View.GONE);
			tv2.setVisibility(selected ? View.GONE : View.VISIBLE);
		}

		// show the divider line only at the first sort direction entry
		convertView.findViewById(R.id.dividerline).setVisibility(position == sortStartIndex ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public void prefsChanged(PreferencesManager prefs, PreferencesManager.KEY keyChanged)
	{
		// Only the two sort keys are tracked; any other key leaves the adapter unchanged.
		if (keyChanged == PreferencesManager.KEY.TICKETS_LISTSORT_FIELD)
		{
			sortField = prefs.get(PreferencesManager.KEY.TICKETS_LISTSORT_FIELD, Sorting.SortField.LASTMODIFIED.name());
		}
		else if (keyChanged == PreferencesManager.KEY.TICKETS_LISTSORT_DIRECTION)
		{
			sortDirection = prefs.get(PreferencesManager.KEY.TICKETS_LISTSORT_DIRECTION, Sorting.SortType.DESCENDING.name());
		}
	}
}
