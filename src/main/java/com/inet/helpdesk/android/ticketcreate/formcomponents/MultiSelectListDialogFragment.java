/*
 * Shows a dialog that lists the data-tree entries for one dataID and lets the user toggle any
 * number of them. When OK is pressed, it returns the chosen dataid strings to the hosting
 * activity. onStart sends an RPC data request through HDServiceActivity and starts a CursorLoader
 * on the matching content URI; a finished load can move to LOADED and show the empty hint only
 * after the host calls dataReceived. The click handler and the inner adapter share selectedValues
 * and initialValues. Non-transient fields are saved by reflection and read back on recreation.
 */
package com.inet.helpdesk.android.ticketcreate.formcomponents;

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
import java.util.TreeSet;

public class MultiSelectListDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Marked transient so the reflective onSaveInstanceState skips these views and the adapter;
	 * onCreateDialog builds them again each time.
	 */
	private transient TextView errorView;
	private transient ListView listView;
	private transient ResourceAdapter adapter;
	private transient View emptyView, hintView, notAvailableHintView, selectEntryHintView;
	/**
	 * Set only by getInstance and not stored in the arguments, so it survives recreation only
	 * through the reflective save under field_key; OK hands it back together with the selection.
	 */
	private String key;
	private String error;
	
	/**
	 * Moves from IDLE to LOADING when the request is sent, to DATARECEIVED when the host reports
	 * the answer, and to LOADED when a load finishes after that; handleError sets ERROR and
	 * onLoaderReset returns it to IDLE.
	 */
	private STATE state = STATE.IDLE;
	private TreeSet<String> selectedValues;
	/**
	 * Copy of the selection from the arguments; bindView draws these rows dark blue however the
	 * current selection changes.
	 */
	private TreeSet<String> initialValues;

	private String title;
	private int dataID;
	
	public static final String DATA_VALUES = "DATA_VALUES";
	public static final String DATA_TITLE = "DATA_TITLE";
	public static final String DATA_DATAID = "DATA_DATAID";

	private static final int LOADER_ID = 302;

	/**
	 * Callers must still put DATA_VALUES, DATA_TITLE and DATA_DATAID into the arguments before the
	 * dialog is created; only the key is set here.
	 */
	public static MultiSelectListDialogFragment getInstance(String key) {
		MultiSelectListDialogFragment fragment = new MultiSelectListDialogFragment();
		fragment.key = key;
		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle extras = getArguments();
		if(extras != null) {
			// DATA_VALUES has to hold a TreeSet of strings, because the copy below needs a
			// non-null set.
			selectedValues = (TreeSet<String>) extras.getSerializable(DATA_VALUES);
			initialValues = new TreeSet<String>(selectedValues);
			title = extras.getString(DATA_TITLE);
			dataID = extras.getInt(DATA_DATAID);
		}
		// Runs after the arguments are read, so a selection, title, state or error saved before
		// recreation overrides the argument values.
		handleSavedBundle(savedInstanceState);

		View content = LayoutInflater.from(getActivity()).inflate(R.layout.view_list_fragment, null, false);
		hintView = content.findViewById(R.id.hint);
		notAvailableHintView = content.findViewById(R.id.notavailablehint);
		selectEntryHintView = content.findViewById(R.id.selectentryhint);
		errorView = (TextView) content.findViewById(R.id.error);
		listView = (ListView) content.findViewById(android.R.id.list);
		emptyView = content.findViewById(android.R.id.empty);

		adapter = new ResourceAdapter(getActivity());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor)adapter.getItem(position);
				// Rows are identified by their dataid column; the toggle only changes the set, and
				// nothing is reported until OK.
				String val = cursor.getString(cursor.getColumnIndex("dataid"));
				if(selectedValues.contains(val)){
					selectedValues.remove(val);
				} else {
					selectedValues.add(val);
				}

				// Only the child views currently visible are recoloured directly; rows scrolled
				// into view later get their colour from bindView.
				for (int i = 0; i < parent.getChildCount(); i++) {
					View v = parent.getChildAt(i);
					if(v != null)
					{
						// Despite the id, this tag holds the row's dataid, which bindView sets
						// last, so it can be tested against selectedValues.
						Object displayname = v.getTag(R.id.displayname);
						if(displayname instanceof String){
							if(selectedValues.contains(displayname)){
								adapter.highlight(v);
							}else{
								adapter.resetHighlight(v);
							}
						}
					}
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogCustom));
		builder.setTitle(title);
		// Null listeners here: Cancel just dismisses without reporting anything, and onStart
		// replaces the OK handling so the result is sent only on OK.
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setCancelable(true);
		builder.setView(content);
		content.setBackgroundResource(android.R.drawable.screen_background_light);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();


		// AlertDialog buttons exist only once the dialog is shown, which super.onStart does, so
		// the OK listener is attached here rather than in onCreateDialog.
		final AlertDialog dialog = (AlertDialog) getDialog();

		// BUTTON1 is the deprecated alias of BUTTON_POSITIVE, the OK button.
		Button okButton = dialog.getButton(Dialog.BUTTON1);
		// The host activity must implement MultiSelectActivity; the selection and key go back
		// first, and dismissAllowingStateLoss lets the dialog close even after state was saved.
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MultiSelectActivity) getActivity()).setSelectedValues(selectedValues, key);
				
				dismissAllowingStateLoss();
			}
		});

		// After recreation initLoader reuses the existing loader with this id and delivers its
		// last cursor instead of creating a new one.
		getLoaderManager().initLoader(LOADER_ID, null, this);

		// IDLE means no request has been sent or the loader was reset; a stored error is shown
		// again; any other state keeps the list visible without a new request.
		if (state == STATE.IDLE) {
			loadData();
		} else if(error != null){
			handleError(error);
		} else {
			setRequestResourceState();
		}
	}

	/**
	 * Restores the list after recreation without another request, showing the stored error text if
	 * there is one.
	 */
	private void setRequestResourceState() {
		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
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

	private void loadData() {

		// Clears any error or hint left from before; the empty view stays visible until
		// onLoadFinished gets rows.
		showError(null);

		error = null;
		emptyView.setVisibility(View.VISIBLE);
		// While LOADING, onLoadFinished does not show the empty hint for cursors delivered before
		// the server has answered.
		state = STATE.LOADING;
		MessageBuilder builder = new MessageBuilder(MessageType.RPC_DATA_REQUEST);
		// The request uses the same dataID that onCreateLoader puts into its URI and typeid
		// filter.
		builder.addParameter(MessageParameter.GROUPTYPE_PRIMARY, dataID);
		sendMessage(builder.create());
	}

	/**
	 * @param message
	 */
	protected void sendMessage(Message message) {
		((HDServiceActivity)getActivity()).sendMessage(message);
		
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Example: dataID 7 gives the path DATATREE/7 and the selection typeid=? with the argument
		// "7".
		String uriString = "content://com.inet.helpdesk.android.CONTENT/" + ContentType.DATATREE.name() + "/" + dataID;
		Uri content = Uri.parse(uriString);
		CursorLoader loader = new CursorLoader(getActivity(), content, null, "typeid=?", new String[] { String.valueOf(dataID) }, null);
		return loader;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.swapCursor(cursor);

		// Rows hide the empty view in any state, so rows already stored show while the request is
		// still running.
		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			emptyView.setVisibility(View.GONE);
		}

		// Only after dataReceived is an empty cursor taken as the final answer and the hint shown;
		// in LOADING or ERROR only the cursor and empty view change.
		if (state == STATE.DATARECEIVED || state == STATE.LOADED) {
			state = STATE.LOADED;
			if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
				showHint();
			} else {
				showError(null);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Back to IDLE so the next onStart sends the data request again.
		state = STATE.IDLE;
	}

	/**
	 * All three hint views are hidden whether or not an error is given; null also clears the error
	 * text.
	 */
	public void showError(String error) {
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
	 * Only the general hint is shown here; this class never makes notAvailableHintView or
	 * selectEntryHintView visible.
	 */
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
	 * The server has answered the data request, so the next loaded cursor shows its rows or the hint.
	 */
	public void dataReceived() {
		state = STATE.DATARECEIVED;
	}

	public void handleError(String error) {
		
		// Stored so onStart can show it again after recreation; state ERROR also keeps onStart
		// from sending a new request.
		this.error = error;
		showError(error);
		// The empty view shown by loadData is hidden so that only the error remains visible.
		emptyView.setVisibility(View.GONE);
		state = STATE.ERROR;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves each declared instance field that is not transient, final, static or synthetic and
		// whose value is Serializable, under field_ plus its name: key becomes field_key, and
		// state is saved because enums are Serializable. Null values fail the instanceof test and
		// are skipped.
		Class<? extends MultiSelectListDialogFragment> clazz = getClass();
		Field[] fields = clazz.getDeclaredFields();
		if (fields != null) {
			for (Field field : fields) {
				if (!Modifier.isTransient(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
					try {
						field.setAccessible(true);
						Object value = field.get(this);
						if (value instanceof Serializable) {
							Serializable serializable = (Serializable) value;
							outState.putSerializable("field_" + field.getName(), serializable);
						}
					} catch (IllegalArgumentException e) {
						// A failure is logged and only that field is skipped, so the remaining
						// fields are still saved.
						HDLog.i("Could not get field " + field.getName(), e);
					} catch (IllegalAccessException e) {
						HDLog.i("Could not get field " + field.getName(), e);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.DialogFragment#onViewStateRestored(android.os.Bundle)
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		// Applies the saved fields again from the same bundle that onCreateDialog already read.
		handleSavedBundle(savedInstanceState);

		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * @param savedInstanceState
	 */
	private void handleSavedBundle(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Set<String> keySet = savedInstanceState.keySet();
			if (keySet != null) {
				// The loop variable shadows the key field; the field itself is restored like any
				// other, through field_key.
				for (String key : keySet) {
					if (key.startsWith("field_")) {
						// 6 is the length of the field_ prefix, so field_selectedValues yields
						// selectedValues.
						String name = key.substring(6);
						try {
							Field field = getClass().getDeclaredField(name);
							if (field != null) {
								field.setAccessible(true);
								// Field.set unboxes a saved Integer into an int field such as
								// dataID; a missing or wrong-typed field is logged and skipped.
								field.set(this, savedInstanceState.getSerializable(key));
							}
						} catch (IllegalArgumentException e) {
							HDLog.i("Could not set field " + name, e);
						} catch (IllegalAccessException e) {
							HDLog.i("Could not set field " + name, e);
						} catch (NoSuchFieldException e) {
							HDLog.i("Could not set field " + name, e);
						}
					}
				}
			}
		}
	}

	/**
	 * The activity hosting the dialog must implement this, because the OK listener casts
	 * getActivity to it.
	 */
	public interface MultiSelectActivity {
		public void setSelectedValues(TreeSet<String> selectedValues, String key);

	}

	private enum STATE {
		IDLE, LOADING, DATARECEIVED, LOADED, ERROR
	}

	private class ResourceAdapter extends CursorAdapter {

		/**
		 * Maps column names to indexes; it is rebuilt on every swapCursor so bindView can read
		 * writable and displayname by name.
		 */
		private HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();

		@SuppressWarnings("deprecation")
		public ResourceAdapter(Context context) {
			// Starts without a cursor, which onLoadFinished supplies through swapCursor; the
			// auto-requery flag uses the deprecated constructor.
			super(context, null, true);
		}

		public void highlight(View v){
			v.setBackgroundResource(R.color.HDOrangeLight);
		}
		
		@SuppressWarnings("deprecation")
		public void resetHighlight(View v){
			// setBackground exists only from Jelly Bean on; older versions need the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.setBackgroundDrawable(null);
            } else {
                v.setBackground(null);
            }
		}

		/*
		 * (non-Javadoc)
		 * @see androidx.cursoradapter.widget.CursorAdapter#swapCursor(android.database.Cursor)
		 */
		@Override
		public Cursor swapCursor(Cursor cursor) {
			// Cleared first so a null cursor leaves no stale indexes behind.
			columnIndexes.clear();
			if (cursor != null) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					columnIndexes.put(cursor.getColumnName(i), Integer.valueOf(i));
				}
			}
			return super.swapCursor(cursor);
		}

		/*
		 * (non-Javadoc)
		 * @see androidx.cursoradapter.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			// The cursor must contain writable and displayname columns for these map lookups.
			int writableFlag = cursor.getInt(columnIndexes.get("writable"));
			boolean writable = writableFlag != 0;
			String displayname = cursor.getString(columnIndexes.get("displayname"));
			String val = cursor.getString(cursor.getColumnIndex("dataid"));

			holder.tvDisplayname.setText(displayname);
			holder.tvDisplayname.setTextAppearance(context, R.style.listentryPrimary);

			boolean nameSet = displayname != null && displayname.trim().length() > 0;
			int textColor = context.getResources().getColor(R.color.black);

			// A read-only or unnamed row is gray: writable 0 with the name Printer is gray, and a
			// blank name is gray and also gets the notset text below.
			if (!writable || !nameSet) {
				textColor = context.getResources().getColor(R.color.gray);
			}
			holder.tvDisplayname.setTextColor(textColor);

			// Rows from the original selection are drawn dark blue, replacing black or gray.
			if(initialValues.contains(val)) {
				holder.tvDisplayname.setTextColor(context.getResources().getColor(R.color.HDBlueDark));
			}

			if (!nameSet) {
				holder.tvDisplayname.setText(context.getString(R.string.notset));
			}

			holder.ivResourceImage.setVisibility(View.GONE);
						
			int level = cursor.getInt(cursor.getColumnIndex("level"));
			// Indentation is 40 pixels per level, so level 2 gives an 80 pixel spacer.
			holder.tvLevel.setWidth((int) (level * 40));

			// The highlight is set both ways on every bind because list rows are recycled.
			if(selectedValues.contains(val)){
				highlight(view);
			}else{
				resetHighlight(view);
			}
			
			// Read back by the click handler, which recolours the visible rows by this dataid.
			view.setTag(R.id.displayname, val);
		}

		/*
		 * (non-Javadoc)
		 * @see androidx.cursoradapter.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuses the group-tree row layout, with its expand icon and both counters hidden.
			View view = layoutInflater.inflate(R.layout.listentry_groupttree, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.tvDisplayname = (TextView) view.findViewById(R.id.displayname);
			viewHolder.ivResourceImage = (ImageView) view.findViewById(R.id.image);
			viewHolder.tvLevel = (TextView) view.findViewById(R.id.level);
			view.findViewById(R.id.expandImage).setVisibility(View.GONE);
			view.findViewById(R.id.counter_unread).setVisibility(View.GONE);
			view.findViewById(R.id.counter_total).setVisibility(View.GONE);

			// The holder goes into the unkeyed tag slot; the keyed R.id.displayname tag is used
			// separately for the dataid.
			view.setTag(viewHolder);
			return view;
		}

		private class ViewHolder {
			private TextView tvDisplayname;
			private ImageView ivResourceImage;
			private TextView tvLevel;
		}

	}

}
