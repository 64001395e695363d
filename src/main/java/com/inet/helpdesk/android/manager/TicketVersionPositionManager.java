package com.inet.helpdesk.android.manager;

import android.database.Cursor;
import android.util.SparseIntArray;

/**
 * This class manages position changes of cursor items with additional version check.
 *
 */
public class TicketVersionPositionManager extends CursorPositionManager {


    /**
     * Ticket version per ticket id, rebuilt on every cursor change.
     */
    private SparseIntArray versions = new SparseIntArray();

    private boolean[] positionChanged = null;

    private int versionColumnIndex;

    /**
     * Snapshot of the id-to-position map from the previous cursor.
     */
    private SparseIntArray reaIDtoPositionMapCopy = new SparseIntArray();


    public TicketVersionPositionManager() {
        super("ticketid");
    }

    @Override
    public void setCursor( Cursor cursor ) {
        // Versions are cleared, so only tickets in the new cursor keep a version.
        versions.clear();

        // Copied before super.setCursor so notifyDataSet can compare against the previous
        // positions.
        reaIDtoPositionMapCopy.clear();
        SparseIntArray map = getReaIDtoPositionMap();
        for( int i = 0 ; i < map.size() ; i++ ) {
            int key = map.keyAt( i );
            reaIDtoPositionMapCopy.put( key, map.get( key ) );
        }

        if( cursor == null || cursor.isClosed() ) {
            positionChanged = null;
        } else {
            // Allocated before super.setCursor because notifyDataSet writes into it by new
            // position.
            positionChanged = new boolean[cursor.getCount()];
            versionColumnIndex = cursor.getColumnIndex( "version" );
            super.setCursor( cursor );
        }
    }

    @Override
    protected void notifyDataSet( Cursor cursor, int reastepID, int newPosition ) {
        // A ticket absent from the previous cursor gets -1 and always counts as moved.
        int oldPosition = reaIDtoPositionMapCopy.get( reastepID, -1 );

        boolean hasPositionChanged = newPosition != oldPosition;

        positionChanged[newPosition] = hasPositionChanged;

        versions.put( reastepID, cursor.getInt( versionColumnIndex ) );
    }


    /**
     * @param ticketID
     *            the id of the ticket
     * @return the version of the ticket
     */
    public int getVersionForID( final int ticketID ) {
        // Returns -1 for ids not in the current cursor.
        return versions.get( ticketID, -1 );
    }


    /**
     * Checks the position change for the given position.
     *
     * @param position
     *            The position of the current cursor item.
     * @return <code>true</code> if the ticket position was changed
     */
    public boolean isPositionChanged( int position ) {
        return positionChanged == null ? false : (position >= 0 && position < positionChanged.length ? positionChanged[position] : false);
    }


    public void resetChangedItem( int position ) {
        if( positionChanged != null && position >= 0 && position < positionChanged.length ) {
            positionChanged[position] = false;
        }
    }
}
