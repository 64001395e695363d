/*
 * Shows one ticket's details, driven by cursors that the hosting TicketDetails activity pushes to
 * listeners registered in onActivityCreated. The listener for key 2 stores the ticket cursor in
 * currentCursor and repaints the subject, owner, custom fields, last editor, modification time,
 * priority and state. The listener for key 6 scans rows for the last editor and keeps the result
 * in fields, so a later repaint from the ticket cursor shows it again. The listener for key 7
 * renames field labels from rows of field and display-name pairs. Every painter returns early
 * while getView() is null.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.TblTicket;
import com.inet.helpdesk.android.content.TimeDisplay;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.manager.CursorChangeListener;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.manager.PriorityManager;
import com.inet.helpdesk.android.userdetails.UserDetailsDialogFragment;
import com.inet.helpdesk.core.model.ticket.Priority;
import com.inet.helpdesk.shared.model.Actions;

import java.util.HashSet;

/**
 * A fragment showing the details of a single ticket.
 */
public class TicketDetailsFragment extends Fragment {

  /**
   * Loads cached images into the priority and state icons; released in onDestroy.
   */
  private ImageManager                       imageManager;
  private PriorityManager                    prioManager;
  /**
   * Latest ticket cursor from the key 2 listener; only fillContentFromCursor reads it, always from
   * its first row.
   */
  private Cursor                             currentCursor        = null;
  /**
   * Display name chosen by updateLastEditor, kept so that fillContentFromCursor can print it again
   * after the ticket cursor changes.
   */
  private String                             lastEditor           = null;
  /**
   * Login name of the last editor, stored as the view tag so a tap can open the user details
   * dialog.
   */
  private String                             lastEditorUserName   = null;
  /** Action ids that are not taken into account when determining the last editor */
  private static final HashSet<Integer>      NON_SUPPORTER_ACTIONS = new HashSet<Integer>()
                                                                   {
                                                                     // The set is an anonymous HashSet subclass filled by
                                                                     // an instance initializer; HashSet is Serializable,
                                                                     // so the subclass declares its own serialVersionUID.
                                                                     private static final long serialVersionUID = 1L;

                                                                     {
                                                                       add(Actions.AKTION_EMAIL_EMPFANGEN);
                                                                       add(Actions.AKTION_KOMMENTAR);
                                                                     }
                                                                   };
  /**
   * Supplies the date and time formats used for the last-modified text.
   */
  private TimeDisplay                        timeDisplay;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public TicketDetailsFragment()
  {
  }

  /**
   * The managers take the application context. The cast means the host must be an HDDataActivity,
   * or a ClassCastException is thrown.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    prioManager = new PriorityManager(getActivity().getApplicationContext(), false);
    imageManager = new ImageManager(getActivity().getApplicationContext(), ((HDDataActivity) getActivity()).getPreferencesManager());
    timeDisplay = new TimeDisplay(getActivity());
  }

  /**
   * The null check covers a destroy that happens before onCreate assigned the manager.
   */
  public void onDestroy()
  {
    if (imageManager != null)
    {
      imageManager.cleanUp();
    }
    super.onDestroy();
  }

