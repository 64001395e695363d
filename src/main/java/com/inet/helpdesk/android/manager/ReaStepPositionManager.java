package com.inet.helpdesk.android.manager;

import android.database.Cursor;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * This class manages position changes of cursor items with additional content
 * check.
 *
 */
public class ReaStepPositionManager extends CursorPositionManager {

    /**
     * Column read in setCursor; getColumnIndex yields -1 when the cursor has no such column.
     */
    private static final String CONTENT = "content";

    /**
     * Maps reastep id to position for rows whose content is non-null; ids with null content are
     * deleted, not stored.
     */
    private SparseIntArray positionWithContent = new SparseIntArray();

    /**
     * Snapshot of positionWithContent from the previous cursor, which notifyDataSet compares
     * against.
     */
    private SparseIntArray positionWithContentCopy = new SparseIntArray();

    /**
     * Content hash code per reastep id, kept only for rows with non-null content.
     */
    private SparseIntArray positionContentHashCode = new SparseIntArray();

    private SparseIntArray positionContentHashCodeCopy = new SparseIntArray();

    /**
     * Store error messages for each rea step
     */
    private SparseArray<String> reastepErrors = new SparseArray<String>();

    /**
     * The change flag arrays are indexed by cursor position and sized to the cursor count. They
     * are null while no open cursor is set.
     */
    private boolean[] contentChanged = null;

    private boolean[] contentHashCodeChanged = null;

    /**
     * Flag used to signal waiting contentChanged items that the didplay has
     * happened after manager has been notified of the cursor update.
     * 
     * @see #notifyContentDisplayed(int)
     */
    private boolean[] contentChangeDisplayPending = null;

    private boolean[] positionChanged = null;

    private int contentColumnIndex;

    private SparseIntArray reaIDtoPositionMapCopy = new SparseIntArray();

    /**
     * Starts true so rows of the first non-empty cursor are not reported as content or hash code
     * changes.
     */
    private boolean wasEmptyCursor = true;

    public ReaStepPositionManager() {
        super("reastepid");
    }

    @Override
    public void setCursor(Cursor cursor) {
        // The current maps are copied before super.setCursor, since notifyDataSet compares new
        // rows against these copies while the live maps are being refilled.
        positionWithContentCopy.clear();
        for (int i = 0; i < positionWithContent.size(); i++) {
            int key = positionWithContent.keyAt(i);
            positionWithContentCopy.put(key, positionWithContent.get(key));
        }
        positionWithContent.clear();

        positionContentHashCodeCopy.clear();
        for (int i = 0; i < positionContentHashCode.size(); i++) {
            int key = positionContentHashCode.keyAt(i);
            positionContentHashCodeCopy.put(key, positionContentHashCode.get(key));
        }
        positionContentHashCode.clear();

        reaIDtoPositionMapCopy.clear();
        SparseIntArray map = getReaIDtoPositionMap();
        for (int i = 0; i < map.size(); i++) {
            int key = map.keyAt(i);
            reaIDtoPositionMapCopy.put(key, map.get(key));
        }

        if (cursor == null || cursor.isClosed()) {
            contentChanged = null;
            contentHashCodeChanged = null;
            positionChanged = null;
            contentChangeDisplayPending = null;
        } else {
            // Allocated before super.setCursor because notifyDataSet writes into them by new
            // position.
            contentChanged = new boolean[cursor.getCount()];
            contentHashCodeChanged = new boolean[cursor.getCount()];
            positionChanged = new boolean[cursor.getCount()];
            contentChangeDisplayPending = new boolean[cursor.getCount()];
            contentColumnIndex = cursor.getColumnIndex(CONTENT);
            super.setCursor(cursor);
        }
        // Updated only after super.setCursor, so notifyDataSet still sees whether the previous
        // cursor was empty.
        wasEmptyCursor = cursor == null || cursor.isClosed() || cursor.getCount() == 0;
    }

