/*
 * Shows the ticket's reasteps as a list and keeps the highlighted row and the scroll position in
 * line with the TicketDetails activity. In onActivityCreated it registers with the activity for
 * cursor 4, load-state changes and step selection. New cursors are swapped into the adapter, and
 * state changes switch between the error display and the hint. Step changes made elsewhere update
 * the highlighted ID after a short delay, and a tap on a row passes its position to the activity's
 * setSelectedID.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.HDListFragment;
import com.inet.helpdesk.android.manager.CursorChangeListener;
import com.inet.helpdesk.android.service.MessageType;

public class ReaStepListFragment
	extends HDListFragment
	implements StateChangeListener, CursorChangeListener, StepSelectionListener
{
	/**
	 * Bound to the looper of the thread that creates the fragment; it runs the delayed selection
	 * update from notifyStepChange.
	 */
	private transient Handler handler = new Handler();
	
	@Override
	protected ListAdapter createAdapter()
	{
		// The adapter is always built for the compact (not large) details layout.
		boolean largeDetailsView = false;
		return new ReastepsCursorAdapater(getActivity(), (HDDataActivity)getActivity(), largeDetailsView);
	}

	@Override
	public void onListItemClick(final ListView cListView, View cView, int pPosition, long pId)
	{
		ReastepsCursorAdapater listAdapter = (ReastepsCursorAdapater)getListAdapter();
		TicketDetails tdActivity = (TicketDetails)getActivity();
		// The row position is mapped to a reastep ID through the activity's position manager and
		// highlighted at once; notifyDataSetChanged redraws the rows so the highlight moves.
		listAdapter.setSelectedReaID(tdActivity.getPositionManager().getIDforPosition(pPosition));
		listAdapter.notifyDataSetChanged();
		tdActivity.setSelectedID(pPosition);
	}


	@Override
	public void handleAnswerMessage(Message pMsg, MessageType pMsgType)
	{
	}

	@Override
	public void handleError(String pError, MessageType pMsgType)
	{
	}

	@Override
	public void onActivityCreated(Bundle pSavedInstanceState)
	{
		super.onActivityCreated(pSavedInstanceState);
		// The scrollbar settings need API 11 or later and are applied only when the activity is
		// not in handy mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && ! ((TicketDetails)getActivity()).isHandyMode())
		{
			ListView listView = getListView();
			listView.setScrollbarFadingEnabled(false);
			listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
		}
		TicketDetails tdActivity = (TicketDetails)getActivity();
		// Cursor key 4 is the same key ReaStepPagerFragment registers for its pages, so both views
		// follow the same data.
		tdActivity.addCursorChangeListener(4, this);
		tdActivity.addStateChangeListener(this);
		tdActivity.addStepSelectionListener(this);
	}
	
	@Override
	public void notifyStepChange(final int pReaStepID, boolean pInitial)
	{
		final ReastepsCursorAdapater listAdapter = (ReastepsCursorAdapater)getListAdapter();
		// When a tap in this list has already set this ID, the notification is ignored, which
		// avoids a second redraw and scroll.
		if (pReaStepID != listAdapter.getSeletedReaID())
		{
			//update the selection and scroll position after a short delay
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					listAdapter.setSelectedReaID(pReaStepID);
					listAdapter.notifyDataSetChanged();
					scrollToSelectedReastep(true);
				}
			}, 350);
		}


	}
	
	/**
	 * Scrolls only when the activity's current step lies on or beyond the visible edge rows; e.g.
	 * with rows 3..7 visible, position 3 or 9 scrolls and 5 does not.
	 */
	private void scrollToSelectedReastep(boolean pSmoothScroll)
	{
		View myView = getView();
		// The view may not exist yet, or may already be destroyed, when a delayed or cursor
		// callback arrives.
		if (myView == null)
		{
			return;
		}
		ListView listView = (ListView)myView.findViewById(android.R.id.list);
		if (listView == null)
		{
			return;
		}
		TicketDetails tdActivity = (TicketDetails)getActivity();
		int currentPos = tdActivity.getPositionManager().getPositionForID(tdActivity.getCurrentStepID());
		if (currentPos >= 0)
		{
			int firstPos = listView.getFirstVisiblePosition();
			int lastPos = listView.getLastVisiblePosition();
			if (currentPos <= firstPos || currentPos >= lastPos)
			{
				// smoothScrollToPosition needs API 8; otherwise, or when no animation is wanted,
				// the list jumps.
				if (pSmoothScroll && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					listView.smoothScrollToPosition(currentPos);
				}
				else
				{
					listView.setSelection(currentPos);
				}
			}
		}
	}

	
	@Override
	public void stateChanges(State pState, String pMsg)
	{
		switch (pState)
		{
			case IDLE:
			case LOADING:
				// While idle or loading, an empty list clears the error and a filled list shows
				// the not-available hint instead.
				if (getListAdapter().getCount() == 0)
				{
					showError(null);
				}
				else
				{
					showNotAvailableHint();
				}
				break;
			case LOADED:
				showError(null);
				scrollToSelectedReastep(false);
				break;
			case ERROR:
				showError(pMsg);
				break;
		}
	}
	
	@Override
	public void cursorChanged(Cursor pCursor)
	{
		((ReastepsCursorAdapater)getListAdapter()).swapCursor(pCursor);
		// After the swap, the list is moved back to the current step without animation.
		scrollToSelectedReastep(false);		
	}
}
