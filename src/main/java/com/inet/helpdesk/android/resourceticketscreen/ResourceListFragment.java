package com.inet.helpdesk.android.resourceticketscreen;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.content.TblGroupTree;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.HDListFragment;
import com.inet.helpdesk.android.general.HDPollActivity;
import com.inet.helpdesk.android.general.PollingTask;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.ticketpreviewscreen.TicketListPreview;
import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * "Resources" list fragment that displays the group tree of the primary and secondary group types.<br>
 * Selecting an entry loads the tickets of that group into the ticket list fragment, or opens the ticket
 * list preview in handy mode.<br>
 * Additionally this fragment is responsible for polling data from server, receiving and handling message from
 * service, and restoring last selected item on list.
 */
public class ResourceListFragment extends HDListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    PreferencesManager.PrefsListener, PollingTask
{
  /**
   * Task ID for polling
   */
  public static final int TASK_ID = 10;

  /**
   * Loader ID
   */
  private static final int LOADER_ID = 0;

  /**
   * Flag indicating that values for the currently selected resources have already been loaded at least once.
   */
  private boolean valuesLoaded = false;

  /**
   * Flag indicating that the resource values are currently loaded.
   */
  private boolean currentlyLoading = false;

  /**
   * Error message of the last failed load.
   */
  private String errorMessage = null;

  private GroupKey groupKey = null;

  private transient HDFeatures features;

  private transient PreferencesManager preferencesManager;

  @Override
  public void onCreate( Bundle savedInstance )
  {
    super.onCreate( savedInstance );

    // a currently running "hourglass" has to be hidden when switching to resources list fragment
    // if resources are currently loading that hourglass will be reactivated soon
    getActivity().setProgressBarIndeterminateVisibility( false );

    // before any callback can be received, the fragment has to be registered
    ( (HDPollActivity)getActivity() ).registerTask( TASK_ID, this );

    // newIntent must run first, because it assigns preferencesManager, which the listener
    // registration uses.
    newIntent();
    preferencesManager.addListener( this );
  }

  public void newIntent()
  {
    // get data
    preferencesManager = ( (HDDataActivity)getActivity() ).getPreferencesManager();
    groupKey = GroupKey.fromPreferences( preferencesManager );
    features = new HDFeatures( preferencesManager );

    // wake up the polling task
    ( (HDPollActivity)getActivity() ).ensureTaskIsRunning( TASK_ID );
  }

  /**
   * Configure list view scrollbar.
   * Can be done only from Honeycomb
   */
  @Override
  public void onActivityCreated( Bundle state )
  {
    super.onActivityCreated( state );

    // Unfortunately such options can only be set from Honeycomb.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isHandyMode() )
    {
      ListView resourcesListView = getListView();
      // do not fade out scrollbar
      resourcesListView.setScrollbarFadingEnabled( false );
      // move to far left
      resourcesListView.setVerticalScrollbarPosition( ListView.SCROLLBAR_POSITION_LEFT );
    }

    getLoaderManager().initLoader( LOADER_ID, null, this );
  }

  @Override
  protected void restartLoader()
  {
    getLoaderManager().restartLoader( LOADER_ID, null, this );
  }

  @Override
  public void onStart()
  {
    super.onStart();
    if( errorMessage != null )
    {
      showError( errorMessage );
    }

    // A load still in progress clears any restored error. A new load is started only if nothing
    // has been loaded and nothing is loading.
    if( currentlyLoading )
    {
      showError( null );
    }
    else if( !valuesLoaded )
    {
      loadResources( false, false );
    }
  }

  @Override
  public void onDestroy()
  {
    // This removes the listener added in onCreate.
    preferencesManager.removeListener( this );
    super.onDestroy();
  }

  @Override
  protected ListAdapter createAdapter()
  {
    // set adapter for front page
    return new GroupTreeCursorAdapter( (HDDataActivity)getActivity() );
  }

