/*
 * Shows a ticket's attachments in a padded list with transparent gaps between rows, fed by the
 * TicketDetails activity. It registers with that activity for both cursor updates and
 * loading-state updates. cursorChanged swaps the new cursor into the adapter and then replays the
 * last known state, because the view shown depends on both the state and whether the cursor has
 * rows. Row clicks start a download through the adapter.
 */
package com.inet.helpdesk.android.attachment;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.HDListFragment;
import com.inet.helpdesk.android.manager.CursorChangeListener;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.ticketdetailsscreen.StateChangeListener;
import com.inet.helpdesk.android.ticketdetailsscreen.TicketDetails;

/**
 * A fragment which shows the list of attachments.
 *
 */
public class AttachmentListFragment extends HDListFragment implements StateChangeListener, CursorChangeListener {

	/**
	 * Last state reported by the activity, kept so cursorChanged can apply it again.
	 */
	private State state = State.IDLE;
	private String errorMessage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected ListAdapter createAdapter() {
		// An id of -1 makes the adapter refresh on any download state change.
		return new AttachmentCursorAdapter((HDDataActivity) getActivity(), -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		ListView list = (ListView) view.findViewById(android.R.id.list);
		// Lets focusable children, such as each row's save button, take focus and clicks apart
		// from the row itself.
		list.setItemsCanFocus(true);

		// Padding truncates while the divider height rounds: at density 1.25 the padding is 12 px
		// and the gap is round(6.25) = 6 px.
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		list.setPadding(padding, padding, padding, padding);
		list.setDivider(new ColorDrawable(Color.TRANSPARENT));
		list.setDividerHeight(Math.round(5 * getResources().getDisplayMetrics().density));

		View hintView = view.findViewById(R.id.hint);
		if (hintView instanceof TextView) {
			((TextView) hintView).setText(getString(R.string.ticketdetails_noattachments));
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The hosting activity must be TicketDetails, or this cast throws.
		TicketDetails activity = (TicketDetails) getActivity();
		activity.addCursorChangeListener(3, this);
		activity.addStateChangeListener(this);
	}

	/**
	 * Sets the state of the fragment. The visibility of data views or error
	 * views depends on the state.
	 */
	@Override
	public void stateChanges(State newState, String inErrorMessage) {
		this.errorMessage = inErrorMessage;
		this.state = newState;
		// Before the view exists the state is only stored; it is applied on the next
		// cursorChanged.
		if (getView() == null) {
			return;
		}
		AttachmentCursorAdapter adapter = (AttachmentCursorAdapter) getListAdapter();
		Cursor cursor = adapter.getCursor();
		boolean isEmpty = cursor == null || cursor.getCount() == 0;
		// While idle or loading, an empty cursor calls showError(null) and a filled one
		// showNotAvailableHint; after loading, an empty cursor shows the hint set to the
		// no-attachments text.
		switch (state) {
		case IDLE:
		case LOADING:
			if (isEmpty) {
				showError(null);
			} else {
				showNotAvailableHint();
			}
			break;
		case ERROR:
			showError(errorMessage);
			break;
		case LOADED:
			if (isEmpty) {
				showHint();
			} else {
				showError(null);
			}
			break;
		}
	}

	/**
	 * The attachment cursor has changed. The cursor adapter gets the new cursor
	 * and the displayed state is updated.
	 */
	@Override
	public void cursorChanged(Cursor cursor) {
		AttachmentCursorAdapter adapter = (AttachmentCursorAdapter) getListAdapter();
		adapter.swapCursor(cursor);
		stateChanges(this.state, this.errorMessage);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		AttachmentCursorAdapter adapter = (AttachmentCursorAdapter) l.getAdapter();
		adapter.openAttachment(position);
	}

	@Override
	public void handleAnswerMessage(Message inResult, MessageType messageType) {
		// not used
	}

	@Override
	public void handleError(String errorMessage, MessageType messageType) {
		// not used
	}

}
