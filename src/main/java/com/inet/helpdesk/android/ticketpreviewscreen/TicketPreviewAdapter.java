/*
 * Presents a cursor of ticket rows as swipeable pages, one preview fragment per row. getItem
 * copies the row at a position into the fragment's argument bundle, and getPageTitle builds a tab
 * title from the same row. A row whose ticketid is -1 is a placeholder that shows a loading-more
 * title. Calling setCursor triggers notifyDataSetChanged, and getItemPosition then checks each
 * existing fragment against the position manager supplied by the context. Only fragments whose
 * ticket and version are still current are kept; all others are rebuilt.
 */
package com.inet.helpdesk.android.ticketpreviewscreen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.TblTicket;
import com.inet.helpdesk.android.content.TimeDisplay;
import com.inet.helpdesk.android.manager.TicketVersionPositionManager;
import com.inet.helpdesk.android.ticketdetailsscreen.StepChangeProvider;
import com.inet.helpdesk.shared.model.Field;

public class TicketPreviewAdapter extends FragmentStatePagerAdapter {

    private Context context;

    private Cursor cursor;

    private TimeDisplay timeDisplay;

    public TicketPreviewAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        timeDisplay = new TimeDisplay(context);
    }

    @Override
    public Fragment getItem(int position) {
        TicketPreviewDetailsFragment fragment = new TicketPreviewDetailsFragment();

        // When the cursor is null, closed, or cannot move to the position, the fragment gets no
        // arguments. It then shows only its bare layout, and getItemPosition returns POSITION_NONE
        // for it.
        if ((cursor != null) && !cursor.isClosed() && cursor.moveToPosition(position)) {
            Bundle args = new Bundle();

            // The version is kept so getItemPosition can later compare it with the manager's
            // current version for this ticket.
            args.putInt("version", cursor.getInt(cursor.getColumnIndex("version")));

            args.putInt(Field.TICKETDATA_PRIORITYID.name(), cursor.getInt(cursor.getColumnIndex("prio")));

            int ticketId = cursor.getInt(cursor.getColumnIndex("ticketid"));
            args.putInt(Field.TICKETDATA_TICKETID.name(), ticketId);

            // The raw timestamp is turned into display text here, so the fragment receives a
            // ready-made string.
            args.putString(Field.TICKETDATA_LASTMODIFIED.name(),
                    timeDisplay.convert(cursor.getLong(cursor.getColumnIndex("lastmodified"))));

            args.putBoolean(Field.TICKETDATA_HASATTACHMENTS.name(), cursor.getInt(cursor.getColumnIndex("attachments")) != 0);

            args.putString(Field.TICKETDATA_OWNER.name(), cursor.getString(cursor.getColumnIndex("owner")));

            args.putString("ownerusername", cursor.getString(cursor.getColumnIndex("ownerusername")));

            String subject = cursor.getString(cursor.getColumnIndex("subject"));
            int workflowID = cursor.getInt(cursor.getColumnIndex("workflowid"));
            // The stored subject is replaced by what TblTicket.getTicketSubject returns for this
            // ticket id and workflow.
            subject = TblTicket.getTicketSubject(context, ticketId, subject, workflowID);
            args.putString(Field.TICKETDATA_SUBJECT.name(), subject);

            args.putString(Field.TICKETDATA_PREVIEW.name(), cursor.getString(cursor.getColumnIndex("lasttext")));
            args.putString("filename", cursor.getString(cursor.getColumnIndex("filename")));
            String lasteditor = cursor.getString(cursor.getColumnIndex("lasteditor"));
            args.putString(Field.TICKETDATA_LASTTEXTEDITOR.name(), lasteditor);
            boolean htmlcontent = cursor.getInt(cursor.getColumnIndex("htmlcontent")) != 0 ? true : false;
            args.putBoolean("htmlcontent", htmlcontent);

            fragment.setArguments(args);
        }
        
        return fragment;
    }

    @Override
    public int getCount() {
        // The page count includes any placeholder row.
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    /**
     * The previous cursor is not closed here. notifyDataSetChanged makes the pager call
     * getItemPosition again for every live fragment.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;

        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    
    @Override
    public CharSequence getPageTitle(int position) {
        if ((cursor != null) && !cursor.isClosed() && cursor.moveToPosition(position)) {
            int id = cursor.getInt(cursor.getColumnIndex("ticketid"));

            // A ticketid of -1 marks the placeholder row at the end of the loaded tickets.
            if (id == -1) {
                return context.getString(R.string.loadingMoreTickets);
            }

            String title = cursor.getString(cursor.getColumnIndex("subject"));
            // The title uses the raw subject column, not the processed subject. A 40-character
            // subject becomes its first 27 characters plus "...", which is 30 characters in total.
            if (title.length() > 30) {
                title = title.substring(0, 27) + "...";
            }
            return "#" + id + " " +  title;
        }
        return super.getPageTitle(position);
    }


    /**
     * Returns POSITION_UNCHANGED only when three things hold: the ticket is still known to the
     * manager, its position is not flagged as changed, and the stored version equals the manager's
     * version. Anything else returns POSITION_NONE, which recreates the page. Example: a fragment
     * built at version 3 while the manager reports version 4 falls through to POSITION_NONE.
     */
    @Override public int getItemPosition(Object item) {

        if (item instanceof TicketPreviewDetailsFragment) {
            // The context must implement StepChangeProvider and return a
            // TicketVersionPositionManager; otherwise this cast throws.
            final TicketVersionPositionManager positionman = (TicketVersionPositionManager) ((StepChangeProvider) context).getPositionManager();

            Bundle args = ((TicketPreviewDetailsFragment)item).getArguments();
            if (args != null) {
                int ticketid = args.getInt(Field.TICKETDATA_TICKETID.name(), -1);
                int version = args.getInt("version", -1);

                if (ticketid < 0 ) {
                    return POSITION_NONE;
                }

                // The manager returns -1 when it does not know the ticket.
                int mangerid = positionman.getPositionForID(ticketid);

                if (mangerid == -1) {
                    return POSITION_NONE;
                }
                else if (positionman.isPositionChanged(mangerid)) {
                    return POSITION_NONE;
                }
                else if ((version != -1) && version == positionman.getVersionForID(ticketid)) {
                    return POSITION_UNCHANGED;
                }
            }
        }
        return POSITION_NONE;
    }
}