  // load resources
  public void loadResources( boolean restart, boolean forceReload )
  {
    // show hourglass in the action bar
    getActivity().setProgressBarIndeterminateVisibility( true );

    // display no errors
    errorMessage = null;

    // indicate that loading of resources is currently running
    valuesLoaded = false;
    currentlyLoading = true;
    showError( null );

    boolean handyMode = isHandyMode();

    if( !handyMode )
    {
      // The fragment is not null here, because handy mode was ruled out.
      TicketListFragment fragment = getTicketListFragment();

      if( restart )
      {
        // indicate
        if( !features.hasFlexibleGroupTree() )
          fragment.showNotAvailableHint();
      }
    }

    // update current group key after switching.
    if( restart )
    {
      groupKey = GroupKey.fromPreferences( preferencesManager );
    }

    // cancel the update task
    ( (HDPollActivity)getActivity() ).stopTask( TASK_ID );

    // clear displayed errors
    if( restart )
      ( (HDPollActivity)getActivity() ).showErrorOverlay( null );

    // A forced reload clears the ticket group, ticket and group tree caches and the group tree
    // versions before the tree request is sent.
    if( forceReload )
    {
      {
        MessageBuilder messageBuilder = new MessageBuilder( MessageType.RPC_CLEARCACHE );
        messageBuilder.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.TICKETGROUP );
        sendMessage( messageBuilder.create() );
      }

      {
        MessageBuilder messageBuilder = new MessageBuilder( MessageType.RPC_CLEARCACHE );
        messageBuilder.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.TICKETS );
        sendMessage( messageBuilder.create() );
      }

