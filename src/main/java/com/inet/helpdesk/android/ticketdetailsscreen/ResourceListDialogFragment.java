/*
 * Shows a dialog that lists data-tree rows of type 1 which have a dataid, so the user can pick the
 * resource to escalate a ticket to. onStart asks the hosting service activity for the data with an
 * RPC_DATA_REQUEST message, and a CursorLoader reads the rows from the content provider.
 * handleAnswerMessage marks the answer as received, so later loader results decide between showing
 * the list and showing a hint. The positive button sends RPC_ESCALATE_TICKET; its answer dismisses
 * the dialog, and handleError goes back to selection. Fields that are not transient, static or
 * final and hold Serializable values are saved and restored through reflection.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Set;

public class ResourceListDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * DATARECEIVED means the data request was answered; only in DATARECEIVED or LOADED does
   * onLoadFinished show the empty-list hint.
   */
  private enum STATE {
    IDLE,
    LOADING,

    DATARECEIVED,

    LOADED,

    ERROR
  };

  /**
   * With this id, initLoader reconnects to the same loader after the fragment is re-created
   * instead of starting a new one.
   */
  private static final int LOADER_ID = 301;

  /**
   * @param currentResourceId
   * @param ticketID
   * @return {@link ResourceListDialogFragment}
   */
  public static ResourceListDialogFragment getInstance(final int currentResourceId, final int ticketID) {
    // The ids are set on fields rather than in arguments; they survive re-creation only because
    // onSaveInstanceState saves non-transient fields.
    final ResourceListDialogFragment dialog = new ResourceListDialogFragment();
    dialog.currentResourceId = currentResourceId;
    dialog.ticketID = ticketID;

    return dialog;
  }

  /**
   * The view fields are transient so the reflective save skips them; onCreateDialog rebuilds them.
   */
  private transient ResourceAdapter adapter;

  private transient View emptyView;

  /**
   * A non-null error makes onStart show the error again instead of reloading.
   */
  private String error;

  private transient TextView errorView;

  private transient View hintView;

  private transient ListView listView;

  private transient View notAvailableHintView;

  private transient View selectEntryHintView;

  private STATE state = STATE.IDLE;

  /**
   * The resource the ticket is at now, or -1. Picking it again keeps the escalate button disabled,
   * and bindView colors its row dark blue.
   */
  private int currentResourceId = -1;

  /**
   * True from the escalate click until handleError resets it; while true, both buttons are
   * disabled.
   */
  private boolean sending = false;

  /**
   * Stays -1 until a row is tapped, which keeps the escalate button disabled.
   */
  private int selectedResourceID = -1;

  private int ticketID = -1;

  public ResourceListDialogFragment() {
    super();
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Restores the saved fields before the views are built, so that onStart sees the restored
    // state, error and selection.
    handleSavedBundle(savedInstanceState);

    final LayoutInflater inflater = LayoutInflater.from(getActivity());
    final View dialogContent = inflater.inflate(R.layout.view_list_fragment, null, false);

    hintView = dialogContent.findViewById(R.id.hint);
    notAvailableHintView = dialogContent.findViewById(R.id.notavailablehint);
    selectEntryHintView = dialogContent.findViewById(R.id.selectentryhint);

    errorView = (TextView)dialogContent.findViewById(R.id.error);

    listView = (ListView)dialogContent.findViewById(android.R.id.list);

    emptyView = dialogContent.findViewById(android.R.id.empty);

    adapter = new ResourceAdapter(getActivity());
    listView.setAdapter(adapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Cursor cursor = (Cursor)adapter.getItem(position);
        final int currentSelectionID = selectedResourceID;
        // The selection is the row's dataid, not its list position.
        selectedResourceID = cursor.getInt(cursor.getColumnIndex("dataid"));

        if (selectedResourceID != currentSelectionID) {
          // Only visible children are updated: the old selection loses its highlight and the new
          // one gains it. Rows scrolled off screen get the right highlight later, when bindView
          // compares ids. The Long tag is the dataid that bindView stored.
          for (int pageIndex = 0; pageIndex < parent.getChildCount(); pageIndex++) {
            final View currentView = parent.getChildAt(pageIndex);
            if (currentView != null) {
              final Object tag = currentView.getTag(R.id.displayname);
              if (tag instanceof Long) {
                final Long dataid = (Long)tag;

                if (currentSelectionID == dataid.longValue()) {
                  adapter.resetHighlight(currentView);
                } else if (selectedResourceID == dataid.longValue()) {
                  adapter.highlight(currentView);
                }
              }
            }

          }
        }

        // Example: with currentResourceId 5, tapping the row with dataid 5 disables escalation,
        // and tapping dataid 7 enables it.
        final Button button = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        button.setEnabled(selectedResourceID != currentResourceId);

      }
    });

    final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogCustom));

    builder.setTitle(R.string.selectTargetResource);
    // The null listener here is replaced in onStart by a listener set directly on the button. That
    // keeps AlertDialog from dismissing the dialog on click, so it stays open while the escalation
    // is sent.
    builder.setPositiveButton(R.string.escalate, null);
    builder.setNegativeButton(R.string.cancel, null);
    builder.setCancelable(true);
    builder.setView(dialogContent);
    dialogContent.setBackgroundResource(android.R.drawable.screen_background_light);
    final AlertDialog createDialog = builder.create();
    createDialog.setCanceledOnTouchOutside(true);
    return createDialog;
  }

  @Override
  public void onStart() {
    super.onStart();

    // getButton works here because super.onStart has already shown the dialog.
    final Button button = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        sending = true;

        setSendingState();

        final MessageBuilder messageBuilder = new MessageBuilder(MessageType.RPC_ESCALATE_TICKET);
        messageBuilder.addParameter(MessageParameter.TICKET_ID, ticketID);
        messageBuilder.addParameter(MessageParameter.RESOURCE_ID, selectedResourceID);

        sendMessage(messageBuilder.create());
      }
    });

    // Disabled first; the correct enabled state is computed at the end of onStart.
    button.setEnabled(false);

    getLoaderManager().initLoader(LOADER_ID, null, this);

    // The branch follows the state that was restored: IDLE (fresh, or after onLoaderReset) starts
    // a load; a saved error is shown again; a pending escalation shows the sending view; otherwise
    // the selection view is shown.
    if (state == STATE.IDLE) {
      loadResources();
    } else if (error != null) {
      handleError(error, null);
    } else if (sending) {
      setSendingState();
    } else {
      setRequestResourceState();
    }

    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!sending && selectedResourceID != -1 && selectedResourceID != currentResourceId);

  }

  /**
   * Returns to the selection view. The escalate button needs a selection that differs from the
   * current resource, the list is visible, the dialog can be cancelled, and any stored error stays
   * shown.
   */
  private void setRequestResourceState() {
    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(selectedResourceID != -1 && selectedResourceID != currentResourceId);

    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);

    listView.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);

    ((AlertDialog)getDialog()).setTitle(R.string.selectTargetResource);
    ((AlertDialog)getDialog()).setCancelable(true);

    if (errorView != null) {
      if (error == null) {
        errorView.setVisibility(View.GONE);
        errorView.setText("");
      } else {
        errorView.setText(error);
        errorView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Hides the list and both buttons are disabled. The dialog cannot be cancelled, so the
   * escalation result still reaches an open dialog.
   */
  private void setSendingState() {
    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

    ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

    listView.setVisibility(View.GONE);
    emptyView.setVisibility(View.VISIBLE);

    ((AlertDialog)getDialog()).setTitle(R.string.loadingmessage_escalating);
    ((AlertDialog)getDialog()).setCancelable(false);

    if (errorView != null) {
      errorView.setVisibility(View.GONE);
      errorView.setText("");
    }
  }

  /**
   * Clears the stored error as well as the displayed one, so a restart does not show it again.
   * Setting LOADING keeps onLoadFinished from showing the empty hint until the answer arrives.
   */
  private void loadResources() {
    showError(null);
    error = null;
    emptyView.setVisibility(View.VISIBLE);
    state = STATE.LOADING;

    final MessageBuilder messageBuilder = new MessageBuilder(MessageType.RPC_DATA_REQUEST);
    messageBuilder.addParameter(MessageParameter.GROUPTYPE_PRIMARY, 1);
    sendMessage(messageBuilder.create());
  }

  /**
   * @param msg
   *          Message
   */
  protected void sendMessage(final Message msg) {
    ((HDServiceActivity)getActivity()).sendMessage(msg);
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // The URI selects the DATATREE content with path segment 1. The selection keeps rows with
    // typeid 1 and a non-null dataid.
    final Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + ContentType.DATATREE.name() + "/1");

    final CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, null, "typeid=? AND dataid IS NOT NULL", new String[] { String.valueOf(1) }, null);

    return cursorLoader;
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> arg0, final Cursor arg1) {
    // Rows are shown as soon as any exist, whatever the state. The overridden swapCursor also
    // rebuilds the column index map.
    adapter.swapCursor(arg1);
    if (arg1 != null && !arg1.isClosed() && arg1.getCount() > 0) {
      emptyView.setVisibility(View.GONE);
    }
    // Before the answer arrives, an empty or closed cursor leaves the empty view in place rather
    // than showing the hint. After the answer, the same cursor shows the hint.
    if (state == STATE.DATARECEIVED || state == STATE.LOADED) {
      state = STATE.LOADED;
      if (arg1 == null || arg1.isClosed() || arg1.getCount() == 0) {
        showHint();
      } else {
        showError(null);
      }
    }

  }

  @Override
  public void onLoaderReset(final Loader<Cursor> arg0) {
    // Going back to IDLE makes the next onStart start a new load.
    adapter.swapCursor(null);
    state = STATE.IDLE;
  }

  /**
   * @param string
   */
  public void showError(final String string) {

    // Every hint is hidden first, so an error and a hint are never shown together; a null string
    // only clears the error view.
    if (hintView != null) {
      hintView.setVisibility(View.GONE);
    }

    if (selectEntryHintView != null) {
      selectEntryHintView.setVisibility(View.GONE);
    }

    if (notAvailableHintView != null) {
      notAvailableHintView.setVisibility(View.GONE);
    }
    if (errorView != null) {
      if (string == null) {
        errorView.setVisibility(View.GONE);
        errorView.setText("");
      } else {
        errorView.setText(string);
        errorView.setVisibility(View.VISIBLE);
      }
    }
  }

  public void showHint() {
    if (errorView != null) {
      errorView.setVisibility(View.GONE);
    }

    if (selectEntryHintView != null) {
      selectEntryHintView.setVisibility(View.GONE);
    }

    if (notAvailableHintView != null) {
      notAvailableHintView.setVisibility(View.GONE);
    }

    if (hintView != null) {
      hintView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * @param msg
   * @param msgType
   */
  public void handleAnswerMessage(final Message msg, final MessageType msgType) {
    // Only the state changes here. The rows come through the loader, and onLoadFinished acts on
    // the next cursor it receives.
    if (msgType == MessageType.RPC_DATA_REQUEST) {
      state = STATE.DATARECEIVED;
    }

    // A successful escalation answer closes the dialog; error answers go to handleError instead.
    if (msgType == MessageType.RPC_ESCALATE_TICKET) {
      getDialog().dismiss();
    }
  }

  /**
   * @param errorMsg
   * @param msgType
   */
  public void handleError(final String errorMsg, final MessageType msgType) {
    // The error is kept so that onStart can show it again after re-creation.
    error = errorMsg;
    showError(errorMsg);
    // A failed escalation goes back to selection, and the user can retry. A failed load hides the
    // empty view and sets ERROR.
    if (sending) {
      sending = false;
      setRequestResourceState();
    } else {
      emptyView.setVisibility(View.GONE);

      state = STATE.ERROR;
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // getDeclaredFields covers only the runtime class's own fields. Null values fail the
    // instanceof check and are not saved, so after a restore such a field keeps its default.
    final Field[] fields = getClass().getDeclaredFields();
    if (fields != null) {
      for (final Field field : fields) {
        if (!Modifier.isTransient(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
          try {
            field.setAccessible(true);
            final Object value = field.get(this);
            if (value instanceof Serializable) {
              final Serializable serializable = (Serializable)value;
              outState.putSerializable("field_" + field.getName(), serializable);
            }
          } catch (final IllegalArgumentException e) {
            HDLog.i("Could not get field " + field.getName(), e);
          } catch (final IllegalAccessException e) {
            HDLog.i("Could not get field " + field.getName(), e);
          }
        }
      }
    }
  }

  @Override
  public void onViewStateRestored(final Bundle savedInstanceState) {
    // Restores again, for cases where this callback runs without onCreateDialog. The fields are
    // set before the superclass restores view state.
    handleSavedBundle(savedInstanceState);

    super.onViewStateRestored(savedInstanceState);
  }

  /**
   * @param savedInstanceState
   */
  private void handleSavedBundle(final Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      final Set<String> keySet = savedInstanceState.keySet();
      if (keySet != null) {
        for (final String key : keySet) {
          if (key.startsWith("field_")) {
            // Six is the length of the "field_" prefix. Keys without the prefix, such as the
            // superclass's entries, are ignored. Saved Integer and Boolean values are unboxed into
            // the int and boolean fields.
            final String fieldName = key.substring(6);
            try {
              final Field field = getClass().getDeclaredField(fieldName);
              if (field != null) {
                field.setAccessible(true);
                field.set(this, savedInstanceState.getSerializable(key));
              }
            } catch (final IllegalArgumentException e) {
              HDLog.i("Could not set field " + fieldName, e);
            } catch (final IllegalAccessException e) {
              HDLog.i("Could not set field " + fieldName, e);
            } catch (final NoSuchFieldException e) {
              HDLog.i("Could not set field " + fieldName, e);
            }
          }
        }
      }
    }
  }

  /**
   * Binds tree rows into the row layout. Column indexes are cached per cursor, and the highlight
   * follows selectedResourceID.
   */
  private class ResourceAdapter extends CursorAdapter {

    private class ViewHolder {

      /**
       * ResourceImage
       */
      private ImageView ivResourceImage;
      /**
       * Displayname
       */
      private TextView tvDisplayname;
      /**
       * Level
       */
      private TextView tvLevel;

    }

    /**
     * Column indexes by column name of the current cursor
     */
    private HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();

    /**
     * @param context
     */
    @SuppressWarnings("deprecation")
    public ResourceAdapter(final Context context) {
      // Starts with no cursor; onLoadFinished supplies one through swapCursor.
      super(context, null, true);

    }

    /**
     * 
     * @param currentView
     */
    public void highlight(final View currentView) {
      currentView.setBackgroundResource(R.color.HDOrangeLight);
    }

    /**
     * 
     * @param currentView
     */
    @SuppressLint("NewApi")
    public void resetHighlight(final View currentView) {
      // View.setBackground exists only from JELLY_BEAN on, so older versions use the deprecated
      // method.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        currentView.setBackgroundDrawable(null);

      } else {
        currentView.setBackground(null);
      }
    }

    @Override
    public Cursor swapCursor(final Cursor newCursor) {
      // The map is cleared before it is refilled, so lookups in bindView always match the cursor
      // just set; a null cursor leaves the map empty.
      columnIndexes.clear();
      if (newCursor != null) {
        for (int i = 0; i < newCursor.getColumnCount(); i++) {
          columnIndexes.put(newCursor.getColumnName(i), Integer.valueOf(i));
        }
      }
      return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
      final ViewHolder tag = (ViewHolder)view.getTag();

      final boolean writeable = cursor.getInt(columnIndexes.get("writable").intValue()) != 0;

      final String displayname = cursor.getString(columnIndexes.get("displayname").intValue());
      final int currentId = cursor.getInt(cursor.getColumnIndex("dataid"));
      tag.tvDisplayname.setText(displayname);
      tag.tvDisplayname.setTextAppearance(context, R.style.displaynamePrimary);

      // A blank or missing display name counts as not available.
      final boolean available = displayname != null && displayname.trim().length() > 0;

      // Gray for rows that are read-only or unnamed, black otherwise. The next check then
      // overrides either color with dark blue for the current resource.
      if (!writeable || !available) {
        tag.tvDisplayname.setTextColor(context.getResources().getColor(R.color.gray));

      } else {
        tag.tvDisplayname.setTextColor(context.getResources().getColor(R.color.black));

      }

      if (currentId == currentResourceId) {
        tag.tvDisplayname.setTextColor(context.getResources().getColor(R.color.HDBlueDark));
      }

      if (!available) {
        tag.tvDisplayname.setText(context.getString(R.string.notset));
      }

      final boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
      final boolean readable = cursor.getInt(cursor.getColumnIndex("readable")) != 0;

      // Icon precedence: deleted, then not readable, then not writable, then the normal group
      // icon.
      if (deleted) {
        tag.ivResourceImage.setImageResource(R.drawable.group_deleted);
      } else if (!readable) {
        tag.ivResourceImage.setImageResource(R.drawable.group_locked);
      } else if (!writeable) {
        tag.ivResourceImage.setImageResource(R.drawable.group_readonly);
      } else {
        tag.ivResourceImage.setImageResource(R.drawable.group);

      }

      final int level = cursor.getInt(cursor.getColumnIndex("level"));

      // Indents by tree depth in pixels, e.g. level 2 gives a width of 80.
      tag.tvLevel.setWidth(level * 40);

      // Rows are recycled, so the highlight is set or cleared on every bind; otherwise a reused
      // view would keep a stale highlight.
      if (selectedResourceID == currentId) {
        highlight(view);
      } else {
        resetHighlight(view);
      }

      // The click listener reads this dataid tag to find the previously selected row.
      view.setTag(R.id.displayname, Long.valueOf(currentId));
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      final LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      final View view = mInflater.inflate(R.layout.listentry_groupttree, parent, false);

      final ViewHolder holder = new ViewHolder();
      holder.tvDisplayname = (TextView)view.findViewById(R.id.displayname);
      holder.ivResourceImage = (ImageView)view.findViewById(R.id.image);
      holder.tvLevel = (TextView)view.findViewById(R.id.level);
      // The group-tree row layout is reused, with the expand icon and the counters hidden.
      view.findViewById(R.id.expandImage).setVisibility(View.GONE);
      view.findViewById(R.id.counter_unread).setVisibility(View.GONE);
      view.findViewById(R.id.counter_total).setVisibility(View.GONE);

      view.setTag(holder);

      return view;
    }

  }

}
