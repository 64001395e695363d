package com.inet.helpdesk.android.ticketedit;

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

/**
 * Spinner adapter for the actions of the tblaction cursor; each row shows the action name and the
 * image of the state the action leads to. The item id is the action id.
 */
public class ActionsSpinnerAdapter extends CursorAdapter {

    private HDDataActivity activity;

    private ImageManager imageManager;

    public ActionsSpinnerAdapter(HDDataActivity activity) {
        // Starts without a cursor; the actions arrive through swapCursor.
        super(activity, null, true);
        this.activity = activity;
    }

    private synchronized ImageManager getImageManager() {
        if (imageManager == null) {
            imageManager = new ImageManager(activity.getApplicationContext(), activity.getPreferencesManager());
        }
        return imageManager;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.listentry_action, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.displayname)).setText(cursor.getString(cursor.getColumnIndex("actionname")));
        getImageManager().setCachedImage((ImageView) view.findViewById(R.id.image), cursor.getString(cursor.getColumnIndex("filename")));
    }
}