      {
        MessageBuilder messageBuilder = new MessageBuilder( MessageType.RPC_CLEARCACHE );
        messageBuilder.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.GROUPTREE );
        sendMessage( messageBuilder.create() );
      }

      {
        MessageBuilder messageBuilder = new MessageBuilder( MessageType.CLEAR_GROUPTREE_VERSIONS );
        messageBuilder.addParameter( MessageParameter.GROUPTREEMODE, preferencesManager.get( PreferencesManager.KEY.GROUP_TREE_MODE, null ) );
        sendMessage( messageBuilder.create() );
      }
    }

    // request the group tree from the server
    // secondary tickets view will be reloaded on received answer
    MessageBuilder messageBuilder = new MessageBuilder( MessageType.RPC_GROUPTREEREQUEST );
    messageBuilder.addParameter( MessageParameter.HANDY_MODE, handyMode );
    messageBuilder.addParameter( MessageParameter.GROUPKEY, groupKey );
    // The group type preferences are parsed with Integer.valueOf, which throws
    // NumberFormatException for a non-numeric stored value. The defaults are "1" and "5".
    messageBuilder.addParameter( MessageParameter.GROUPTYPE_PRIMARY, Integer.valueOf( preferencesManager.get( PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE, "1" ) ) );
    messageBuilder.addParameter( MessageParameter.GROUPTYPE_SECONDARY, Integer.valueOf( preferencesManager.get( PreferencesManager.KEY.RESOURCES_SECOND_GROUPTYPE, "5" ) ) );
    sendMessage( messageBuilder.create() );

    // restart the loader in order to update resource list
    if( restart )
      getLoaderManager().restartLoader( LOADER_ID, null, this );

    // and restart the poll task
    ( (HDPollActivity)getActivity() ).ensureTaskIsRunning( TASK_ID );
  }

  private boolean isHandyMode()
  {
    // Handy mode means no ticket list fragment exists in the layout. It also counts as handy mode
    // when no fragment manager is attached.
    return getTicketListFragment() == null;
  }

  private TicketListFragment getTicketListFragment()
  {
    FragmentManager manager = getFragmentManager();
    if( manager == null )
    {
      return null;
    }
    return (TicketListFragment)manager.findFragmentById( R.id.ticketlist_fragment );
  }

  @Override
  public Loader<Cursor> onCreateLoader( int i, Bundle bundle )
  {
    Uri uri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.GROUPTREE.name() );

    // list of columns that will be returned by cursor
    String[] projection = { "_id",
        "groupid",
        "displayname",
        "level",
        "haschildren",
        "numberoftickets",
        "unreadcount",
        "deleted",
        "image",
        "parentgroupkey",
        "readable",
        "typeid",
        "writable",
        "groupkey"
    };

    boolean isDispatcherView = GroupKey.isDispatcherView( preferencesManager );

    // The dispatcher view keeps its open nodes under a separate preference key.
    PreferencesManager.KEY openNodesKey = isDispatcherView ? PreferencesManager.KEY.OPEN_NODES_DISPATCHER : PreferencesManager.KEY.OPEN_NODES;

    String[] openNodes;

    String openNodesSerialized = preferencesManager.get( openNodesKey, null );
    if( openNodesSerialized != null )
    {
      openNodes = new Json().fromJson( openNodesSerialized, String[].class );
    }
    else
    {
      openNodes = null;
    }

    // get current mode
    String mode = preferencesManager.get( PreferencesManager.KEY.GROUP_TREE_MODE, null );

    // WHERE clause and ARGS for cursor query
    StringBuilder selection = new StringBuilder();
    String[] selectionArgs;

    // filter entries by group tree mode
    selection.append( "grouptreemode like ?" );

    // With no stored open nodes, or an empty array, only root entries (no parent key) of the
    // current mode are listed.
    if( openNodes == null || openNodes.length <= 0 )
    {
      selection.append( " AND " ).append( "parentgroupkey" ).append( " is null" );

      selectionArgs = new String[] { mode };
    }
    else
    {
      // only show children of expanded nodes and the root entries

      selection.append( " AND ( " );

      for( int i1 = 0; i1 < openNodes.length; i1++ )
      {
        if( i1 > 0 )
        {
          selection.append( " or " );
        }
        selection.append( "parentgroupkey" ).append( " like ?" );
      }

      selection.append( " or " ).append( "parentgroupkey" ).append( " is null" );

      selection.append( " ) " );

      selectionArgs = new String[openNodes.length + 1];

      // The first placeholder belongs to "grouptreemode like ?", so the mode goes to index 0 and
      // the open node keys are shifted one slot right. With open nodes ["A","B"], the args are
      // [mode, "A", "B"] for "grouptreemode like ? AND ( parentgroupkey like ? or parentgroupkey
      // like ? or parentgroupkey is null ) ".
      System.arraycopy( openNodes, 0, selectionArgs, 1, openNodes.length );
      selectionArgs[0] = mode;
    }

    // re-create Cursor
    return new CursorLoader( getActivity(), uri, projection, selection.toString(), selectionArgs, "_id" );
  }

  @Override
  public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
  {
    GroupTreeCursorAdapter adapter = (GroupTreeCursorAdapter)getListAdapter();
    // A closed cursor is handed to the adapter as null.
    adapter.swapCursor( ( cursor == null || cursor.isClosed() ) ? null : cursor );

    int selectedPosition = -1;

    // check if one of the elements is selected
    long currentlySelectedId = adapter.getSelectedItemID();
    // A negative selected id means the adapter holds no selection, so the stored preferences are
    // tried next.
    if( currentlySelectedId >= 0 )
    {
      for( int i = 0; i < adapter.getCount(); i++ )
      {
        if( currentlySelectedId == adapter.getItemId( i ) )
        {
          selectedPosition = i;
          break;
        }
      }
    }

    // no tree item set
    if( selectedPosition == -1 )
    {
      selectedPosition = new EntryMatcher( preferencesManager ).findMatchingPosition( adapter );

      if( selectedPosition >= 0 )
      {
        adapter.setSelectedItemID( adapter.getItemId( selectedPosition ) );
      }
    }

    boolean selectItem = false;

    // show selected resource
    if( selectedPosition >= 0 )
    {
      selectItem = true;
      ListView listView = getListView();

      updateGroupKeyToPosition( adapter, selectedPosition );

      // The list is scrolled only when the selected row lies outside the visible range.
      if( selectedPosition < listView.getFirstVisiblePosition()
          || selectedPosition > listView.getLastVisiblePosition() )
      {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
        {
          listView.smoothScrollToPosition( selectedPosition );
        }
        else
        {
          listView.setSelection( selectedPosition );
        }
      }
    }

    if( cursor != null )
    {
      if( adapter.getCount() == 0 )
      {
        // only show if values have been loaded
        if( valuesLoaded )
          showHint();

        if( !isHandyMode() )
          getTicketListFragment().showNotAvailableHint();
      }
      else
      {
        if( !selectItem )
        {
          // no matching entry found: only show the information hint
          if( !isHandyMode() )
            getTicketListFragment().showSelectEntryHint();
        }
        else if( selectedPosition >= 0 )
        {
          // restart loading tickets for the selected group
          startTicketsLoading( adapter, selectedPosition, false );
        }
      }
    }
  }

  private void startTicketsLoading( GroupTreeCursorAdapter adapter, int position, boolean fromClick )
  {
    updateGroupKeyToPosition( adapter, position );

    // Outside a click in handy mode, only the stored group key is updated and no preview is
    // opened.
    if( !fromClick && isHandyMode() )
    {
      return;
    }

    // build the title from the selected entry and its parent entries
    StringBuilder postfix = new StringBuilder();
    String topItem = null;
    int currentLevel = -1;
    // This walks backwards from the selected row and assumes every ancestor appears above its
    // descendants in the "_id" order. The first non-"all" row fixes currentLevel. Each earlier row
    // with a smaller level is an ancestor and is prepended to postfix. With "Printers" (level 2),
    // "Hardware" (1) and "IT" (0) above it, the title is "Printers\nIT\nHardware".
    while( position >= 0 )
    {
      Cursor cursor = (Cursor)adapter.getItem( position );

      String label = cursor.getString( cursor.getColumnIndex( "displayname" ) );
      if( label == null || label.length() == 0 )
      {
        label = getString( R.string.notset );
      }

      String id = cursor.getString( cursor.getColumnIndex( "groupid" ) );

      int itemLevel = cursor.getInt( cursor.getColumnIndex( "level" ) );

      boolean isAllNode = id.startsWith( "com.inet.helpdesk.android.showall_" );
      if( isAllNode )
      {
        // An "all" row only becomes topItem when it is the selected row itself. Even then, the
        // nearest preceding non-"all" row overwrites topItem at the end of its own pass.
        if( topItem != null )
        {
          position--;
          continue;
        }
      }
      else
      {
        if( currentLevel != -1 )
        {
          if( itemLevel < currentLevel )
          {
            currentLevel = itemLevel;

            if( postfix.length() > 0 )
              postfix.insert( 0, "\n" );

            postfix.insert( 0, label );
          }

          position--;
          continue;
        }

        currentLevel = itemLevel;
      }

      topItem = label;
      position--;
    }

    String title = topItem + ( postfix.length() > 0 ? "\n" + postfix.toString() : "" );
    if( fromClick && isHandyMode() )
    {
      Intent intent = new Intent( getActivity(), TicketListPreview.class );
      intent.putExtra( "DATA_GROUPKEY", groupKey );
      intent.putExtra( "DATA_GROUP_TITLE", title );
      getActivity().startActivityForResult( intent, 6000 );
    }
    else
    {
      TicketListFragment ticketListFragment = getTicketListFragment();
      ticketListFragment.setGroupTitle( title );
      ticketListFragment.showError( null );
      ticketListFragment.loadTickets( groupKey, false, false );
    }
  }

  private void updateGroupKeyToPosition( GroupTreeCursorAdapter adapter, int position )
  {
    // update group key
    Cursor selected = (Cursor)adapter.getItem( position );

    groupKey = GroupKey.fromString( selected.getString( selected.getColumnIndex( "groupkey" ) ) );
    groupKey.toPreferences( preferencesManager );

    // set "all" property of new group
    String id = selected.getString( selected.getColumnIndex( "groupid" ) );

    PreferencesManager.KEY allNodeKey = GroupKey.isDispatcherView( preferencesManager ) ? PreferencesManager.KEY.GROUP_ALL_DISPATCHER : PreferencesManager.KEY.GROUP_ALL;

    // The "all" flag is stored next to the group key because EntryMatcher needs both to match
    // before it restores a selection.
    preferencesManager.put( allNodeKey, Boolean.toString( TblGroupTree.isAllParentID( id ) ) );
  }

  @Override
  public void onLoaderReset( Loader<Cursor> loader )
  {
    CursorAdapter adapter = (CursorAdapter)getListAdapter();
    adapter.swapCursor( null );
  }

  @Override
  public void handleAnswerMessage( Message msg, MessageType type )
  {
    if( MessageType.RPC_GROUPTREEREQUEST == type || MessageType.RPC_GROUPTREEPOLLREQUEST == type )
    {
      // msg.what is used as an ordinal into MessageType. A value outside that range throws
      // ArrayIndexOutOfBoundsException.
      MessageType msgType = MessageType.values()[msg.what];
      if( MessageType.SUCCESS == msgType )
      {
        // enable items again
        errorMessage = null;
        valuesLoaded = true;
        currentlyLoading = false;
        showError( null );
        getActivity().setProgressBarIndeterminateVisibility( false );
        ( (HDPollActivity)getActivity() ).showErrorOverlay( null );

        TicketListFragment ticketListFragment = getTicketListFragment();

        // reload tickets for selected group
        if( ticketListFragment != null && msg.arg2 == 1 )
        {
          ticketListFragment.startSilentReload();
        }
      }
    }
  }

  @Override
  public void handleError( String errorMessage, MessageType type )
  {
    if( MessageType.RPC_GROUPTREEREQUEST == type || MessageType.RPC_GROUPTREEPOLLREQUEST == type )
    {
      // If data was loaded before, or the list still has rows, the old tree stays visible and the
      // error goes to the overlay only. The full error screen is used only when there is nothing
      // to show.
      boolean offline = valuesLoaded;

      if( !offline )
      {
        ListAdapter listAdapter = getListAdapter();
        if( listAdapter != null )
        {
          offline = listAdapter.getCount() > 0;
        }
      }
      if( offline )
      {
        // there is an offline view available -> do not show error screen
        ( (HDPollActivity)getActivity() ).showErrorOverlay( errorMessage );
      }
      else
      {
        this.errorMessage = errorMessage;
        valuesLoaded = false;
        showError( errorMessage );
      }

      // disable "In Progress" view
      getActivity().setProgressBarIndeterminateVisibility( false );

      // disable loading flag
      currentlyLoading = false;
    }
  }

  @Override
  public void onListItemClick( ListView listView, View view, int position, long id )
  {
    ListAdapter listAdapter = listView.getAdapter();
    if( listAdapter == null )
      return;
    
    Object item = listAdapter.getItem( position );

    if( !( item instanceof Cursor ) )
      return;

    // Item is a valid entry
    Cursor cursor = (Cursor)item;

    // check if entry has children
    boolean hasChildren = cursor.getInt( cursor.getColumnIndex( "haschildren" ) ) != 0;

    GroupTreeCursorAdapter adapter = (GroupTreeCursorAdapter)listAdapter;

    // save currently selected id
    long prevItemId = adapter.getSelectedItemID();

    // reset old selection, highlight new selection
    if( id != prevItemId )
    {
      // Only rows that currently have views are restyled here. The selection itself is stored on
      // the adapter afterwards. Each view's tag under R.id.displayname holds its row id as a Long.
      for( int i = 0; i < listView.getChildCount(); i++ )
      {
        View v = listView.getChildAt( i );

        if( v == null )
          continue;

        Object o = v.getTag( R.id.displayname );

        if( o instanceof Long )
        {
          Long l = (Long)o;

          // reset highlight of entry (if highlighted)
          if( prevItemId == l.longValue() )
          {
            adapter.resetHighLight( v );
          }

          // highlight entry that should be highlighted
          else if( id == l.longValue() )
          {
            adapter.highLight( v );
          }
        }
      }
    }

    // set new highlight
    adapter.setSelectedItemID( id );

    // entries without children open their tickets directly
    if( !hasChildren )
    {
      // A leaf opens its tickets as a click, which in handy mode starts the preview activity. A
      // node with children is expanded first and passes false, so expanding never opens the
      // preview.
      startTicketsLoading( (GroupTreeCursorAdapter)getListAdapter(), position, true );
      return;
    }

    String currentKey = cursor.getString( cursor.getColumnIndex( "groupkey" ) );
    String parentkey = cursor.getString( cursor.getColumnIndex( "parentgroupkey" ) );

    PreferencesManager.KEY openNodesKey = GroupKey.isDispatcherView( preferencesManager ) ? PreferencesManager.KEY.OPEN_NODES_DISPATCHER : PreferencesManager.KEY.OPEN_NODES;

    String openNodesSerialized = preferencesManager.get( openNodesKey, null );

    Json json = new Json();

    ArrayList<String> openNodes = openNodesSerialized != null ? json.fromJson( openNodesSerialized, ArrayList.class ) : null;

    if( openNodes == null )
    {
      openNodes = new ArrayList<String>();
    }

    if( parentkey != null )
    {
      int index = openNodes.indexOf( parentkey );
      if( index >= 0 )
      {
        // The stored list is kept as one chain from a root to the clicked node. It is cut after
        // the clicked node's parent and the node is then appended. With [R, A, B], clicking C
        // under A gives [R, A, C]. If the parent is not in the list, or the node is a root, the
        // result is just [C].
        openNodes = new ArrayList<String>( openNodes.subList( 0, index + 1 ) );
      }
      else
      {
        openNodes.clear();
      }
    }
    else
    {
      openNodes.clear();
    }

    openNodes.add( currentKey );

    StringBuilder serializedOpenNodes = new StringBuilder();
    json.toJson( openNodes, serializedOpenNodes );

    if( serializedOpenNodes.length() == 0 )
      preferencesManager.remove( openNodesKey );
    else
      preferencesManager.put( openNodesKey, serializedOpenNodes.toString() );

    // re-create Cursor
    getLoaderManager().restartLoader( LOADER_ID, null, this );

    startTicketsLoading( (GroupTreeCursorAdapter)getListAdapter(), position, false );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    int id = item.getItemId();
    if( id == R.id.menu_reload )
    {
      loadResources( false, true );
    }
    return super.onOptionsItemSelected( item );
  }

  /**
   * Check if resource is selected and can be shown.
   * 
   * @return <code>true</code> if at least one resource is selected, <code>false</code> otherwise.
   */
  public boolean hasResourceSelected()
  {
    // check if invalid id
    long selectedItemId = getListView().getSelectedItemId();
    // AdapterView.INVALID_ROW_ID and -1 both mean no valid row is selected.
    return selectedItemId != AdapterView.INVALID_ROW_ID && selectedItemId != -1L;
  }

  @Override
  public void prefsChanged( PreferencesManager prefManager, PreferencesManager.KEY key )
  {
    // check if first or second group type changed
    if( key == PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE
        || key == PreferencesManager.KEY.RESOURCES_SECOND_GROUPTYPE )
    {
      // only load resources if set values are not the same
      if( !prefManager.get( PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE, "" )
          .equals( prefManager.get( PreferencesManager.KEY.RESOURCES_SECOND_GROUPTYPE, "" ) ) )
      {
        // cancel polling task
        ( (HDPollActivity)getActivity() ).stopTask( TASK_ID );

        // the group version is wrong right now (based on wrong mode)
        MessageBuilder messageBuilder = new MessageBuilder( MessageType.CLEAR_GROUPTREE_VERSIONS );
        messageBuilder.addParameter( MessageParameter.GROUPTREEMODE, (String)null );
        sendMessage( messageBuilder.create() );

        PreferencesManager.KEY openNodesKey = GroupKey.isDispatcherView( preferencesManager ) ? PreferencesManager.KEY.OPEN_NODES_DISPATCHER : PreferencesManager.KEY.OPEN_NODES;

        // Open nodes refer to the old tree, so they are dropped before reloading with restart,
        // which also re-reads the group key.
        this.preferencesManager.remove( openNodesKey );

        loadResources( true, false );
      }
    }
  }

  @Override
  public boolean runTask()
  {
    // Returning false here is the result when the features lack a flexible group tree. While a
    // load is running, true is returned without sending a poll request.
    if( !features.hasFlexibleGroupTree() )
      return false;
    
    if( currentlyLoading )
      return true;

    final MessageBuilder messageBuilder = new MessageBuilder( MessageType.RPC_GROUPTREEPOLLREQUEST );
    messageBuilder.addParameter( MessageParameter.HANDY_MODE, isHandyMode() );
    messageBuilder.addParameter( MessageParameter.POLLING, Boolean.TRUE );
    messageBuilder.addParameter( MessageParameter.GROUPKEY, groupKey );
    messageBuilder.addParameter( MessageParameter.GROUPTYPE_PRIMARY, Integer.valueOf( preferencesManager.get( PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE, "1" ) ) );
    messageBuilder.addParameter( MessageParameter.GROUPTYPE_SECONDARY, Integer.valueOf( preferencesManager.get( PreferencesManager.KEY.RESOURCES_SECOND_GROUPTYPE, "5" ) ) );
    sendMessage( messageBuilder.create() );
    return true;
  }

  @Override
  public long getTaskInterval()
  {
    return 30000;
  }

  @Override
  public boolean isStartDelayed()
  {
    return true;
  }

  /**
   * Some kind of utility class to find the item in the resource tree that matches the selected resource settings.
   */
  private static class EntryMatcher
  {
    private GroupKey groupKey;

    private boolean isAllNode;

    public EntryMatcher( PreferencesManager preferencesManager )
    {
      groupKey = GroupKey.fromPreferences( preferencesManager );
      PreferencesManager.KEY allNodeKey = GroupKey.isDispatcherView( preferencesManager ) ? PreferencesManager.KEY.GROUP_ALL_DISPATCHER : PreferencesManager.KEY.GROUP_ALL;
      isAllNode = Boolean.parseBoolean( preferencesManager.get( allNodeKey, "false" ) );
    }

    private int findMatchingPosition( GroupTreeCursorAdapter adapter )
    {
      // no group type stored: select the first entry
      if( adapter.getCount() > 0 && groupKey.getFirstType() == -1 )
      {
        return 0;
      }
      else
      {
        Cursor cursor = adapter.getCursor();
        if( cursor == null )
        {
          return -1;
        }

        int keyColumn = cursor.getColumnIndex( "groupkey" );
        int groupIdColumn = cursor.getColumnIndex( "groupid" );

        for( int i = 0; i < adapter.getCount(); i++ )
        {
          Cursor item = (Cursor)adapter.getItem( i );

          String key = item.getString( keyColumn );
          if( key != null && key.equals( groupKey.toString() ) )
          {
            String id = item.getString( groupIdColumn );
            boolean isAll = TblGroupTree.isAllParentID( id );

            // The key alone is not enough: a row is matched only when its "all" status also equals
            // the stored flag.
            if( isAll == isAllNode )
            {
              return i;
            }
          }
        }
        return -1;
      }
    }
  }
}
