/*
 * Binds ticket rows from a cursor to list views, with two row kinds: a row whose ticketid is -1 is
 * a loading placeholder, and any other row shows one ticket. When the placeholder is bound, it
 * asks the owning fragment to load more tickets, which is how paging is driven. swapCursor
 * rebuilds a map from column name to index, and bindView reads every column through that map, so
 * cursors must arrive through swapCursor. The stored selected ticket ID decides during each bind
 * whether a row's selection background is shown.
 */
package com.inet.helpdesk.android.resourceticketscreen;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.TblTicket;
import com.inet.helpdesk.android.content.TimeDisplay;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.manager.PriorityManager;

import java.util.HashMap;

public class TicketListCursorAdapter extends CursorAdapter {

    /**
     * The data type ID.
     */
    public final static int TYPE_TICKET = 0;

    /**
     * The loading type ID.
     */
    public final static int TYPE_LOADING = 1;

    /**
     * The host activity, cast once in the constructor, so the fragment must belong to an
     * HDDataActivity.
     */
    private HDDataActivity context;

    private TimeDisplay timeDisplay;

    /**
     * -1 means no ticket is selected; placeholder rows also carry -1 but never reach the highlight
     * step.
     */
    private int selectedTicketID = -1;

    /**
     * Created lazily by getImageManager.
     */
    private ImageManager imageManger;
        
    private PriorityManager priorityManager;
    
    /**
     * Column name to index for the current cursor; it is cleared and refilled on every swap.
     */
    private HashMap<String,Integer> columnIndexes = new HashMap<>();

    private TicketListFragment fragment;

    /**
     * Creates a new list adapter for the ticket list.
     * @param fragment the fragment to use
     */
    public TicketListCursorAdapter(TicketListFragment fragment) {
        // Starts without a cursor; rows appear only after swapCursor supplies one.
        super( fragment.getActivity(), null, true );
        this.fragment = fragment;
        this.context = (HDDataActivity)fragment.getActivity();
        this.timeDisplay = new TimeDisplay( context );
        this.priorityManager = new PriorityManager( context, true );
    }

    /**
     * Returns the image manager.
     * @return the image manager
     */
    private synchronized ImageManager getImageManager() {
        // Synchronized so that concurrent callers share one instance; the application context
        // keeps the manager from holding the activity.
        if (imageManger == null) {
            imageManger = new ImageManager( context.getApplicationContext(), context.getPreferencesManager() );
        }
        return imageManger;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Cleared first so that indexes from the previous cursor never survive a swap.
        columnIndexes.clear();
        if (newCursor == null) {
            // A null cursor empties the list, so the image manager is cleaned up as well.
            getImageManager().cleanUp();
        } else {
            for (int i=0; i<newCursor.getColumnCount(); i++) {
                columnIndexes.put(newCursor.getColumnName(i), i);
            }
        }
        // CursorAdapter.swapCursor returns the old cursor without closing it, so the caller
        // handles it.
        return super.swapCursor(newCursor);
    }

    @Override
    public int getItemViewType( int position )
    {
        // getItem returns the cursor moved to this position.
        Cursor cursor  = (Cursor)getItem( position );
        int ticketID = cursor.getInt(cursor.getColumnIndex("ticketid"));
        // The -1 ticket ID marks the loading placeholder row.
        if(ticketID == -1) {
            return TYPE_LOADING;
        } else {
            return TYPE_TICKET;
        }
    }

    /**
     * Sets the selected ticket.
     * @param ticketID the selected ticket
     */
    public void setSelectedTicketID( int ticketID )
    {
        this.selectedTicketID = ticketID;
    }

    /**
     * Returns the selected ticket.
     * @return the selected ticket
     */
    public int getSelectedTicketID()
    {
        return selectedTicketID;
    }

    /**
     * Sets the current view as highlighted.
     * @param view the current view
     */
    public void highLight( View view )
    {
        if( view == null) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        // Only ticket rows carry a ViewHolder tag, so this must not be called with a placeholder
        // view.
        viewHolder.vSelectionBackground.setVisibility( View.VISIBLE );
    }

