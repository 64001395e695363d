/*
 * Base list fragment that inflates a shared layout holding a list and four status views (hint,
 * select-entry hint, not-available hint, error) and keeps at most one status view visible.
 * Subclasses supply the adapter and may adjust the list through manageListView; when the view is
 * recreated, the existing adapter is kept and restartLoader is asked to reload. Serializable
 * instance fields of the concrete subclass are saved to and restored from the state bundle by
 * reflection, and outgoing messages are routed through the hosting HDServiceActivity.
 */
package com.inet.helpdesk.android.general;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.service.MessageType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

public abstract class HDListFragment extends ListFragment {
	
	private View hintView;
	private TextView errorView;
	private View selectEntryHintView;
	private View notAvailableHintView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.view_list_fragment, container, false);
		hintView = v.findViewById(R.id.hint);
		notAvailableHintView = v.findViewById(R.id.notavailablehint);
		selectEntryHintView = v.findViewById(R.id.selectentryhint);
		errorView = (TextView) v.findViewById(R.id.error);
		// manageListView runs before any new adapter is attached, so subclasses set up the list
		// while no data is bound.
		manageListView((ListView) v.findViewById(android.R.id.list));
		ListAdapter adapter = getListAdapter();
		if (adapter == null) {
			setListAdapter(createAdapter());
		} else {
			// On view recreation the retained adapter still holds the old cursor; swapping in null
			// detaches it without closing it before restartLoader supplies fresh data.
			if (adapter instanceof CursorAdapter) {
				((CursorAdapter) adapter).swapCursor(null);
			}
			restartLoader();
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// getDeclaredFields covers only the runtime subclass, so fields declared in HDListFragment
		// or intermediate classes are not saved; a field whose value is null or not Serializable
		// is skipped and keeps whatever value it had at construction after a restore.
		Field[] fields = getClass().getDeclaredFields();
		if (fields != null) {
			for (Field f : fields) {
				int mod = f.getModifiers();
				if (!Modifier.isTransient(mod) && !Modifier.isFinal(mod)
					&& !Modifier.isStatic(mod) && !f.isSynthetic()) {
					try {
						f.setAccessible(true);
						Object val = f.get(this);
						if (val instanceof Serializable) {
							outState.putSerializable("field_" + f.getName(),
								(Serializable) val);
						}
					} catch (IllegalArgumentException e) {
						// A field that cannot be read is logged and skipped, so the remaining
						// fields are still saved.
						HDLog.i("Could not get field " + f.getName(), e);
					} catch (IllegalAccessException e) {
						HDLog.i("Could not get field " + f.getName(), e);
					}
				}
			}
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Set<String> keys = savedInstanceState.keySet();
			if (keys != null) {
				for (String key : keys) {
					if (key.startsWith("field_")) {
						// Cuts off the six-character "field_" prefix, e.g. "field_ticketId" gives
						// "ticketId", which must be declared in the runtime class or
						// NoSuchFieldException is logged.
						String name = key.substring(6);
						try {
							Field f = getClass().getDeclaredField(name);
							if (f != null) {
								f.setAccessible(true);
								f.set(this,
									savedInstanceState.getSerializable(key));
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
		// Fields are written back before the superclass restores the view state.
		super.onViewStateRestored(savedInstanceState);
	}

	protected abstract ListAdapter createAdapter();

	protected void manageListView(ListView listView) {
	};

	public abstract void handleAnswerMessage(Message msg, MessageType type);

	public abstract void handleError(String error, MessageType type);

	protected void restartLoader() {
	}

	/**
	 * Passing null hides all four status views and clears the error text; otherwise only the error
	 * text is shown.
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
	 * Each show method hides the other three status views first, so only the named one stays
	 * visible.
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
	
	public void showSelectEntryHint() {
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		if (hintView != null) {
			hintView.setVisibility(View.GONE);
		}
		if (notAvailableHintView != null) {
			notAvailableHintView.setVisibility(View.GONE);
		}
		if (selectEntryHintView != null) {
			selectEntryHintView.setVisibility(View.VISIBLE);
		}
	}
	
	public void showNotAvailableHint() {
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		if (hintView != null) {
			hintView.setVisibility(View.GONE);
		}
		if (selectEntryHintView != null) {
			selectEntryHintView.setVisibility(View.GONE);
		}
		if (notAvailableHintView != null) {
			notAvailableHintView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The host activity must be an HDServiceActivity or the cast throws ClassCastException; its
	 * sendMessage sets the reply target and queues the message if the service is not yet bound.
	 */
	protected void sendMessage(Message m) {
		((HDServiceActivity) getActivity()).sendMessage(m);
	}

}
