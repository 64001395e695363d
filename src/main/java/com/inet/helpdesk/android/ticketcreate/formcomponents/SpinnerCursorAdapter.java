/*
 * Binds cursor rows of selectable values for a spinner, choosing text colour, icon and indentation
 * for each row from columns such as typeid, writable, deleted, readable and level. swapCursor
 * builds a column index map that bindView reads. bindView also leaves per-row values in view tags,
 * which getView uses to reshape the collapsed spinner item when patchItemForSpinner is set. The
 * value given to setCurrentValue is drawn dark blue, and convertToString yields a row's dataid.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.shared.model.Field;

import java.util.HashMap;

public class SpinnerCursorAdapter extends CursorAdapter {

	private FormField formField;

	private HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
	private HDDataActivity context;
	/**
	 * When true, getView flattens each item for the collapsed spinner: fixed left padding, no
	 * indentation, and an icon only where bindView marked one.
	 */
	private boolean patchItemForSpinner;
	private ImageManager imageManger;
	private int spinnerPaddingLeft;
	/**
	 * Compared with each row's dataid in bindView.
	 */
	private String currentValue;

	@SuppressWarnings("deprecation")
	public SpinnerCursorAdapter(HDDataActivity context, FormField formField, boolean patchItemForSpinner) {
		super(context, null, true);
		this.context = context;
		this.formField = formField;
		this.patchItemForSpinner = patchItemForSpinner;

		// Left padding for getView: none before Honeycomb, otherwise 8 dp floored to pixels, so
		// density 1.5 gives 12 and density 2.625 gives 21.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			spinnerPaddingLeft = 0;
		} else {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			spinnerPaddingLeft = (int) Math.floor(8 * metrics.density);
		}
	}

	/**
	 * Created on first use, with the application context and the activity's preferences manager.
	 */
	private synchronized ImageManager getImageManager() {
		if (imageManger == null) {
			imageManger = new ImageManager(context.getApplicationContext(), context.getPreferencesManager());
		}
		return imageManger;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.cursoradapter.widget.CursorAdapter#swapCursor(android.database.Cursor)
	 */
	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Rebuilt for each cursor so bindView can read typeid, writable and displayname by name; a
		// null cursor leaves the map empty.
		columnIndexes.clear();
		if(cursor != null){
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				columnIndexes.put(cursor.getColumnName(i), Integer.valueOf(i));
			}
		}
		return super.swapCursor(cursor);
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.cursoradapter.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		int typeid = cursor.getInt(columnIndexes.get("typeid"));

		// A row with typeid 4711 shows only the progress view, and the early return skips the
		// rest; the else branch restores visibility because row views are recycled.
		if (typeid == 4711) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.tvDisplayname.setVisibility(View.GONE);
			holder.ivResourceImage.setVisibility(View.GONE);
			return;
		} else {
			holder.progress.setVisibility(View.GONE);
			holder.tvDisplayname.setVisibility(View.VISIBLE);
			holder.ivResourceImage.setVisibility(View.VISIBLE);
		}

		int writableFlag = cursor.getInt(columnIndexes.get("writable"));
		boolean writable = writableFlag != 0;
		String displayname = cursor.getString(columnIndexes.get("displayname").intValue());
		String val = cursor.getString(cursor.getColumnIndex("dataid"));

		holder.tvDisplayname.setText(displayname);
		holder.tvDisplayname.setTextAppearance(context, R.style.listentryPrimary);

		boolean nameSet = displayname != null && displayname.trim().length() > 0;
		int textColor = context.getResources().getColor(R.color.black);

		if (!writable || !nameSet) {
			textColor = context.getResources().getColor(R.color.gray);
		}
		holder.tvDisplayname.setTextColor(textColor);
		// The base colour is stored before the current-value highlight, so getView can put back
		// black or gray in the collapsed item.
		view.setTag(R.id.displayname, textColor);

		// Null-safe comparison: when no current value is set, a row whose dataid is null is the
		// one highlighted.
		if (val == null ? currentValue  == null : val.equals(currentValue)) {
			holder.tvDisplayname.setTextColor(context.getResources().getColor(R.color.HDBlueDark));
		}

		if (!nameSet) {
			holder.tvDisplayname.setText(context.getString(R.string.notset));
		}

		boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
		boolean readable = cursor.getInt(cursor.getColumnIndex("readable")) != 0;
		// Types 1 and 6 pick a group icon by checking deleted first, then not readable, then not
		// writable, so a deleted read-only row shows the deleted icon; each typed branch tags the
		// image TRUE so getView keeps it.
		if (typeid == 1 || typeid == 6) {
			view.setTag(R.id.image, Boolean.TRUE);
			if (deleted) {
				holder.ivResourceImage.setImageResource(R.drawable.group_deleted);
			} else if (!readable) {
				holder.ivResourceImage.setImageResource(R.drawable.group_locked);
			} else if (!writable) {
				holder.ivResourceImage.setImageResource(R.drawable.group_readonly);
			} else {
				holder.ivResourceImage.setImageResource(R.drawable.group);
			}
		} else if (typeid == 5) {
			view.setTag(R.id.image, Boolean.TRUE);
			if (!writable) {
				holder.ivResourceImage.setImageResource(R.drawable.customer_disabled);
			} else {
				holder.ivResourceImage.setImageResource(R.drawable.customer);
			}
		} else if (typeid == 9) {
			view.setTag(R.id.image, Boolean.TRUE);
			holder.ivResourceImage.setImageResource(R.drawable.person);
		} else if (typeid == 4) {
			view.setTag(R.id.image, Boolean.TRUE);
			holder.ivResourceImage.setImageResource(R.drawable.category);
		} else if (typeid == 8) {
			view.setTag(R.id.image, Boolean.TRUE);
			holder.ivResourceImage.setImageResource(R.drawable.userfrei);
		} else {
			// Other types use the row's image column; the drawable is cleared first so a recycled
			// view shows no old icon before ImageManager sets the new one.
			holder.ivResourceImage.setImageDrawable(null);
			String image = cursor.getString(cursor.getColumnIndex("image"));
			boolean hasImages = cursor.getInt(cursor.getColumnIndex("hasimages")) != 0;
			if (image != null && image.length() > 0) {
				getImageManager().setCachedImage(holder.ivResourceImage, image);
				view.setTag(R.id.image, Boolean.TRUE);
			} else {
				// Without an image, the view is hidden only when hasimages is 0, otherwise an
				// empty slot remains; the FALSE tag lets getView hide it in the collapsed spinner
				// either way.
				if (!hasImages) {
					holder.ivResourceImage.setVisibility(View.GONE);
				}
				view.setTag(R.id.image, Boolean.FALSE);
			}

		}

		// Only category fields put the dataid into the ticket_id tag for getView to show; other
		// fields clear it so recycled views keep no old value.
		if (Field.TICKETDATA_CATEGORY.name().equals(formField.getField())) {
			view.setTag(R.id.ticket_id, val);
		} else {
			view.setTag(R.id.ticket_id, null);
		}
		int level = cursor.getInt(cursor.getColumnIndex("level"));
		// 40 pixels per level, so level 3 gives 120; getView sets it back to zero for the
		// collapsed spinner.
		holder.tvLevel.setWidth((int) (40 * level));
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.cursoradapter.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.listentry_groupttree, parent, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvDisplayname = (TextView) view.findViewById(R.id.displayname);
		viewHolder.ivResourceImage = (ImageView) view.findViewById(R.id.image);
		viewHolder.tvLevel =  (TextView) view.findViewById(R.id.level);
		viewHolder.progress =  view.findViewById(R.id.progress);
		view.findViewById(R.id.expandImage).setVisibility(View.GONE);
		view.findViewById(R.id.layout_counter).setVisibility(View.GONE);
		view.setTag(viewHolder);
		return view;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.cursoradapter.widget.CursorAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView runs newView or bindView first, so the tags read below are already set for
		// this row.
		View view = super.getView(position, convertView, parent);
		if (patchItemForSpinner) {
			view.setPadding(spinnerPaddingLeft, 0, 0, 0);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.tvLevel.setWidth(0);
			if (!Boolean.TRUE.equals(view.getTag(R.id.image))) {
				holder.ivResourceImage.setVisibility(View.GONE);
			}
			// For category fields the dataid replaces the name, and an empty dataid shows the
			// notset text.
			Object tag = view.getTag(R.id.ticket_id);
			if(tag != null){
				if(tag.toString().length() == 0){
					holder.tvDisplayname.setText(context.getString(R.string.notset));
				}else {
					holder.tvDisplayname.setText(tag.toString());
				}
			}
			// Puts back the black or gray colour stored in bindView, so the current-value
			// highlight does not appear in the collapsed item.
			tag = view.getTag(R.id.displayname);
			if(tag instanceof Integer){
				holder.tvDisplayname.setTextColor((int)tag);
			}
		}
		return view;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.cursoradapter.widget.CursorAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows are not patched and keep their indentation, icons and highlight.
		return super.getDropDownView(position, convertView, parent);
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.cursoradapter.widget.CursorAdapter#convertToString(android.database.Cursor)
	 */
	@Override
	public CharSequence convertToString(final Cursor cursor) {
		// Text conversion returns the stored dataid, not the display name.
		String val = cursor.getString(cursor.getColumnIndex("dataid"));
		return val;
	}

	/**
	 * @param currentValue the currentValue to set
	 */
	public void setCurrentValue(String currentValue) {
		// Nothing here triggers a rebind; the highlight changes only when rows are next bound.
		this.currentValue = currentValue;
	}


	private class ViewHolder {
		private TextView tvDisplayname;
		private ImageView ivResourceImage;
		private TextView tvLevel;
		private View progress;
	}

}
