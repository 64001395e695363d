/*
 * Pager adapter that builds one ReastepContentFragment per row of the reastep cursor and copies
 * that row's columns into the fragment's argument bundle, using the keys the fragment reads. A
 * DataSetObserver registered on the current cursor calls notifyDataSetChanged on every change or
 * invalidation. The pager then calls getItemPosition for each page, which asks the
 * ReaStepPositionManager, by the fragment's reastepid, whether the position or content changed,
 * and returns POSITION_NONE to have that page rebuilt. Whenever a page is built for a valid
 * position, the position manager is told through notifyContentDisplayed.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.ReaStepPositionManager;

public class ReastepPagerAdapter extends FragmentStatePagerAdapter
{

    private Cursor cursor;
    private ReaStepPositionManager positionManager;

    public ReastepPagerAdapter( FragmentManager fm, ReaStepPositionManager positionManager )
    {
        super( fm );
        this.positionManager = positionManager;
    }

    @Override
    public Fragment getItem( int position )
    {
        Fragment result = new ReastepContentFragment();
        if( cursor != null && !cursor.isClosed() )
        {
            // The cursor position is saved and restored so that building a page does not move the
            // cursor for other code reading it.
            int savedCursorPos = cursor.getPosition();
            if( cursor.moveToPosition( position ) )
            {
                Bundle args = new Bundle();
                // These keys must match the ones ReastepContentFragment reads; htmlcontent is
                // stored as an int, and any non-zero value becomes true.
                args.putString( "actionname", cursor.getString( cursor.getColumnIndex( "actionname" ) ) );
                args.putString( "content", cursor.getString( cursor.getColumnIndex( "content" ) ) );
                args.putString( "description", cursor.getString( cursor.getColumnIndex( "description" ) ) );
                args.putBoolean( "htmlcontent", cursor.getInt( cursor.getColumnIndex( "htmlcontent" ) ) != 0 );
                args.putInt( "reastepid", cursor.getInt( cursor.getColumnIndex( "reastepid" ) ) );
                args.putString( "sendername", cursor.getString( cursor.getColumnIndex( "sendername" ) ) );
                args.putString( "senderdisplayname", cursor.getString( cursor.getColumnIndex( "senderdisplayname" ) ) );
                args.putString( "startdate", cursor.getString( cursor.getColumnIndex( "startdate" ) ) );
                args.putString( "filename", cursor.getString( cursor.getColumnIndex( "filename" ) ) );
                result.setArguments( args );

                positionManager.notifyContentDisplayed( position );
            }
            else
            {
                // The position lies beyond the cursor, so the fragment is returned without
                // arguments and shows an empty layout.
                HDLog.i( "ReastepPagerAdapter: NO VIEW CREATED FOR POSITION " + position );
            }
            cursor.moveToPosition( savedCursorPos );
        }

        return result;
    }

    @Override
    public int getCount()
    {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Moves the observer from the old cursor to the new one so that only the current cursor
     * triggers refreshes; the old cursor is not closed here.
     */
    public void setCursor( Cursor cursor )
    {
        if( this.cursor != null )
        {
            this.cursor.unregisterDataSetObserver( cursorObserver );
        }
        this.cursor = cursor;
        if( this.cursor != null )
        {
            this.cursor.registerDataSetObserver( cursorObserver );
        }
        notifyDataSetChanged();
    }

    public Cursor getCursor()
    {
        return cursor;
    }

    @Override
    public int getItemPosition( Object object )
    {
        // POSITION_NONE makes the pager destroy and recreate the page, and POSITION_UNCHANGED
        // keeps it; other objects, missing bundles and negative ids all count as gone.
        if( object instanceof ReastepContentFragment )
        {
            Bundle fragmentArgs = ( (ReastepContentFragment)object ).getArguments();
            if( fragmentArgs != null )
            {
                // The default of -1 marks a bundle without a reastepid.
                int reaStepId = fragmentArgs.getInt( "reastepid", -1 );
                // invalid bundle
                if( reaStepId < 0 )
                {
                    return POSITION_NONE;
                }

                int position = positionManager.getPositionForID( reaStepId );
                // the position of the item is known
                if( position != -1 )
                {
                    try
                    {
                        // A change in content, in the content hash or in position each forces
                        // recreation, so the new fragment picks up fresh arguments.
                        if( positionManager.isContentChanged( position )
                                || positionManager.isContentHashCodeChanged( position ) )
                        {
                            return POSITION_NONE;
                        }
                        if( positionManager.isPositionChanged( position ) )
                        {
                            return POSITION_NONE;
                        }
                    }
                    finally
                    {
                        // reset the change notification so that double calls of getItemPosition for
                        // the same item do not lead to an error.
                        positionManager.resetChangedItem( position );
                    }
                }
                else
                {
                    // this will lead viewpager to call creation of adapters again
                    positionManager.resetChangedItem( position );
                    return POSITION_NONE;
                }
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle( int position )
    {
        if( cursor != null && !cursor.isClosed() && cursor.moveToPosition( position ) )
        {
            String actionName = cursor.getString( cursor.getColumnIndex( "actionname" ) );
            // Titles over 30 characters are cut to 27 characters plus "...", giving exactly 30;
            // for example, a 40-character name keeps only its first 27 characters.
            if( actionName.length() > 30 )
            {
                return actionName.substring( 0, 27 ) + "...";
            }
            else
            {
                return actionName;
            }
        }
        else
        {
            return super.getPageTitle( position );
        }
    }

    /**
     * Both callbacks refresh the pager, so a data change and an invalidation are handled the same
     * way.
     */
    private DataSetObserver cursorObserver = new DataSetObserver()
    {

        @Override
        public void onChanged()
        {
            ReastepPagerAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {

            ReastepPagerAdapter.this.notifyDataSetChanged();
        }

    };
}