    @Override
    protected void notifyDataSet(Cursor cursor, int reastepID, int newPosition) {
        String content = cursor.getString(contentColumnIndex);
        boolean hasContent = content != null;
        // Positions are never negative, so -1 is the "not present" marker in all copies.
        boolean oldContent = positionWithContentCopy.get(reastepID, -1) != -1;
        boolean changePending = contentChangeDisplayPending[newPosition];
        // Null content uses -1 as its hash code, which matches the default of the lookup below
        // when the id had no content before.
        int contentHashCode = content != null ? content.hashCode() : -1;
        int oldContentHashCode = positionContentHashCodeCopy.get(reastepID, -1);
        if (hasContent) {
            positionWithContent.put(reastepID, newPosition);
            positionContentHashCode.put(reastepID, contentHashCode);
        } else {
            positionWithContent.delete(reastepID);
            positionContentHashCode.delete(reastepID);
        }

        int oldPosition = reaIDtoPositionMapCopy.get(reastepID, -1);

        // Content and hash code changes are suppressed when the previous cursor was empty or
        // missing; position changes are not.
        boolean hasContentChanged = hasContent != oldContent && !wasEmptyCursor;
        boolean hasHashCodeChanged = contentHashCode != oldContentHashCode && !wasEmptyCursor;
        // A reastep absent from the previous cursor gets -1 as old position and always counts as
        // moved.
        boolean hasPositionChanged = newPosition != oldPosition;

        // A pending display keeps both content flags set even without a new change.
        contentChanged[newPosition] = changePending || hasContentChanged;
        contentHashCodeChanged[newPosition] = hasHashCodeChanged || changePending;
        positionChanged[newPosition] = hasPositionChanged;

        // When there is a content change, the error is always interpreted as
        // outdated
        if (hasContentChanged) {
            reastepErrors.delete(reastepID);
        }
    }

    /**
     * This method notifies the ReastepPositionManager that the new content row
     * (and the remove of the temporary row) is now visible. So the contentChanged key can now be reverted to false.
     * All content changes up to now and the next changes are therefore seen as seen/displayed.
     * 
     * @param position
     *            the position that was displayed
     */
    public void notifyContentDisplayed(int position) {
        // Out-of-range positions are ignored.
        if (contentChangeDisplayPending != null && position >= 0 && position < contentChangeDisplayPending.length) {
            contentChangeDisplayPending[position] = false;
        }
    }

    /**
     * Checks the content change for the given position.
     * 
     * @param position
     *            The position of the current cursor item.
     * @return <code>true</code> if the reastep content was changed
     */
    public boolean isContentChanged(int position) {
    	// Returns true while either the change flag or the pending display flag is set; false
    	// without a cursor or for an out-of-range position.
    	if( contentChanged != null && contentChangeDisplayPending != null) {
        	if (position >= 0 && position < contentChanged.length) {
                return contentChanged[position] || contentChangeDisplayPending[position];
            } 
        } 
        return false;
    }

    /**
     * Checks the content hash code change for the given position.
     * 
     * @param position
     *            The position of the current cursor item.
     * @return <code>true</code> if the reastep content was changed
     */
    public boolean isContentHashCodeChanged(int position) {
        return contentHashCodeChanged == null ? false : (position >= 0 && position < contentHashCodeChanged.length ? contentHashCodeChanged[position] : false);
    }

    /**
     * Checks the position change for the given position.
     * 
     * @param position
     *            The position of the current cursor item.
     * @return <code>true</code> if the reastep position was changed
     */
    public boolean isPositionChanged(int position) {
        return positionChanged == null ? false : (position >= 0 && position < positionChanged.length ? positionChanged[position] : false);
    }

    /**
     * @param reaStepID
     *            the id of the rea step
     * @param message
     *            the message for the error
     */
    public void setError(final int reaStepID, String message) {
        // A null message clears the stored error for this id.
        if (message == null) {
            reastepErrors.remove(reaStepID);
        } else {
            reastepErrors.put(reaStepID, message);
        }
    }

    /**
     * Return the error message for the given rea step id
     * 
     * @param reaStepID
     *            the id of the rea step
     * @return the message that was there stored by the rea step manager, or null
     *         if no error was reported
     */
    public String getErrorForId(final int reaStepID) {
        return reastepErrors.get(reaStepID, null);
    }

    /**
     * Clears all three flags for one position; out-of-range positions and missing arrays are
     * ignored. Pending display flags are left untouched.
     */
    public void resetChangedItem(int position) {
        if (contentChanged != null && position >= 0 && position < contentChanged.length) {
            contentChanged[position] = false;
        }
        if (contentHashCodeChanged != null && position >= 0 && position < contentHashCodeChanged.length) {
            contentHashCodeChanged[position] = false;
        }
        if (positionChanged != null && position >= 0 && position < positionChanged.length) {
            positionChanged[position] = false;
        }
    }
}