    /**
     * Resets the highlighted state.
     * @param view the current view
     */
    public void resetHighLight( View view )
    {
        if( view == null) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        viewHolder.vSelectionBackground.setVisibility( View.GONE );
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent )
    {
        int ticketID = cursor.getInt(cursor.getColumnIndex("ticketid"));
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // The placeholder layout gets no ViewHolder; ticket rows cache their child views once, so
        // later binds skip findViewById.
        if (ticketID == -1) {
            return inflater.inflate( R.layout.listentry_loading, parent, false );
        } else {
            View rowView = inflater.inflate( R.layout.listentry_ticketlist, parent, false );
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvId = (TextView)rowView.findViewById( R.id.ticket_id );
            viewHolder.tvOwner = (TextView)rowView.findViewById( R.id.ticket_owner );
            viewHolder.ivAttachment = (ImageView)rowView.findViewById( R.id.ticket_attachmentimage );
            viewHolder.tvLastModified = (TextView)rowView.findViewById( R.id.ticket_lastmodified );
            viewHolder.ivState = (ImageView)rowView.findViewById( R.id.ticket_statusimage );
            viewHolder.tvSubject = (TextView)rowView.findViewById( R.id.ticket_subject );
            viewHolder.tvPreview = (TextView)rowView.findViewById( R.id.ticket_preview );
            viewHolder.vSelectionBackground = rowView.findViewById( R.id.ticket_background );
            viewHolder.vDataBackground = rowView.findViewById( R.id.ticket_data );
            rowView.setTag( viewHolder );
            return rowView;
        }
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor )
    {
        int ticketID = cursor.getInt(columnIndexes.get("ticketid"));
        if (ticketID == -1) {
            // Each time the placeholder scrolls into view and is bound, the fragment is asked for
            // the next tickets.
            fragment.loadMoreTickets();
        } else {
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            int attachmentCount = cursor.getInt(columnIndexes.get("attachments"));
            // The attachment icon is shown only for a non-zero count, for example hidden for 0 and
            // shown for 3.
            viewHolder.ivAttachment.setVisibility(attachmentCount != 0 ? View.VISIBLE : View.GONE );
            int priovalue = cursor.getInt(columnIndexes.get("prio"));
            // setBackground exists from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.vDataBackground.setBackgroundDrawable(priorityManager.getDrawableForPrioValue( priovalue ) );
            } else {
                viewHolder.vDataBackground.setBackground( priorityManager.getDrawableForPrioValue( priovalue ) );
            }
            String stateImageName = cursor.getString(columnIndexes.get("filename"));
            // A null or empty file name clears the image, so a recycled row does not keep the
            // previous ticket's state icon.
            if (stateImageName != null && stateImageName.length() > 0) {
                getImageManager().setCachedImage( viewHolder.ivState, stateImageName );
            } else {
                viewHolder.ivState.setImageDrawable( null );
            }
            // Ticket 42 is shown as "#42".
            String ticketIDString = "#"+ticketID;
            viewHolder.tvId.setText( ticketIDString );
            viewHolder.tvLastModified.setText(timeDisplay.convert(
                cursor.getLong(columnIndexes.get("lastmodified"))));
            viewHolder.tvOwner.setText(cursor.getString(columnIndexes.get("owner")));
            String previewText = cursor.getString(columnIndexes.get("previewtext"));
            // Visibility is set on every bind because views are recycled between rows.
            viewHolder.tvPreview.setVisibility(View.VISIBLE);
            viewHolder.tvPreview.setText(previewText);
            int workflowID = cursor.getInt(columnIndexes.get("workflowid"));
            // The subject is built by TblTicket from the ticket ID, the raw subject and the
            // workflow ID.
            viewHolder.tvSubject.setText(TblTicket.getTicketSubject(context, ticketID,
                    cursor.getString(columnIndexes.get("subject")), workflowID) );
            // Status
            int status = cursor.getInt(columnIndexes.get("status"));
            // Statuses 100 and 101 get an orange tint; every other status clears the background,
            // so a recycled row loses an earlier tint.
            if (status == 100 || status == 101) {
                view.setBackgroundResource(R.color.HDOrangeLightTransparent);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable(null);
                } else {
                    view.setBackground(null);
                }
            }
            // Decided on every bind, so a recycled view never keeps the highlight of another
            // ticket.
            if (selectedTicketID == ticketID) {
                highLight(view);
            } else {
                resetHighLight(view);
            }
            // The ticket ID is stored as a Long under a separate tag key, next to the ViewHolder
            // tag.
            view.setTag(R.id.displayname, Long.valueOf(ticketID));
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two type IDs, TYPE_TICKET (0) and TYPE_LOADING (1), that getItemViewType
        // returns.
        return 2;
    }

    /**
     * Holds the views to display a ticket entry.
     */
    private class ViewHolder {

        /**
         * Shows the attachment image.
         */
        private ImageView ivAttachment;
        /**
         * Shows the state image.
         */
        private ImageView ivState;
        /**
         * Shows the ticket id.
         */
        private TextView tvId;
        /**
         * Shows the owner name.
         */
        private TextView tvOwner;
        /**
         * Shows how long the ticket is not modified.
         */
        private TextView tvLastModified;
        /**
         * Shows the subject line.
         */
        private TextView tvSubject;
        /**
         * Shows a description of the ticket.
         */
        private TextView tvPreview;
        /**
         * Shows whether this ticket is selected.
         */
        private View vSelectionBackground;
        /**
         * Shows the priority of the ticket.
         */
        private View vDataBackground;

    }

}
