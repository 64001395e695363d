package com.inet.helpdesk.android.manager;

import android.database.Cursor;
import android.util.SparseIntArray;

/**
 * Class to manage a cursor position.
 * 
 * 
 */
public class CursorPositionManager {

	/**
	 * Ids are expected to be unique. With duplicates, the map keeps the last position while the
	 * array keeps every row.
	 */
	private SparseIntArray reaIDtoPositionMap = new SparseIntArray();
	private int[] indexToReaID = null;
	private String idColumnName;

	/**
	 * Create a cursor position manager with a name for the id column for the cursor
	 * @param collumnName name of the id column
	 */
	public CursorPositionManager(String collumnName) {
		idColumnName = collumnName;
	}

	/**
	 * 
	 * @param length length of the arrays
	 */
	protected void resetMaps(int length) {
		reaIDtoPositionMap.clear();
		indexToReaID = new int[length];
	}

	/**
	 * Sets a cursor, cursor must be open.
	 * @param cursor
	 */
	public void setCursor(Cursor cursor) {
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		// The caller's position is remembered so it can be restored after the scan.
		int startPosition = cursor.getPosition();
		// An empty cursor leaves the previous maps unchanged.
		if (!cursor.moveToFirst()) {
			return;
		}
		reaIDtoPositionMap.clear();
		indexToReaID = new int[cursor.getCount()];
		int aridIndex = 0;
		reaIDtoPositionMap.clear();
		int idIndex = cursor.getColumnIndex(idColumnName);
		indexToReaID = new int[cursor.getCount()];
		do {
			int reaID = cursor.getInt(idIndex);
			indexToReaID[aridIndex]=reaID;
			reaIDtoPositionMap.put(reaID, aridIndex);
			notifyDataSet(cursor, reaID, aridIndex);
			aridIndex++;
			// notifyDataSet may close the cursor. The maps then hold only the rows read so far,
			// and the position is not restored.
			if (cursor.isClosed()) {
				return;
			}
		} while (cursor.moveToNext());
		cursor.moveToPosition(startPosition);
	}

	/**
	 * Implement this subclass if needed to add more information about the current cursor for this manager.
	 * 
	 * @param c cursor to analyze
	 * @param reaID id of this entry
	 * @param position the position of the entry in this cursor
	 */
	protected void notifyDataSet(Cursor c, int reaID, int position) {
	}

	/**
	 * Query for the id in this cursor. Result is the position of this id.
	 * @param reaID id to query for
	 * @return position of this id, -1 if not found
	 */
	public int getPositionForID(int reaID) {
		return reaIDtoPositionMap.get(reaID, -1);
	}

	/**
	 * Query for the position in this cursor. Result is the id from this position.
	 * @param position to query for
	 * @return id of this position, -1 if not found
	 */
	public int getIDforPosition(int position) {
		if (indexToReaID != null && indexToReaID.length>position && position >= 0) {
			return indexToReaID[position];
		}
		return -1;
	}

	/**
	 * returns heart piece of this manager
	 * @return position map
	 */
	protected SparseIntArray getReaIDtoPositionMap() {
		return reaIDtoPositionMap;
	}



}
