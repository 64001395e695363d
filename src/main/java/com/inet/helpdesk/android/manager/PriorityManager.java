package com.inet.helpdesk.android.manager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.SparseArray;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.core.model.ticket.Priority;

/**
 * Provides the priorities and a color gradient for each priority value.
 * 
 */
public class PriorityManager {
	
	/**
	 * Hues are in degrees. Priorities sorted by ascending value run from 100 down to 20, e.g. five
	 * priorities get 100, 80, 60, 40, 20. A single priority gets 100.
	 */
	private static float maxHue = 100.0f;
	private static float minHue = 20.0f;

	/**
	 * Start and end color of a priority gradient.
	 *
	 */
	public static class ColorMap {
		private int startColor = 0;
		private int endColor = 0;

		public int getStartColor() {
			return startColor;
		}

		public int getEndColor() {
			return endColor;
		}
	}

	private SparseArray<ColorMap> prioGradients = new SparseArray<PriorityManager.ColorMap>();
	private SparseArray<Priority> prioEntries = new SparseArray<Priority>();
	/**
	 * The same transparent instance is returned for every unknown value.
	 */
	private Drawable defaultDrawable = new ColorDrawable(0);
	private float dens = 160f;
	private boolean listEntry;

	/**
	 * Loads the priorities from the content provider.
	 * @param context
	 * @param isListEntry whether the drawables are used as narrow list entry markers
	 */
	public PriorityManager(Context context, boolean isListEntry) {
		this.listEntry = isListEntry;
		dens = context.getResources().getDisplayMetrics().density;
		int inix = 0;
		Cursor c = context.getContentResolver().query(Uri.parse("content://com.inet.helpdesk.android.CONTENT/"+ContentType.PRIORITY.name()), null, null, null,"value ASC");
		int valInd = c.getColumnIndex("value");
		int dInd = c.getColumnIndex("displayname");
		int fInd = c.getColumnIndex("filename");
		while (c.moveToNext()) {
			int aValue = c.getInt(valInd);
			prioEntries.put(aValue, new Priority(c.getString(dInd), c.getString(fInd), aValue));
			// Duplicate values overwrite earlier entries, but inix still counts each row.
			prioGradients.put(aValue, getGradient(inix, c.getCount()));
			inix++;
		}
		c.close();
	}

	/**
	 * 
	 * @param pos
	 * @param size
	 * @return
	 */
	private ColorMap getGradient(int pos, int size) {
		float hue = maxHue;
		if (size>1) {
			float stepsize = (maxHue-minHue)/(size-1.0f);
			hue = maxHue-stepsize*pos;
		}
		ColorMap c = new ColorMap();
		c.startColor = Color.HSVToColor(255, new float[] {hue, 1.0f, 1.0f});
		// The end colour is the same hue at half saturation, a paler shade for the bottom of the
		// gradient.
		c.endColor = Color.HSVToColor(255, new float[] {hue, 0.5f, 1.0f});
		return c;
	}

	/**
	 * @param value priority value
	 * @return gradient drawable for the value or a transparent drawable if unknown
	 */
	public Drawable getDrawableForPrioValue(int value) {
		ColorMap c = prioGradients.get(value);
		if (c==null) {
			return defaultDrawable;
		}
		Drawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {c.startColor, c.endColor}) {

			@Override
			public void setBounds(int left, int top, int right, int bottom) {
				// For list entries the width is fixed at 7 dp from the left, e.g. density 3 gives
				// 21 pixels. Otherwise the full bounds are used.
				super.setBounds(left, top, listEntry?Math.round(dens*7)+left:right, bottom);
			}

		};
		return d;
	}

	public ColorMap getColorMapForPrioValue(int prioValue) {
		return prioGradients.get(prioValue);
	}

	/**
	 * @param value priority value
	 * @return the priority for the value
	 */
	public Priority getPriorityForPrioValue(int value) {
		return prioEntries.get(value);

	}

}
