/*
 * Binds rows of a group tree cursor to list entries that show a name, total and unread ticket
 * counts, an icon, an indent by tree level and an expand marker. bindView walks the paired
 * DATA_COLUMNS and VIEW_IDS itself. It styles names by whether the row has the primary group type,
 * picks icons by the row's typeid, and otherwise falls back to plain text or image binding.
 * swapCursor recomputes the primary group type each time a cursor arrives and releases cached
 * images when the cursor is cleared. The selected row id is kept here so rebound rows keep their
 * highlight.
 */
package com.inet.helpdesk.android.resourceticketscreen;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;

public class GroupTreeCursorAdapter extends SimpleCursorAdapter
{
    /**
     * Paired by index with VIEW_IDS: column i fills the view with id i, so both arrays must keep
     * the same length and order.
     */
    private static final String[] DATA_COLUMNS = new String[] { "displayname", "numberoftickets", "unreadcount", "image" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    private static final int[] VIEW_IDS = new int[] { R.id.displayname, R.id.counter_total, R.id.counter_unread, R.id.image };
    private HDDataActivity context;
    private PreferencesManager manager;
    private ImageManager imageManager;
    /**
     * Group type id whose rows get the primary name style. It stays 1 unless the flexible group
     * tree feature is present; see swapCursor.
     */
    private int primaryGroup = 1;
    /**
     * Row id to highlight in bindView; -1 until setSelectedItemID is called.
     */
    private long selectedItemID = -1;

    public GroupTreeCursorAdapter(HDDataActivity context)
    {
        super(context, R.layout.listentry_groupttree, null, DATA_COLUMNS, VIEW_IDS, 0);
        this.context = context;
        manager = context.getPreferencesManager();
    }

    /**
     * Creates the ImageManager on first use with the application context. The method is
     * synchronized so concurrent callers share one instance, and cleanUp does not discard that
     * instance.
     */
    private synchronized ImageManager getImageManager()
    {
        ImageManager temp = imageManager;
        if (temp == null)
        {
            imageManager = new ImageManager(context.getApplicationContext(), context.getPreferencesManager());
        }
        return imageManager;
    }

    @Override
    public Cursor swapCursor(Cursor c)
    {
        if (c == null)
        {
            // A null cursor empties the list, so cached images are released here.
            getImageManager().cleanUp();
        }
        // Read on every swap, so a changed preference applies to the next cursor. For example, a
        // stored "6" with a flexible tree makes typeid 6 rows primary.
        primaryGroup = (new HDFeatures(manager).hasFlexibleGroupTree() ? Integer.parseInt(manager.get(PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE, "1")) : 1);
        return super.swapCursor(c);
    }

    public void setSelectedItemID(long id)
    {
        selectedItemID = id;
    }

    public long getSelectedItemID()
    {
        return selectedItemID;
    }

    public void highLight(View view)
    {
        if (view == null)
        {
            return;
        }
        view.setBackgroundResource(R.color.HDOrangeLight);
    }

    public void resetHighLight(View view)
    {
        if (view == null)
        {
            return;
        }
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackgroundDrawable(null);
        }
        else
        {
            view.setBackground(null);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        final SimpleCursorAdapter.ViewBinder binder = getViewBinder();
        // mFrom holds column indices that the superclass resolved from DATA_COLUMNS, and mTo holds
        // the matching view ids.
        final int count = mTo.length;
        final int[] from = mFrom;
        final int[] to = mTo;

        for (int i = 0; i < count; i++)
        {
            final int id = to[i];
            View v = view.findViewById(id);
            // Views absent from the row layout are skipped.
            if (v != null)
            {
                // The unread counter is hidden for counts of zero or less. It still reaches the
                // generic text binding below.
                if (id == R.id.counter_unread)
                {
                    ((View)v).setVisibility(cursor.getInt(from[i]) <= 0 ? View.GONE : View.VISIBLE);
                }

                // Name and icon depend on the row's type and rights, read from cursor columns
                // outside DATA_COLUMNS.
                if (id == R.id.displayname || id == R.id.image)
                {
                    int typeid = cursor.getInt(cursor.getColumnIndex("typeid")); //$NON-NLS-1$
                    boolean writable = cursor.getInt(cursor.getColumnIndex("writable")) != 0; //$NON-NLS-1$
                    final String groupTreeMode = cursor.getString(cursor.getColumnIndex("parentgroupkey")); //$NON-NLS-1$
                    final String groupKey = cursor.getString(cursor.getColumnIndex("groupid")); //$NON-NLS-1$

                    if (id == R.id.displayname)
                    {
                        TextView tv = (TextView)v;
                        // set the style depending on the type
                        int style;
                        // Rows with no parent group key get the primary style, as do rows of the
                        // primary type other than the show-all entries. For example, with
                        // primaryGroup 1, a typeid 1 group is primary, while a typeid 5 customer
                        // under a parent key is secondary.
                        if (groupTreeMode == null || (typeid == primaryGroup && groupKey != null && !groupKey.startsWith("com.inet.helpdesk.android.showall_")))
                        {
                            style = R.style.displaynamePrimary;
                        }
                        else
                        {
                            style = R.style.displaynameSecondary;
                        }
                        tv.setTextAppearance(context, style);
                        String s = cursor.getString(from[i]);
                        boolean hasDisplayname = s != null && s.trim().length() > 0;

                        // Black only when the row is both writable and has a name; otherwise gray.
                        if ((writable && hasDisplayname))
                        {
                            tv.setTextColor(context.getResources().getColor(R.color.black));
                        }
                        else
                        {
                            tv.setTextColor(context.getResources().getColor(R.color.gray));
                        }
                        // Blank or whitespace-only names show the notset text. continue skips the
                        // generic binding, which would overwrite it with the raw value.
                        if (!hasDisplayname)
                        {
                            setViewText(tv, context.getString(R.string.notset));
                            continue;
                        }
                    }

                    if (id == R.id.image)
                    {
                        // Every icon branch ends in continue, so the generic binding never runs
                        // for the image view.
                        if (typeid == -1)
                        {
                            ((ImageView)v).setImageResource(R.drawable.all_group);
                            continue;
                        }
                        // For types 1 and 6, the checks run in priority order: deleted, then
                        // unreadable, then not writable, then the normal group icon.
                        if (typeid == 1 || typeid == 6)
                        {
                            // special handling for groups/categories
                            int deleted = cursor.getInt(cursor.getColumnIndex("deleted")); //$NON-NLS-1$
                            boolean isDeleted = deleted != 0;
                            int readable = cursor.getInt(cursor.getColumnIndex("readable")); //$NON-NLS-1$
                            boolean isReadable = readable != 0;
                            if (isDeleted)
                            {
                                ((ImageView)v).setImageResource(R.drawable.group_deleted);
                                continue;
                            }
                            else if (!isReadable)
                            {
                                ((ImageView)v).setImageResource(R.drawable.group_locked);
                                continue;
                            }
                            else
                            {
                                if (!writable)
                                {
                                    ((ImageView)v).setImageResource(R.drawable.group_readonly);
                                    continue;
                                }
                                else
                                {
                                    ((ImageView)v).setImageResource(R.drawable.group);
                                    continue;
                                }
                            }
                        }
                        else if (typeid == 5)
                        {
                            if (!writable)
                            {
                                ((ImageView)v).setImageResource(R.drawable.customer_disabled);
                                continue;
                            }
                            ((ImageView)v).setImageResource(R.drawable.customer);
                            continue;
                        }
                        else if (typeid == 9)
                        {
                            ((ImageView)v).setImageResource(R.drawable.person);
                            continue;
                        }
                        else if (typeid == 4)
                        {
                            ((ImageView)v).setImageResource(R.drawable.category);
                            continue;
                        }
                        else if (typeid == 8)
                        {
                            ((ImageView)v).setImageResource(R.drawable.userfrei);
                            continue;
                        }
                        else
                        {
                            // what's left are dynamic images
                            ImageView iv = ((ImageView)v);
                            iv.setImageDrawable(null);
                            String url = cursor.getString(from[i]);
                            if (url != null && url.length() > 0)
                            {
                                getImageManager().setCachedImage(iv, url);
                            }
                            continue;
                        }
                    }
                }

                // Generic path for the counters and for named rows: a ViewBinder gets the first
                // chance, then text or image views are filled from the column string, with null
                // shown as empty.
                boolean bound = false;
                if (binder != null)
                {
                    bound = binder.setViewValue(v, cursor, from[i]);
                }

                if (!bound)
                {
                    String text = cursor.getString(from[i]);
                    if (text == null)
                    {
                        text = "";
                    }

                    if (v instanceof TextView)
                    {
                        setViewText((TextView)v, text);
                    }
                    else if (v instanceof ImageView)
                    {
                        setViewImage((ImageView)v, text);
                    }
                    else
                    {
                        throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleCursorAdapter");
                    }
                }
            }
        }
        // The level spacer is widened 40 pixels per tree level, so level 2 indents by 80. The
        // expand marker shows only for rows with children.
        int level = cursor.getInt(cursor.getColumnIndex("level")); //$NON-NLS-1$
        TextView tv = (TextView)view.findViewById(R.id.level);
        tv.setWidth(level * 40);
        boolean hasChildren = cursor.getInt(cursor.getColumnIndex("haschildren")) != 0; //$NON-NLS-1$
        View expandIcon = view.findViewById(R.id.expandImage);
        expandIcon.setVisibility(hasChildren ? View.VISIBLE : View.GONE);

        // The highlight is set or cleared on every bind because row views are recycled. Without
        // the reset, a reused view would stay highlighted.
        long itemID = getItemId(cursor.getPosition());
        if (selectedItemID == itemID)
        {
            this.highLight(view);
        }
        else
        {
            this.resetHighLight(view);
        }
        // Stores the row id as a tag under the displayname id, so code holding only the row view
        // can read the id back.
        view.setTag(R.id.displayname, itemID);
    }
}