  /**
   * Inflates with attachToRoot false because the fragment manager adds the returned view to the
   * container itself.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    View fragView = inflater.inflate(R.layout.view_ticket_details_fragment, container, false);
    fillContentFromCursor();
    return fragView;
  }

  /**
   * Each key selects which cursor the TicketDetails host delivers: 2 for the ticket row, 6 for the
   * rows scanned for the last editor, 7 for label names. The host must be a TicketDetails, or the
   * casts throw.
   */
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    ((TicketDetails) getActivity()).addCursorChangeListener(2, new CursorChangeListener()
    {

      public void cursorChanged(Cursor cursor)
      {
        currentCursor = cursor;
        fillContentFromCursor();
      }
    });
    ((TicketDetails) getActivity()).addCursorChangeListener(6, new CursorChangeListener()
    {

      public void cursorChanged(Cursor cursor)
      {
        updateLastEditor(cursor);
      }
    });
    ((TicketDetails) getActivity()).addCursorChangeListener(7, new CursorChangeListener()
    {

      public void cursorChanged(Cursor cursor)
      {
        updateLabels(cursor);
      }
    });
  }

  /**
   * Walks all rows and, for the priority field and ticket fields 1 to 7, replaces the matching
   * label with the row's displayname in upper case. For example, field "TICKETDATA_TICKETFIELD3"
   * with displayname "Room" sets that label to "ROOM". Rows with other field values are skipped,
   * and a null or blank name leaves the layout's default label text.
   */
  private void updateLabels(Cursor cursor)
  {
    View fragView = getView();
    if (fragView == null)
    {
      return;
    }
    // moveToFirst rewinds the cursor, which may already have been read. A null, closed or empty
    // cursor changes nothing.
    if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst())
    {
      do
      {
        String field = cursor.getString(cursor.getColumnIndex("field"));
        if ("TICKETDATA_PRIORITYID".equals(field))
        {
          String name = cursor.getString(cursor.getColumnIndex("displayname"));
          TextView label = (TextView) fragView.findViewById(R.id.ticket_prio_label);
          if (name != null && name.trim().length() > 0)
          {
            label.setText(name.toUpperCase());
          }
        }
        if ("TICKETDATA_TICKETFIELD1".equals(field))
        {
          String name = cursor.getString(cursor.getColumnIndex("displayname"));
          TextView label = (TextView) fragView.findViewById(R.id.ticket_ticketfield1_label);
          if (name != null && name.trim().length() > 0)
          {
            label.setText(name.toUpperCase());
          }
        }
        if ("TICKETDATA_TICKETFIELD2".equals(field))
        {
          String name = cursor.getString(cursor.getColumnIndex("displayname"));
          TextView label = (TextView) fragView.findViewById(R.id.ticket_ticketfield2_label);
          if (name != null && name.trim().length() > 0)
          {
            label.setText(name.toUpperCase());
          }
        }
        if ("TICKETDATA_TICKETFIELD3".equals(field))
        {
          String name = cursor.getString(cursor.getColumnIndex("displayname"));
          TextView label = (TextView) fragView.findViewById(R.id.ticket_ticketfield3_label);
          if (name != null && name.trim().length() > 0)
          {
            label.setText(name.toUpperCase());
          }
        }
        if ("TICKETDATA_TICKETFIELD4".equals(field))
        {
          String name = cursor.getString(cursor.getColumnIndex("displayname"));
          TextView label = (TextView) fragView.findViewById(R.id.ticket_ticketfield4_label);
          if (name != null && name.trim().length() > 0)
          {
            label.setText(name.toUpperCase());
          }
        }
        if ("TICKETDATA_TICKETFIELD5".equals(field))
        {
          String name = cursor.getString(cursor.getColumnIndex("displayname"));
          TextView label = (TextView) fragView.findViewById(R.id.ticket_ticketfield5_label);
          if (name != null && name.trim().length() > 0)
          {
            label.setText(name.toUpperCase());
          }
        }
        if ("TICKETDATA_TICKETFIELD6".equals(field))
        {
          String name = cursor.getString(cursor.getColumnIndex("displayname"));
          TextView label = (TextView) fragView.findViewById(R.id.ticket_ticketfield6_label);
          if (name != null && name.trim().length() > 0)
          {
            label.setText(name.toUpperCase());
          }
        }
        if ("TICKETDATA_TICKETFIELD7".equals(field))
        {
          String name = cursor.getString(cursor.getColumnIndex("displayname"));
          TextView label = (TextView) fragView.findViewById(R.id.ticket_ticketfield7_label);
          if (name != null && name.trim().length() > 0)
          {
            label.setText(name.toUpperCase());
          }
        }
      }
      while (cursor.moveToNext());
    }
  }

  /**
   * Picks the sender of the first row, in cursor order, whose status is not 0 and whose action id
   * is not in NON_SUPPORTER_ACTIONS. The row also needs a non-null display name and a short name
   * that is neither "HDS" nor "HelpDesk" in any case. For example, if the rows are a received
   * email, then a status 0 row, then a qualifying comment-free row, the third row's sender is
   * chosen.
   */
  private void updateLastEditor(Cursor cursor)
  {
    if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst())
    {
      // The reset happens only for a non-empty cursor; a null, closed or empty cursor keeps the
      // previous editor.
      lastEditor = null;
      lastEditorUserName = null;
      do
      {
        String senderName = cursor.getString(cursor.getColumnIndex("senderdisplayname"));
        String senderShortName = cursor.getString(cursor.getColumnIndex("sendername"));
        int type = cursor.getInt(cursor.getColumnIndex("status"));
        int actionID = cursor.getInt(cursor.getColumnIndex("actionid"));
        if (lastEditor == null && type != 0 && !NON_SUPPORTER_ACTIONS.contains(actionID) && senderName != null
            && !"HDS".equals(senderShortName) && !"HelpDesk".equalsIgnoreCase(senderShortName))
        {
          lastEditor = senderName;
          lastEditorUserName = senderShortName;
          break;
        }
      }
      while (cursor.moveToNext());
    }
    // The view is written even when no scan ran, so the previously kept editor is shown again.
    View fragView = getView();
    if (fragView == null)
    {
      return;
    }
    TextView tvTicketSubject = (TextView) fragView.findViewById(R.id.ticket_lasteditor);
    // No qualifying row leaves lastEditor null, which is shown as empty text.
    tvTicketSubject.setText(lastEditor == null ? "" : lastEditor);
    // A null tag makes the click handler do nothing, so an empty editor field opens no dialog.
    tvTicketSubject.setTag(lastEditorUserName);
    tvTicketSubject.setOnClickListener(new View.OnClickListener()
    {

      // Passes the login name from the tag and the shown display name to the user details dialog.
      public void onClick(View v)
      {
        TextView tv = (TextView) v;
        if (tv.getTag() == null)
        {
          return;
        }
        UserDetailsDialogFragment details = UserDetailsDialogFragment.getInstance();
        Bundle bundle = new Bundle();
        bundle.putString("DATA_USERNAME", tv.getTag().toString());
        bundle.putString("DATA_DISPLAYNAME", tv.getText().toString());
        details.setArguments(bundle);
        details.show(getFragmentManager(), "userdetails");
      }
    });
  }

  /**
   * Reads the first row of the ticket cursor and writes every detail view from it. It returns
   * without changes when the cursor is null, closed or empty, or when there is no view yet.
   */
  private void fillContentFromCursor()
  {
    if (currentCursor != null && !currentCursor.isClosed() && currentCursor.getCount() > 0)
    {
      // Rewinds the cursor, because other readers may have moved its position.
      currentCursor.moveToFirst();
      View fragView = getView();
      if (fragView == null)
      {
        return;
      }

      String owner = currentCursor.getString(currentCursor.getColumnIndex("owner"));
      String ownerName = currentCursor.getString(currentCursor.getColumnIndex("ownerusername"));
      int prio = currentCursor.getInt(currentCursor.getColumnIndex("prio"));
      int ticketID = currentCursor.getInt(currentCursor.getColumnIndex("ticketid"));
      int workflowID = currentCursor.getInt(currentCursor.getColumnIndex("workflowid"));
      long lastModified = currentCursor.getLong(currentCursor.getColumnIndex("lastmodified"));
      String subject = currentCursor.getString(currentCursor.getColumnIndex("subject"));
      String ticketfield1 = currentCursor.getString(currentCursor.getColumnIndex("ticketfield1"));
      String ticketfield2 = currentCursor.getString(currentCursor.getColumnIndex("ticketfield2"));
      String ticketfield3 = currentCursor.getString(currentCursor.getColumnIndex("ticketfield3"));
      String ticketfield4 = currentCursor.getString(currentCursor.getColumnIndex("ticketfield4"));
      String ticketfield5 = currentCursor.getString(currentCursor.getColumnIndex("ticketfield5"));
      String ticketfield6 = currentCursor.getString(currentCursor.getColumnIndex("ticketfield6"));
      String ticketfield7 = currentCursor.getString(currentCursor.getColumnIndex("ticketfield7"));

      // The shown subject is built by TblTicket from the ticket id, the raw subject and the
      // workflow id, not taken from the subject column directly.
      String ticketSubject = TblTicket.getTicketSubject(getActivity(), ticketID, subject, workflowID);

      TextView tvTicketSubject = (TextView) fragView.findViewById(R.id.ticket_subject);
      tvTicketSubject.setText(ticketSubject);

      TextView tvTicketOwner = (TextView) fragView.findViewById(R.id.ticket_owner);
      tvTicketOwner.setText(owner);
      // The owner's login name goes into the tag for the click handler; a null name makes taps do
      // nothing.
      tvTicketOwner.setTag(ownerName);
      tvTicketOwner.setOnClickListener(new View.OnClickListener()
      {

        public void onClick(View v)
        {
          TextView tv = (TextView) v;
          if (tv.getTag() == null)
          {
            return;
          }
          UserDetailsDialogFragment details = UserDetailsDialogFragment.getInstance();
          Bundle bundle = new Bundle();
          bundle.putString("DATA_USERNAME", tv.getTag().toString());
          bundle.putString("DATA_DISPLAYNAME", tv.getText().toString());
          details.setArguments(bundle);
          details.show(getFragmentManager(), "userdetails");
        }
      });

      // Each custom field and its label are made visible only when the value is non-empty. This
      // code never hides them, so an empty value leaves the views in whatever state they already
      // had.
      if (ticketfield1 != null && ticketfield1.length() > 0)
      {
        View fieldLabel = fragView.findViewById(R.id.ticket_ticketfield1_label);
        fieldLabel.setVisibility(View.VISIBLE);
        View field = fragView.findViewById(R.id.ticket_ticketfield1);
        field.setVisibility(View.VISIBLE);
        ((TextView) field).setText(ticketfield1);
      }
      if (ticketfield2 != null && ticketfield2.length() > 0)
      {
        View fieldLabel = fragView.findViewById(R.id.ticket_ticketfield2_label);
        fieldLabel.setVisibility(View.VISIBLE);
        View field = fragView.findViewById(R.id.ticket_ticketfield2);
        field.setVisibility(View.VISIBLE);
        ((TextView) field).setText(ticketfield2);
      }
      if (ticketfield3 != null && ticketfield3.length() > 0)
      {
        View fieldLabel = fragView.findViewById(R.id.ticket_ticketfield3_label);
        fieldLabel.setVisibility(View.VISIBLE);
        View field = fragView.findViewById(R.id.ticket_ticketfield3);
        field.setVisibility(View.VISIBLE);
        ((TextView) field).setText(ticketfield3);
      }
      if (ticketfield4 != null && ticketfield4.length() > 0)
      {
        View fieldLabel = fragView.findViewById(R.id.ticket_ticketfield4_label);
        fieldLabel.setVisibility(View.VISIBLE);
        View field = fragView.findViewById(R.id.ticket_ticketfield4);
        field.setVisibility(View.VISIBLE);
        ((TextView) field).setText(ticketfield4);
      }
      if (ticketfield5 != null && ticketfield5.length() > 0)
      {
        View fieldLabel = fragView.findViewById(R.id.ticket_ticketfield5_label);
        fieldLabel.setVisibility(View.VISIBLE);
        View field = fragView.findViewById(R.id.ticket_ticketfield5);
        field.setVisibility(View.VISIBLE);
        ((TextView) field).setText(ticketfield5);
      }
      if (ticketfield6 != null && ticketfield6.length() > 0)
      {
        View fieldLabel = fragView.findViewById(R.id.ticket_ticketfield6_label);
        fieldLabel.setVisibility(View.VISIBLE);
        View field = fragView.findViewById(R.id.ticket_ticketfield6);
        field.setVisibility(View.VISIBLE);
        ((TextView) field).setText(ticketfield6);
      }
      if (ticketfield7 != null && ticketfield7.length() > 0)
      {
        View fieldLabel = fragView.findViewById(R.id.ticket_ticketfield7_label);
        fieldLabel.setVisibility(View.VISIBLE);
        View field = fragView.findViewById(R.id.ticket_ticketfield7);
        field.setVisibility(View.VISIBLE);
        ((TextView) field).setText(ticketfield7);
      }

      TextView tvTicketLastEditor = (TextView) fragView.findViewById(R.id.ticket_lasteditor);
      // Prints the kept last editor again so that a ticket repaint does not blank the value set by
      // updateLastEditor.
      tvTicketLastEditor.setText(lastEditor == null ? "" : lastEditor);

      // Date and time are both formatted from the same lastModified value and joined by one space.
      String date = timeDisplay.getDateFormat().format(lastModified).concat(" ").concat(timeDisplay.getTimeFormat().format(lastModified));

      TextView tvTicketLastModified = (TextView) fragView.findViewById(R.id.ticket_lastmodified);
      tvTicketLastModified.setText(date);

      // When no priority matches the value, the priority text and icon are left untouched.
      Priority prioObj = prioManager.getPriorityForPrioValue(prio);
      if (prioObj != null)
      {
        TextView tvTicketPrio = (TextView) fragView.findViewById(R.id.ticket_prio);
        tvTicketPrio.setText(prioObj.getPrioName());

        String fileName = prioObj.getFileName();

        // A null or blank file name hides the icon; otherwise the image manager fills it. The else
        // branch does not set the icon visible again.
        if (fileName == null || fileName.trim().length() == 0)
        {
          ImageView prioImage = (ImageView) fragView.findViewById(R.id.ticket_prioimage);
          prioImage.setVisibility(View.GONE);
        }
        else
        {
          imageManager.setCachedImage((ImageView) fragView.findViewById(R.id.ticket_prioimage), fileName);
        }

      }

      // The state name and icon come from the displayname and filename columns of the same ticket
      // row.
      TextView tvTicketState = (TextView) fragView.findViewById(R.id.ticket_state);
      tvTicketState.setText(currentCursor.getString(currentCursor.getColumnIndex("displayname")));

      String fileName = currentCursor.getString(currentCursor.getColumnIndex("filename"));
      if (fileName == null || fileName.trim().length() == 0)
      {
        ImageView stateImage = (ImageView) fragView.findViewById(R.id.ticket_stateimage);
        stateImage.setVisibility(View.GONE);
      }
      else
      {
        imageManager.setCachedImage((ImageView) fragView.findViewById(R.id.ticket_stateimage), fileName);
      }
    }
  }
}
