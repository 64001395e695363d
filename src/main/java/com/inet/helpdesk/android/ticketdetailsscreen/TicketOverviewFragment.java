/*
 * Hosts the ticket screen's tabs and puts the ticket number, subject and priority colours into the
 * activity's custom title. onCreateView adds a tab for each content container the inflated layout
 * has and records in attIndex the position of the attachments tab. The key 3 cursor listener
 * relabels that tab with the attachment count, and a features check hides it. The ticket cursor
 * (key 2) and the LOADED state both lead to fillContentFromCursor. The selected tab tag is saved
 * and restored through the instance state.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.TblTicket;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDCompatibilityActivity;
import com.inet.helpdesk.android.manager.CursorChangeListener;
import com.inet.helpdesk.android.manager.PriorityManager;

public class TicketOverviewFragment extends Fragment implements StateChangeListener, CursorChangeListener
{

  /**
   * Latest ticket cursor from the key 2 listener, read only from its first row.
   */
  private Cursor             currentCursor;
  private PriorityManager    prioManager;
  private TabHost            mTabHost;

  /**
   * Position of the attachments tab, counted from the steps-pager and details tabs added before
   * it. For example, a layout with both gives 2, and a layout with only details gives 1.
   */
  private int                attIndex           = 0;

  public TicketOverviewFragment()
  {
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    prioManager = new PriorityManager(getActivity().getApplicationContext(), false);
  }

  /**
   * This fragment listens for state changes and for the key 2 ticket cursor; an anonymous listener
   * handles the key 3 attachment cursor. The host must be a TicketDetails.
   */
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    ((TicketDetails) getActivity()).addStateChangeListener(this);
    ((TicketDetails) getActivity()).addCursorChangeListener(2, this);

    ((TicketDetails) getActivity()).addCursorChangeListener(3, new CursorChangeListener()
    {

      // A null, closed or empty cursor disables the tab label and shows the no-attachment text.
      // One row gives the singular text, and any other count uses the plural format. For example,
      // 3 rows fill tabAttachments with "3".
      public void cursorChanged(Cursor cursor)
      {
        boolean hasChild = cursor != null && !cursor.isClosed() && cursor.getCount() > 0;
        // mTabHost is set in onCreateView, which runs before onActivityCreated registers this
        // listener.
        TabWidget widget = mTabHost.getTabWidget();
        View tabView = widget.getChildTabViewAt(attIndex);
        TextView tabLabel = (TextView) tabView.findViewById(android.R.id.title);
        tabLabel.setEnabled(hasChild);
        if (hasChild && cursor != null)
        {
          if (cursor.getCount() != 1)
          {
            tabLabel.setText(getString(R.string.tabAttachments, String.valueOf(cursor.getCount())));
          }
          else
          {
            tabLabel.setText(getString(R.string.tabAttachment));
          }
        }
        else
        {
          tabLabel.setText(getString(R.string.tabNoAttachment));
        }
      }
    });
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    View rootView = inflater.inflate(R.layout.view_ticket_overview, container, false);
    mTabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
    // setup() must be called before tabs are added to a TabHost found by id.
    mTabHost.setup();

    TabSpec tabSpec;
    View tabindicator;
    TextView title;
    // Reset because the view can be created again for the same fragment instance.
    attIndex = 0;

    if (rootView.findViewById(R.id.reasteppager_fragment_tab) != null)
    {
      tabindicator = inflater.inflate(R.layout.view_tabindicator, container, false);
      title = (TextView) tabindicator.findViewById(android.R.id.title);
      title.setText(R.string.tabSteps);
      // Both steps tabs use the tag "steps", so showReastepTab and the restored tab tag work with
      // either layout.
      tabSpec = mTabHost.newTabSpec("steps").setIndicator(tabindicator).setContent(R.id.reasteppager_fragment_tab);
      mTabHost.addTab(tabSpec);
      attIndex++;
    }

    if (rootView.findViewById(R.id.ticketdetails_fragment_tab) != null)
    {
      tabindicator = inflater.inflate(R.layout.view_tabindicator, container, false);
      title = (TextView) tabindicator.findViewById(android.R.id.title);
      title.setText(R.string.tabDetails);
      tabSpec = mTabHost.newTabSpec("details").setIndicator(tabindicator).setContent(R.id.ticketdetails_fragment_tab);
      mTabHost.addTab(tabSpec);
      attIndex++;
    }

    if (rootView.findViewById(R.id.attachments_fragment_tab) != null)
    {
      tabindicator = inflater.inflate(R.layout.view_tabindicator, container, false);
      title = (TextView) tabindicator.findViewById(android.R.id.title);
      // Starts with the no-attachment text until the key 3 cursor arrives.
      title.setText(R.string.tabNoAttachment);
      tabSpec = mTabHost.newTabSpec("attachments").setIndicator(tabindicator).setContent(R.id.attachments_fragment_tab);
      mTabHost.addTab(tabSpec);
    }

    if (rootView.findViewById(R.id.reasteplist_fragment_tab) != null)
    {
      tabindicator = inflater.inflate(R.layout.view_tabindicator, container, false);
      title = (TextView) tabindicator.findViewById(android.R.id.title);
      title.setText(R.string.tabSteps);
      tabSpec = mTabHost.newTabSpec("steps").setIndicator(tabindicator).setContent(R.id.reasteplist_fragment_tab);
      mTabHost.addTab(tabSpec);
    }

    HDFeatures features = new HDFeatures(((TicketDetails) getActivity()).getPreferencesManager());
    // Hides the tab at attIndex when the server features report no attachment support.
    if (!features.hasAttachments())
    {
      TabWidget widget = mTabHost.getTabWidget();
      View tabView = widget.getChildTabViewAt(attIndex);
      tabView.setVisibility(View.GONE);
    }
    // Restores the tab selected before recreation; a missing tag keeps the first tab.
    if (savedInstanceState != null)
    {
      String currentTag = savedInstanceState.getString("currentTab");
      if (currentTag != null)
      {
        mTabHost.setCurrentTabByTag(currentTag);
      }
    }
    fillContentFromCursor();
    return rootView;
  }

  public void showReastepTab()
  {
    mTabHost.setCurrentTabByTag("steps");
  }

  public void onSaveInstanceState(Bundle outState)
  {
    outState.putString("currentTab", mTabHost.getCurrentTabTag());
    super.onSaveInstanceState(outState);
  }

  /**
   * Builds the title from the first row of the ticket cursor. For ticket 42, it is "#42 " followed
   * by the subject from TblTicket, with the colour map for the row's priority value.
   */
  private void fillContentFromCursor()
  {
    if (currentCursor != null && !currentCursor.isClosed() && currentCursor.getCount() > 0)
    {
      // Rewinds the cursor, since other readers may have moved its position.
      currentCursor.moveToFirst();

      View fragView = getView();
      if (fragView == null)
      {
        return;
      }
      int ticketID = currentCursor.getInt(currentCursor.getColumnIndex("ticketid"));
      String idString = "#" + ticketID;
      String subject = currentCursor.getString(currentCursor.getColumnIndex("subject"));
      int prio = currentCursor.getInt(currentCursor.getColumnIndex("prio"));
      int workflowID = currentCursor.getInt(currentCursor.getColumnIndex("workflowid"));
      String ticketSubject = TblTicket.getTicketSubject(getActivity(), ticketID, subject, workflowID);
      ((HDCompatibilityActivity) getActivity()).showCustomTitle(idString + " " + ticketSubject, prioManager.getColorMapForPrioValue(prio));
    }
  }

  /**
   * Only LOADED repaints the title; other states are ignored.
   */
  public void stateChanges(State newState, String additionalData)
  {
    switch (newState)
    {
      case LOADED:
        fillContentFromCursor();
        break;
    }
  }

  /**
   * @see com.inet.helpdesk.android.manager.CursorChangeListener#cursorChanged(android.database.Cursor)
   */
  public void cursorChanged(Cursor cursor)
  {
    // Stores the cursor before repainting so that a later LOADED state paints from the same data.
    currentCursor = cursor;
    fillContentFromCursor();
  }
}
