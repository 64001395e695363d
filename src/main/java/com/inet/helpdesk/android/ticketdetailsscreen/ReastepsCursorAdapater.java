/*
 * List adapter for reastep rows of a cursor. swapCursor records a map from column name to index
 * for each new cursor, newView inflates a row and caches its child views in a ViewHolder tag, and
 * bindView fills that holder from the current row. The id set through setSelectedReaID decides
 * which row is highlighted, and the contextMenu flag chooses between a background highlight and an
 * arrow. In contextMenu mode getView returns a fixed dropdown-action layout, while getDropDownView
 * still binds real rows.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.manager.ImageManager;

import java.util.HashMap;

public class ReastepsCursorAdapater extends CursorAdapter
{
    private static class ViewHolder
    {
        private TextView tvAction;
        private ImageView ivState;
        private ImageView ivAttachments;
        private TextView tvDate;
        private TextView tvWho;
        private View vBackground;
        private View vBackgroundArrow;
    }

    private boolean contextMenu;
    private HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();
    private Context context;
    private HDDataActivity activity;
    private ImageManager imageManger;
    private int reaID;

    public ReastepsCursorAdapater( Context context, HDDataActivity activity, boolean contextMenu )
    {
        // Starts without a cursor and with auto-requery enabled; rows appear only after
        // swapCursor.
        super( context, null, true );
        this.context = context;
        this.activity = activity;
        this.contextMenu = contextMenu;
    }

    @Override
    public Cursor swapCursor( Cursor newCursor )
    {
        // The map is rebuilt for each cursor because column order can differ; bindView looks up
        // every column by name through it, so a bound cursor must contain all the columns it
        // names.
        columnIndexes.clear();
        if( newCursor == null )
        {
            // A null cursor empties the list, so the cached images are released.
            getImageManager().cleanUp();
        }
        else
        {
            for( int i = 0; i < newCursor.getColumnCount(); i++ )
            {
                String columnName = newCursor.getColumnName( i );
                columnIndexes.put( columnName, i );
            }
        }
        return super.swapCursor( newCursor );
    }

    /**
     * Created lazily on first use; synchronized so that concurrent callers share a single
     * instance.
     */
    private synchronized ImageManager getImageManager()
    {
        if( imageManger == null )
        {
            imageManger = new ImageManager( context.getApplicationContext(), activity.getPreferencesManager() );
        }
        return imageManger;
    }

    public void setSelectedReaID( int reaID )
    {
        this.reaID = reaID;
    }

    public int getSeletedReaID()
    {
        return reaID;
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor )
    {
        ViewHolder holder = (ViewHolder)view.getTag();

        getImageManager().setCachedImage( holder.ivState,
                cursor.getString( columnIndexes.get( "filename" ) ) );

        holder.tvAction.setText( cursor.getString( columnIndexes.get( "actionname" ) ) );
        holder.tvDate.setText( cursor.getString( columnIndexes.get( "startdate" ) ) );
        holder.tvWho.setText( cursor.getString( columnIndexes.get( "senderdisplayname" ) ) );
        
        int reastepID = cursor.getInt( columnIndexes.get( "reastepid" ) );
        // The attachment icon is shown only when the attachments count is positive.
        holder.ivAttachments.setVisibility( cursor.getInt( columnIndexes.get( "attachments" ) ) > 0 ? View.VISIBLE : View.GONE );
        
        boolean selectedVisibility = false;
        if( reastepID == reaID )
        {
            selectedVisibility = true;
        }

        // For example, with reaID 5 only the row whose reastepid is 5 is marked: with the
        // background when contextMenu is true and with the arrow when it is false, while every
        // other row hides both.
        holder.vBackground.setVisibility( contextMenu && selectedVisibility ? View.VISIBLE : View.GONE );
        holder.vBackgroundArrow.setVisibility( !contextMenu && selectedVisibility ? View.VISIBLE : View.GONE );
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent )
    {
        View result = LayoutInflater.from( context ).inflate( R.layout.listentry_reastep, parent, false );
        ViewHolder holder = new ViewHolder();
        holder.tvAction = (TextView)result.findViewById( R.id.reastep_action );
        holder.tvDate = (TextView)result.findViewById( R.id.reastep_date );
        holder.tvWho = (TextView)result.findViewById( R.id.who );
        holder.ivState = (ImageView)result.findViewById( R.id.reastep_state );
        holder.vBackground = result.findViewById( R.id.reastep_background );
        holder.vBackgroundArrow = result.findViewById( R.id.reastep_background_arrow );
        holder.ivAttachments = (ImageView)result.findViewById( R.id.reastep_attachmentimage );
        
        result.setTag( holder );
        return result;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        if( contextMenu )
        {
            // In contextMenu mode the closed spinner gets a freshly inflated fixed layout on each
            // call, ignoring convertView and the row data.
            return LayoutInflater.from( context ).inflate( R.layout.action_selectreastepdropdown, parent, false );
        }
        else
        {
            return super.getView( position, convertView, parent );
        }
    }

    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        // Dropdown entries are real bound rows from CursorAdapter's getView, bypassing the
        // override above.
        return super.getView( position, convertView, parent );
    }
}
