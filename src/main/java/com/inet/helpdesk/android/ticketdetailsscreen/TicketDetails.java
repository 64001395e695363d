/*
 * Shows one ticket with its steps (reasteps), attachments and users, and offers actions on it from
 * the options menu. Data arrives two ways: requests sent through sendMessage are answered in
 * handleAnswerMessage or handleError, while cursor loaders over the content provider deliver
 * cached rows to onLoadFinished, which keeps the latest cursor per loader id and forwards it to
 * registered CursorChangeListeners. A State value moves from IDLE to LOADING and then to LOADED or
 * ERROR, and each change is broadcast to StateChangeListeners. After a successful load, a polling
 * task re-requests the details with a 60000 ms interval. The selected step id is shared with
 * StepSelectionListeners and kept across recreation, and TTS and action-mode events are forwarded
 * to the step pager fragment.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AttachmentHelper;
import com.inet.helpdesk.android.attachment.AttachmentOpener;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB.CACHE;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDPollActivity;
import com.inet.helpdesk.android.general.PollingTask;
import com.inet.helpdesk.android.general.TTSProvider;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.AttachmentManager;
import com.inet.helpdesk.android.manager.CursorChangeListener;
import com.inet.helpdesk.android.manager.ReaStepPositionManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.preferences.PreferencesManager.KEY;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.ticketanswer.TicketAnswer;
import com.inet.helpdesk.android.ticketcreate.TicketCreate;
import com.inet.helpdesk.android.ticketdetailsscreen.StateChangeListener.State;
import com.inet.helpdesk.android.ticketedit.TicketEdit;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Displays the details of a ticket, shows steps.
 */
public class TicketDetails
	extends HDPollActivity
	implements
	LoaderManager.LoaderCallbacks<Cursor>,
	PreferencesManager.PrefsListener,
	StepChangeProvider,
	AttachmentHelper,
	PollingTask,
	TTSProvider.TTSManager,
	TTSProvider.TTSStateListener
{

	/**
	 * Bundle key under which onSaveInstanceState stores currentReaID, so that onCreate can restore
	 * the selected step.
	 */
	private static final String LAST_REA_ID = "lastSelectedReaID";

	/**
	 * Loader ids; onCreateLoader builds a query for each one, and notifyListeners uses the same id
	 * to key both cached cursors and listener sets.
	 */
	public static final int LOADER_TICKET = 2;

	public static final int LOADER_ATTACHMENTS = 3;

	public static final int LOADER_REASTEPS = 4;

	public static final int LOADER_REASTEPS_LASTEDITOR = 6;

	public static final int LOADER_TICKETUSERS = 5;

	public static final int LOADER_FIELD_INFORMATION = 7;

	/**
	 * Id under which this activity registers itself as its own PollingTask; every executeNow,
	 * stopTask and ensureTaskIsRunning call here uses it.
	 */
	private static final int TASK_ID = 4811;

	/**
	 * Only changeState and reloadTicket write this; IDLE means no foreground load has been started
	 * yet.
	 */
	private State state = State.IDLE;

	/**
	 * Set when an edit, answer or create screen returns RESULT_OK, and cleared at the end of
	 * onStart.
	 */
	private boolean reloadRequired;

	private int ticketId = -1;

	/**
	 * Ticket version last reported by any answer; it is sent back with every details and
	 * step-content request, and reloadTicket resets it to -1.
	 */
	private int lastTicketVersion = -1;

	private transient Set<StateChangeListener> listeners = new HashSet<>();

	private transient Set<StepSelectionListener> stepListeners = new HashSet<>();

	/**
	 * Listeners per loader id; the set for an id is created on the first addCursorChangeListener
	 * for it.
	 */
	private transient SparseArray<Set<CursorChangeListener>> cursorListeners = new SparseArray<>();

	/**
	 * Last cursor delivered per loader id (null after a reset), so that late listeners are served
	 * at once.
	 */
	private transient SparseArray<Cursor> recentCursors = new SparseArray<>();

	/**
	 * Id of the selected reastep, or -1 when none is selected; onLoadFinished then picks the step
	 * at position 0.
	 */
	private int currentReaID = -1;

	/**
	 * Maps pager positions to reastep ids over the current LOADER_REASTEPS cursor.
	 */
	private transient ReaStepPositionManager positionManager = new ReaStepPositionManager();

	private String errorMessage = null;

	private PreferencesManager preferencesManager;

	private boolean showInternSteps;

	private long downloadIdToOpen = -1;

	/**
	 * Stays null until the first answer carrying permissions; while it is null, every
	 * permission-based menu condition is false.
	 */
	private TicketPermissionsInfo permissionsInfo = null;

	/**
	 * Ticket status from the last ticket row, or -1 before the first row is read; onLoadFinished
	 * uses -1 to tell the first load from a real change.
	 */
	private int currentTicketState = -1;

	private String currentTicketSubject = "";

	private String currentTicketOwnerName = null;

	private String currentTicketOwnerDisplayName = null;

	private int currentTicketResource = -1;

	private boolean handyMode;

	private ArrayList<SelectedAttachment> addedAttachments = new ArrayList<>();

	/**
	 * Id of the step at position 0, remembered before an edit or answer screen opens;
	 * onLoadFinished compares against it to select a newly added step.
	 */
	private int lastFirstReaStepID = -1;

	/**
	 * Set by an escalate answer, so that the next details answer dismisses the resource dialog;
	 * cleared by any details answer or error.
	 */
	private boolean reloadedDueToEscalate = false;

	private transient HDFeatures features;

	private transient AttachmentManager attachmentManager;

	private transient AttachmentOpener attachmentOpener;

	private TTSProvider ttsProvider;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The features must exist before onStart and the answer handlers run, because
		// isTicketReadable and menu preparation read them.
		preferencesManager = getPreferencesManager();
		features = new HDFeatures( preferencesManager );

		prepareReastepAdapter();

		setContentView( R.layout.view_ticketdetails );

		// When the layout has no separate pager fragment, the steps are picked through a menu item
		// instead (see onCreateOptionsMenu).
		handyMode = this.getSupportFragmentManager().findFragmentById( R.id.reasteppager_fragment ) == null;

		enableHomeBackButton( true );

		final Intent intent = getIntent();
		if( intent != null)
			ticketId = intent.getIntExtra( "DATA_SELECTED_TICKET", 1 );

		// Restores the step selected before recreation; otherwise the first loaded step is chosen
		// in onLoadFinished.
		if( savedInstanceState != null )
		{
			currentReaID = savedInstanceState.getInt( LAST_REA_ID, -1 );
		}

		setProgressBarIndeterminateVisibility( false );

		// Chooses the query used by LOADER_REASTEPS; prefsChanged keeps this value current.
		showInternSteps = Boolean.parseBoolean( preferencesManager.get( KEY.TICKETS_SHOW_SYSTEMSTEPS, "false" ) );
		preferencesManager.addListener( this );

		attachmentManager = new AttachmentManager( this );
		attachmentOpener = new AttachmentOpener( this, attachmentManager );

		if( (permissionsInfo != null) && !permissionsInfo.isReadable() )
		{
			findViewById( R.id.accessDenied ).setVisibility( View.VISIBLE );
		}

		// Registers the details poll; runTask and getTaskInterval below define what it does and
		// how often.
		registerTask( TASK_ID, this );

		if( ttsProvider == null )
		{
			ttsProvider = new TTSProvider();
			ttsProvider.init( this );
			ttsProvider.setListener( this );
		}
		else
		{
			ttsProvider.setListener( this );
			if( ttsProvider.isRunning() )
			{
				ttsStarted();
			}
		}
	}

	/**
	 * Whether the layout has no separate ReaStepPagerFragment.
	 * @return true when the layout contains no reasteppager_fragment
	 */
	public boolean isHandyMode()
	{
		return handyMode;
	}

	/**
	 * Locates the step pager in four places in turn: the activity's pager fragment, its tab
	 * variant, then both ids inside the TicketOverviewFragment's child manager. Paging is turned
	 * off while the action mode is shown.
	 */
	@Override
	public void onActionModeStarted(ActionMode mode)
	{
		FragmentManager fm = getSupportFragmentManager();
		ReaStepPagerFragment flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
		if( flRD == null )
		{
			// on larger devices the ReaStepPagerFragment can be a tab
			flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
		}
		if( flRD == null )
		{
			TicketOverviewFragment frto = (TicketOverviewFragment)fm.findFragmentById( R.id.ticketdetailsscreen_fragment );
			if( frto != null )
			{
				fm = frto.getChildFragmentManager();
			}
			flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
			if( flRD == null )
			{
				// on larger devices the ReaStepPagerFragment can be a tab
				flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
			}
		}

		if( flRD != null )
		{
			flRD.setPagingEnabled( false );
		}
		super.onActionModeStarted( mode );
	}

	/**
	 * Uses the same four-step lookup as onActionModeStarted and turns paging back on once the
	 * action mode ends.
	 */
	@Override
	public void onActionModeFinished(ActionMode mode)
	{
		super.onActionModeFinished( mode );
		FragmentManager fm = getSupportFragmentManager();
		ReaStepPagerFragment flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
		if( flRD == null )
		{
			// on larger devices the ReaStepPagerFragment can be a tab
			flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
		}
		if( flRD == null )
		{
			TicketOverviewFragment frto = (TicketOverviewFragment)fm.findFragmentById( R.id.ticketdetailsscreen_fragment );
			if( frto != null )
			{
				fm = frto.getChildFragmentManager();
			}
			flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
			if( flRD == null )
			{
				// on larger devices the ReaStepPagerFragment can be a tab
				flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
			}
		}

		if( flRD != null )
		{
			flRD.setPagingEnabled( true );
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// start loader and load ticket data
		getSupportLoaderManager().initLoader( LOADER_TICKET, null, this );
		getSupportLoaderManager().initLoader( LOADER_ATTACHMENTS, null, this );
		getSupportLoaderManager().initLoader( LOADER_REASTEPS, null, this );
		getSupportLoaderManager().initLoader( LOADER_REASTEPS_LASTEDITOR, null, this );
		getSupportLoaderManager().initLoader( LOADER_TICKETUSERS, null, this );
		getSupportLoaderManager().initLoader( LOADER_FIELD_INFORMATION, null, this );

		// The first start triggers a foreground load with progress display. Later starts only poll
		// at once when a returning screen has asked for a reload.
		if( state == State.IDLE )
		{
			loadTicketDetails();
		}
		else if( reloadRequired )
		{
			executeNow( TASK_ID );
		}

		reloadRequired = false;
	}

	@Override
	protected void onDestroy()
	{
		// The listener collections are nulled so no callback reaches this activity after
		// destruction; notifyListeners checks for this.
		preferencesManager.removeListener( this );
		listeners = null;
		cursorListeners = null;
		recentCursors = null;
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		// Cleanup happens in finish rather than onDestroy, so a recreation such as rotation keeps
		// the ticket login and the cached steps, users and attachments.
		if( ttsProvider != null )
		{
			ttsProvider.shutdown();
		}
		logoutFromTicket();
		clearReastepCache();
		super.finish();

		overridePendingTransition( R.anim.hold, R.anim.exit_fade );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// keep only the lower 16 bits of the request code
		requestCode = requestCode & 0xffff;

		super.onActivityResult( requestCode, resultCode, data );

		// Results other than RESULT_OK are dropped, so a cancelled edit neither sets a result nor
		// forces a reload.
		boolean cancelled = resultCode != Activity.RESULT_OK;
		if( cancelled )
			return;
		// 6000 is the request code used by every edit, answer, finish and create launch in
		// onOptionsItemSelected.
		if( requestCode == 6000 )
		{
			// edit or create ticket was returned
			setResult( RESULT_OK );
			// signal to reload at onStart because current list of
			// reasteps may not be up to date.
			reloadRequired = true;
		}
		// 5002 is handled as the attachment chooser's result.
		if( requestCode == 5002 )
		{
			// Process as attachment; data is null with a photo taken from the camera.
			Uri uri = null;

			if( data != null )
				uri = data.getData();

			if( uri == null )
				uri = attachmentManager.getCurrentPhotoURI();

			// attachment chooser has returned...
			SelectedAttachment selAttachment = null;
			// Any failure while reading the attachment leaves selAttachment null and leads to the
			// invalid-attachment toast.
			try
			{
				selAttachment = attachmentManager.getAttachmentInformation( uri );
			}
			catch( Throwable e )
			{
				// handled below as invalid attachment
			}
			if( selAttachment != null )
			{
				// The name is made unique against addedAttachments before sending. A one-element
				// list is then sent with the ticket id, and the answer is handled under
				// RPC_ADD_ATTACHMENT.
				attachmentManager.ensureUniqueName( selAttachment, addedAttachments );
				Toast.makeText( getApplicationContext(), getString( R.string.attachmentSending ), Toast.LENGTH_SHORT ).show();
				MessageBuilder builder = new MessageBuilder( MessageType.RPC_ADD_ATTACHMENT );
				ArrayList<SelectedAttachment> attachments = new ArrayList<>();
				attachments.add( selAttachment );
				builder.addParameter( MessageParameter.ADDED_ATTACHMENTS, attachments );
				builder.addParameter( MessageParameter.TICKET_ID, ticketId );
				sendMessage( builder.create() );
			}
			else
			{
				Toast.makeText( getApplicationContext(), R.string.invalid_attachment, Toast.LENGTH_SHORT ).show();
				HDLog.i( "FAILED ADDING ATTACHMENT URI: " + uri );
			}
		}
	}

	/**
	 * Listeners only hear real transitions; switching to the current state again is a no-op.
	 */
	private void changeState( State newState, String msg )
	{
		if( state == newState )
			return;
		state = newState;
		for( StateChangeListener l : listeners )
		{
			l.stateChanges( newState, msg );
		}

	}

	/**
	 * Foreground load: skipped while a load is still running, otherwise moves to LOADING and shows
	 * progress. Its answer or error ends the LOADING state.
	 */
	private void loadTicketDetails()
	{
		if( state == State.LOADING )
			return;
		changeState( State.LOADING, null );

		setProgressBarIndeterminateVisibility( true );

		MessageBuilder builder = new MessageBuilder( MessageType.RPC_TICKETDETAILSREQUEST );
		builder.addParameter( MessageParameter.TICKET_ID, ticketId );
		builder.addParameter( MessageParameter.LAST_TICKET_VERSION, lastTicketVersion );
		sendMessage( builder.create() );
	}

	/**
	 * Background poll: it leaves the state and progress display alone. Its IDENTIFIER is the
	 * ticket id, which handleError uses to keep a failed poll from switching to ERROR.
	 */
	private void loadBackgroundTicketDetails()
	{
		MessageBuilder builder = new MessageBuilder( MessageType.RPC_TICKETDETAILSREQUEST );
		builder.addParameter( MessageParameter.TICKET_ID, ticketId );
		builder.addParameter( MessageParameter.IDENTIFIER, ticketId );
		builder.addParameter( MessageParameter.LAST_TICKET_VERSION, lastTicketVersion );
		sendMessage( builder.create() );
	}

	/**
	 * Sends three separate clear requests, one per cache, for the steps, ticket users and ticket
	 * attachments.
	 */
	private void clearReastepCache()
	{
		MessageBuilder builder = new MessageBuilder( MessageType.RPC_CLEARCACHE );
		builder.addParameter( MessageParameter.CACHE, CACHE.REASTEPS );
		sendMessage( builder.create() );

		builder = new MessageBuilder( MessageType.RPC_CLEARCACHE );
		builder.addParameter( MessageParameter.CACHE, CACHE.TICKETUSERS );
		sendMessage( builder.create() );

		builder = new MessageBuilder( MessageType.RPC_CLEARCACHE );
		builder.addParameter( MessageParameter.CACHE, CACHE.TICKETATTACHMENTS );
		sendMessage( builder.create() );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		outState.putInt( LAST_REA_ID, currentReaID );
		super.onSaveInstanceState( outState );
	}

	@Override
	public void handleAnswerMessage( Message msg, MessageType type )
	{
		// Resource-list answers are routed to the escalation dialog, found by the tag it is shown
		// under in onOptionsItemSelected.
		if( type == MessageType.RPC_DATA_REQUEST )
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag( "view_resource_list_fragment" );
			if( fragment instanceof ResourceListDialogFragment )
			{
				((ResourceListDialogFragment)fragment).handleAnswerMessage( msg, type );
			}
		}

		// Permissions are read before the type checks because an answer of any type may carry
		// them.
		TicketPermissionsInfo newPermissionsInfo = MessageBuilder.getParameter( msg, MessageParameter.TICKET_PERMISSIONS_INFO, TicketPermissionsInfo.class );
		if( type == MessageType.RPC_TICKETDETAILSREQUEST )
		{
			// msg.what holds the ordinal of the result MessageType; an ordinal outside values()
			// would throw here.
			MessageType what = MessageType.values()[msg.what];
			if( MessageType.SUCCESS == what )
			{
				this.setProgressBarIndeterminateVisibility( false );
				changeState( State.LOADED, null );
				// A successful load starts polling, so background refreshes only begin after the
				// first ticket load has succeeded.
				ensureTaskIsRunning( TASK_ID );

				if( reloadedDueToEscalate )
				{
					Fragment fragment = getSupportFragmentManager().findFragmentByTag( "view_resource_list_fragment" );
					if( fragment instanceof ResourceListDialogFragment )
					{
						((ResourceListDialogFragment)fragment).dismissAllowingStateLoss();
					}
				}
			}
			reloadedDueToEscalate = false;
		}
		if( type == MessageType.RPC_REASTEPCONTENTREQUEST )
		{
			MessageType what = MessageType.values()[msg.what];
			if( MessageType.SUCCESS == what )
			{
			}

		}
		if( type == MessageType.RPC_TICKETSETUNREAD )
		{
			MessageType what = MessageType.values()[msg.what];
			if( MessageType.SUCCESS == what )
			{
				setResult( RESULT_OK );
				Toast.makeText( getApplicationContext(), getString( R.string.ticket_unreadset_successful ), Toast.LENGTH_SHORT ).show();
				executeNow( TASK_ID );
			}
		}
		if( type == MessageType.RPC_ADD_ATTACHMENT )
		{
			MessageType what = MessageType.values()[msg.what];
			if( MessageType.SUCCESS == what )
			{
				Toast.makeText( getApplicationContext(), getString( R.string.attachmentAdded ), Toast.LENGTH_SHORT ).show();
				executeNow( TASK_ID );
			}
		}

		// Any answer carrying a version updates lastTicketVersion, so the next request sends the
		// latest known version.
		Integer freshTicketVersion = MessageBuilder.getParameter( msg, MessageParameter.LAST_TICKET_VERSION, Integer.class );
		if( freshTicketVersion != null && freshTicketVersion != lastTicketVersion )
			this.lastTicketVersion = freshTicketVersion;

		// Runs only when the permissions actually changed, so repeated identical answers do not
		// rebuild the menu.
		if( newPermissionsInfo != null && !newPermissionsInfo.equals( permissionsInfo ) )
		{
			if( features.hasEscalation() )
			{
				// Losing read access shows a toast and stops polling; this applies on the first
				// answer (old value null) or when the old value was readable.
				if( !newPermissionsInfo.isReadable() && (permissionsInfo == null || permissionsInfo.isReadable()) )
				{
					Toast.makeText( getApplicationContext(), getString( R.string.ticketNoLongerReadable, Integer.toString( this.ticketId ) ), Toast.LENGTH_LONG ).show();
					stopTask( TASK_ID );
				}
				// isTicketReadable still sees the old permissions here because the assignment
				// comes later. Example: old unreadable and new readable gives false && true, so
				// polling restarts.
				if( !isTicketReadable() && newPermissionsInfo.isReadable() )
				{
					ensureTaskIsRunning( TASK_ID );
				}
			}
			this.permissionsInfo = newPermissionsInfo;
			// The access-denied view follows the new permissions in both directions.
			if( this.permissionsInfo != null && !permissionsInfo.isReadable() )
			{
				findViewById( R.id.accessDenied ).setVisibility( View.VISIBLE );
			}
			else
			{
				findViewById( R.id.accessDenied ).setVisibility( View.GONE );
			}
			// rebuild menu because permisionsInfo was changed
			rebuildOptionsMenu();
		}

		// After escalation, currentReaID is reset so that onLoadFinished selects position 0 again.
		// The flag makes the next details answer close the dialog, and executeNow fetches the
		// changed ticket at once.
		if( type == MessageType.RPC_ESCALATE_TICKET )
		{
			Toast.makeText( TicketDetails.this, TicketDetails.this.getApplicationContext().getString( R.string.escalateDone, Integer.toString( this.ticketId ) ), Toast.LENGTH_SHORT ).show();
			currentReaID = -1;
			reloadedDueToEscalate = true;
			setResult( Activity.RESULT_OK );
			executeNow( TASK_ID );
		}
	}

	@Override
	public void handleError( String msg, MessageType mt, int identifier, boolean isFalsePwd )
	{
		// Errors from both resource-list and escalate requests are shown in the escalation dialog
		// if it is open.
		if( mt == MessageType.RPC_DATA_REQUEST || mt == MessageType.RPC_ESCALATE_TICKET )
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag( "view_resource_list_fragment" );
			if( fragment instanceof ResourceListDialogFragment )
			{
				((ResourceListDialogFragment)fragment).handleError( msg, mt );
			}
		}

		if( mt == MessageType.RPC_TICKETDETAILSREQUEST )
		{
			reloadedDueToEscalate = false;
			this.setProgressBarIndeterminateVisibility( false );

			// The state switches to ERROR only when the identifier differs from the ticket id.
			// Errors of background polls, which carry the ticket id as IDENTIFIER, leave the shown
			// data and state as they are.
			if( this.ticketId != identifier )
			{
				this.errorMessage = msg;
				changeState( State.ERROR, msg );
			}
			// Polling continues after an error as long as the ticket counts as readable.
			if( isTicketReadable() )
				ensureTaskIsRunning( TASK_ID );
		}
		// A failed step-content request is reported to the pager with the reastep id, which
		// loadReastepContent sent as IDENTIFIER.
		if( mt == MessageType.RPC_REASTEPCONTENTREQUEST )
		{
			FragmentManager fm = getSupportFragmentManager();
			ReaStepPagerFragment flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
			if( flRD == null )
			{
				// on larger devices the ReaStepPagerFragment can be a tab
				flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
			}
			if( flRD == null )
			{
				TicketOverviewFragment frto = (TicketOverviewFragment)fm.findFragmentById( R.id.ticketdetailsscreen_fragment );
				if( frto != null )
				{
					fm = frto.getChildFragmentManager();
				}
				flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
				if( flRD == null )
				{
					// on larger devices the ReaStepPagerFragment can be a tab
					flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
				}
			}

			if( flRD != null )
			{
				flRD.errorOccurred( identifier, msg );
			}
		}
		// After a failed upload the details are still polled at once, so the shown attachments
		// match the server.
		if( mt == MessageType.RPC_ADD_ATTACHMENT )
		{
			Toast.makeText( getApplicationContext(), getString( R.string.attachmentFailed ), Toast.LENGTH_SHORT ).show();
			executeNow( TASK_ID );
		}
	}

	@Override
	protected String getHelpTopic()
	{
		return "ticketdetails";
	}

	/**
	 * The new listener receives the current state and last error message right away, so it needs
	 * no separate query.
	 */
	public void addStateChangeListener( StateChangeListener l )
	{
		listeners.add( l );
		l.stateChanges( state, errorMessage );
	}

	/**
	 * Builds each loader as a query on the app's content provider. The URI path is the ContentType
	 * name, and an unknown id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader( int id, Bundle args )
	{
		Loader<Cursor> loader = null;
		if( LOADER_TICKET == id )
		{
			Uri tpUri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETS.name() );
			// The ticket query is limited to ticketId, while the attachment and field-information
			// queries read their whole cached tables.
			loader = new CursorLoader( this, tpUri, null, "ticketid=?", new String[] { String.valueOf( ticketId ) }, null );
		}
		else if( LOADER_ATTACHMENTS == id )
		{
			Uri tpUri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.ATTACHMENTS.name() );
			loader = new CursorLoader( this, tpUri, null, null, null, null );
		}
		else if( LOADER_TICKETUSERS == id )
		{
			Uri tpUri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.TICKETUSER.name() );
			// Selects only user rows whose key matches the display-name field's name.
			loader = new CursorLoader( this, tpUri, null, "key LIKE ?", new String[] { Field.USERDATA_DISPLAYNAME.name() }, null );
		}
		else if( LOADER_FIELD_INFORMATION == id )
		{
			Uri tpUri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.FIELDINFORMATION.name() );
			loader = new CursorLoader( this, tpUri, null, null, null, null );
		}

		else if( LOADER_REASTEPS == id || LOADER_REASTEPS_LASTEDITOR == id )
		{
			Uri tpUri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.REASTEPS.name() );

			String[] projection = new String[] { //
					"tblreastep._id", //
					"tblreastep.reastepid", //
					"actionname", //
					"actionid", //
					"content", //
					"description", //
					"htmlcontent", //
					"sendername", //
					"senderdisplayname", //
					"actionsystemstep", //
					"status", //
					"startdate", //
					"attachments", //
					"filename", //
			};
			// The last-editor loader always includes system steps. Only LOADER_REASTEPS hides them
			// (actionsystemstep = 0) unless the preference is set, so prefsChanged restarts just
			// that loader.
			if( showInternSteps || LOADER_REASTEPS_LASTEDITOR == id )
			{
				loader = new CursorLoader( this, tpUri, projection, null, null, null );
			}
			else
			{
				loader = new CursorLoader( this, tpUri, projection, "actionsystemstep=?", new String[] { "0" }, null );
			}
		}

		return loader;
	}

	@Override
	public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
	{
		boolean stepChanged = false;
		// Step selection: when lastFirstReaStepID is set and a different id now sits at position
		// 0, that new step is selected. Example: 41 was first before a reply, and after reload 42
		// is first, so currentReaID becomes 42 and the marker is cleared. If the ids are equal,
		// the marker stays set.
		if( loader.getId() == LOADER_REASTEPS )
		{
			positionManager.setCursor( cursor );
			if( lastFirstReaStepID != -1 )
			{
				int reaIdForPosition0 = positionManager.getIDforPosition( 0 );

				if( reaIdForPosition0 != lastFirstReaStepID )
				{
					// new step
					currentReaID = reaIdForPosition0;
					stepChanged = true;
					lastFirstReaStepID = -1;
				}
			}
			// With no selection yet, the step at position 0 is selected. If that also yields -1,
			// no change is reported.
			if( (currentReaID == -1) && ((currentReaID = positionManager.getIDforPosition( 0 )) != -1) )
			{
				stepChanged = true;
			}
		}

		if( loader.getId() == LOADER_TICKET && cursor != null && !cursor.isClosed() )
		{
			// read current ticket state
			if( cursor.moveToFirst() )
			{
				int nextState = cursor.getInt( cursor.getColumnIndex( "status" ) );

				// The first row only records the status. A later different status sets RESULT_OK
				// so the caller learns the ticket changed, and the menu is rebuilt because its
				// conditions depend on the status.
				if( nextState != currentTicketState )
				{
					if( currentTicketState != -1 )
					{
						// got real notification, that activity has changed from
						// last active state.
						setResult( Activity.RESULT_OK );
					}
					currentTicketState = nextState;

					rebuildOptionsMenu();
				}
				currentTicketSubject = cursor.getString( cursor.getColumnIndex( "subject" ) );
				currentTicketOwnerName = cursor.getString( cursor.getColumnIndex( "ownerusername" ) );
				currentTicketOwnerDisplayName = cursor.getString( cursor.getColumnIndex( "owner" ) );
				currentTicketResource = cursor.getInt( cursor.getColumnIndex( "resid" ) );
			}
		}

		// Listeners are notified before the step change, so they already hold the new cursor when
		// the selection arrives.
		notifyListeners( loader.getId(), cursor );

		if( stepChanged )
		{
			notifyStepChanged();
		}
	}

	@Override
	public void onLoaderReset( Loader<Cursor> loader )
	{
		// The position manager must drop the reset cursor; listeners then receive null in its
		// place.
		if( loader.getId() == LOADER_REASTEPS )
			positionManager.setCursor( null );
		notifyListeners( loader.getId(), null );
	}

	private void notifyListeners( int id, Cursor cursor )
	{
		// recentCursors is null after onDestroy
		if( recentCursors == null )
			return;

		// The cursor is cached even when no listener exists yet, so addCursorChangeListener can
		// hand it out later.
		recentCursors.put( id, cursor );
		Set<CursorChangeListener> set = cursorListeners.get( id );
		if( set == null )
			return;
		for( CursorChangeListener cl : set )
		{
			cl.cursorChanged( cursor );
		}
	}

	/**
	 * The new listener is called at once with the cached cursor for its id, which is null if that
	 * loader has not delivered yet.
	 */
	public void addCursorChangeListener( int id, CursorChangeListener l )
	{
		Set<CursorChangeListener> set = cursorListeners.get( id );
		if( set == null )
		{
			set = new HashSet<>();
			cursorListeners.append( id, set );
		}
		set.add( l );
		l.cursorChanged( recentCursors.get( id ) );
	}

	public void loadReastepContent( int reastepId )
	{
		// Clears any earlier error for this step before asking again; the reastep id doubles as
		// IDENTIFIER so an error can be matched to it.
		getPositionManager().setError( reastepId, null );

		MessageBuilder builder = new MessageBuilder( MessageType.RPC_REASTEPCONTENTREQUEST );
		builder.addParameter( MessageParameter.REASTEP_ID, reastepId );
		builder.addParameter( MessageParameter.IDENTIFIER, reastepId );
		builder.addParameter( MessageParameter.TICKET_ID, ticketId );
		builder.addParameter( MessageParameter.LAST_TICKET_VERSION, lastTicketVersion );
		sendMessage( builder.create() );

	}

	public void logoutFromTicket()
	{
		MessageBuilder builder = new MessageBuilder( MessageType.RPC_LOGOUTFROMTICKET );
		sendMessage( builder.create() );
	}

	// implementation of StepChangeProvider
	@Override
	public void setSelectedID( int position )
	{
		currentReaID = positionManager.getIDforPosition( position );

		notifyStepChanged();
	}

	private void notifyStepChanged()
	{
		for( StepSelectionListener l : stepListeners )
		{
			l.notifyStepChange( currentReaID, false );
		}
	}

	/**
	 * A new listener immediately receives the current selection with true as the second argument.
	 * Nothing is sent while no step is selected (id below 0).
	 */
	@Override
	public void addStepSelectionListener( StepSelectionListener l )
	{
		stepListeners.add( l );
		if( currentReaID >= 0 )
			l.notifyStepChange( currentReaID, true );
	}

	@Override
	public int getCurrentStepID()
	{
		return currentReaID;
	}

	@Override
	public ReaStepPositionManager getPositionManager()
	{
		return positionManager;
	}

	@Override
	public void prefsChanged( PreferencesManager pm, KEY key )
	{
		// Only the system-steps preference matters here; it changes the LOADER_REASTEPS selection,
		// so that loader is restarted with the new query.
		if( key == KEY.TICKETS_SHOW_SYSTEMSTEPS )
		{
			// reload reateps list...
			showInternSteps = Boolean.parseBoolean( pm.get( KEY.TICKETS_SHOW_SYSTEMSTEPS, "false" ) );
			getSupportLoaderManager().restartLoader( LOADER_REASTEPS, null, this );
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Each item's condition comes from permissionsInfo. Mark-unread additionally requires
		// status 103, and adding attachments also requires the attachment features.
		disableMenuItem( menu, R.id.menu_unread, permissionsInfo != null && permissionsInfo.isEditable() && currentTicketState == 103 );
		disableMenuItem( menu, R.id.menu_reply, permissionsInfo != null && permissionsInfo.isAnswerable() );
		disableMenuItem( menu, R.id.menu_edit, permissionsInfo != null && permissionsInfo.isEditable() );
		if( menu.findItem( R.id.menu_edit ) != null )
		{
			// Only the title of the edit item changes; onOptionsItemSelected opens the matching
			// screen for status 0.
			if( currentTicketState == 0 )
			{
				// a ticket in state 0 is edited as an inquiry
				menu.findItem( R.id.menu_edit ).setTitle( R.string.editInquiry );
			}
		}
		disableMenuItem( menu, R.id.menu_escalate, permissionsInfo != null && permissionsInfo.isEscalatable() && features.hasEscalation() );
		disableMenuItem( menu, R.id.menu_replyall, permissionsInfo != null && permissionsInfo.isAnswerable() );
		disableMenuItem( menu, R.id.menu_finish, permissionsInfo != null && permissionsInfo.isFinishable() );
		disableMenuItem( menu, R.id.menu_addattachment, permissionsInfo != null && permissionsInfo.isEditable() && features.hasAttachments() && features.canUseAttachments( this ) );
		// Reload stays usable while the ticket counts as readable, which includes the time before
		// any permissions arrive.
		disableMenuItem( menu, R.id.menu_reload, isTicketReadable() );

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Readable unless escalation is enabled and permissions have arrived that deny reading.
	 */
	private boolean isTicketReadable()
	{
		return !features.hasEscalation() || permissionsInfo == null || permissionsInfo.isReadable();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// The step selection menu is added only in handy mode, where no pager fragment sits beside
		// the details.
		if( this.isHandyMode() )
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate( R.menu.selectreastep, menu );
			configureSelectReastepMenu( menu.findItem( R.id.menu_selectReastep ) );
		}
		getMenuInflater().inflate( R.menu.setunread, menu );
		getMenuInflater().inflate( R.menu.addattachment, menu );
		getMenuInflater().inflate( R.menu.edit, menu );
		getMenuInflater().inflate( R.menu.escalate, menu );
		getMenuInflater().inflate( R.menu.finish, menu );
		getMenuInflater().inflate( R.menu.reply, menu );
		getMenuInflater().inflate( R.menu.replyall, menu );
		getMenuInflater().inflate( R.menu.reload, menu );
		getMenuInflater().inflate( R.menu.settings, menu );
		getMenuInflater().inflate( R.menu.help, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			// Every launching action stops speech output and remembers the first step id, so
			// onLoadFinished can select a step added by the launched screen. All use request code
			// 6000 so that onActivityResult requests a reload.
			case R.id.menu_edit:
				if( ttsProvider != null )
				{
					ttsProvider.stop();
				}
				lastFirstReaStepID = positionManager.getIDforPosition( 0 );
				// For status 0 the ticket is opened in the create screen with its owner's names;
				// otherwise it is opened in the edit screen.
				if( currentTicketState == 0 )
				{
					Intent edit = new Intent( this, TicketCreate.class );
					edit.putExtra( "DATA_SELECTED_TICKET", this.ticketId );
					edit.putExtra( "DATA_SELECTED_USER_NAME", this.currentTicketOwnerName );
					edit.putExtra( "DATA_SELECTED_USER_DISPLAYNAME", this.currentTicketOwnerDisplayName );
					startActivityForResult( edit, 6000 );
				}
				else
				{
					Intent edit = new Intent( this, TicketEdit.class );
					edit.putExtra( "DATA_SELECTED_TICKET", this.ticketId );
					edit.putExtra( "DATA_SELECTED_ACTION", 1 );
					startActivityForResult( edit, 6000 );
				}
				break;
			case R.id.menu_reply:
				if( ttsProvider != null )
				{
					ttsProvider.stop();
				}
				lastFirstReaStepID = positionManager.getIDforPosition( 0 );
				Intent comment = new Intent( this, TicketAnswer.class );
				comment.putExtra( "DATA_SELECTED_TICKET", this.ticketId );
				comment.putExtra( "DATA_SELECTED_ANSWERALL", false );
				comment.putExtra( "DATA_SELECTED_SUBJECT", this.currentTicketSubject );
				startActivityForResult( comment, 6000 );
				break;
			case R.id.menu_replyall:
				if( ttsProvider != null )
				{
					ttsProvider.stop();
				}
				lastFirstReaStepID = positionManager.getIDforPosition( 0 );
				Intent commentAll = new Intent( this, TicketAnswer.class );
				commentAll.putExtra( "DATA_SELECTED_TICKET", this.ticketId );
				commentAll.putExtra( "DATA_SELECTED_ANSWERALL", true );
				commentAll.putExtra( "DATA_SELECTED_SUBJECT", this.currentTicketSubject );
				startActivityForResult( commentAll, 6000 );
				break;
			case R.id.menu_finish:
				if( ttsProvider != null )
				{
					ttsProvider.stop();
				}
				lastFirstReaStepID = positionManager.getIDforPosition( 0 );
				Intent finish = new Intent( this, TicketEdit.class );
				finish.putExtra( "DATA_SELECTED_TICKET", this.ticketId );
				finish.putExtra( "DATA_SELECTED_ACTION", 2 );
				startActivityForResult( finish, 6000 );
				break;
			case R.id.menu_addattachment:
				if( ttsProvider != null )
				{
					ttsProvider.stop();
				}
				attachmentManager.showAttachmentsSelector( addedAttachments );
				break;

			// Returns at once, skipping the superclass handler that every other item reaches.
			case R.id.menu_reload:
				reloadTicket();
				return true;

			case R.id.menu_escalate:
				if( ttsProvider != null )
				{
					ttsProvider.stop();
				}
				FragmentManager fm = getSupportFragmentManager();
				// The dialog is shown under the tag that handleAnswerMessage and handleError use
				// to route resource-list and escalate answers to it.
				ResourceListDialogFragment dialog = ResourceListDialogFragment.getInstance( currentTicketResource, ticketId );
				dialog.show( fm, "view_resource_list_fragment" );
				break;

			case R.id.menu_unread:
				// only people with ticketedit permission can do this!
				MessageBuilder builderCreate = new MessageBuilder( MessageType.RPC_TICKETSETUNREAD );
				builderCreate.addParameter( MessageParameter.TICKET_ID, this.ticketId );
				// On success, handleAnswerMessage sets RESULT_OK, shows a toast and polls at once.
				sendMessage( builderCreate.create() );
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Stop task and trigger the loading of the ticket details.
	 */
	private void reloadTicket()
	{
		// The state is reset directly, without notifying listeners, so that loadTicketDetails does
		// not skip a reload requested during a running load. Polling is stopped and resumes when
		// the load answers.
		state = State.IDLE;
		lastTicketVersion = -1;
		stopTask( TASK_ID );
		loadTicketDetails();
	}

	@Override
	public AttachmentOpener getAttachmentOpener()
	{
		return attachmentOpener;
	}

	@Override
	public AttachmentManager getAttachmentManager()
	{
		return attachmentManager;
	}

	@Override
	public boolean runTask()
	{
		// A pending foreground load makes the poll skip its request for this round.
		if( state == State.LOADING )
		{
			return true; // in case task is already in loading state.
		}
		loadBackgroundTicketDetails();

		return true;
	}

	@Override
	public long getTaskInterval()
	{
		// Interval in milliseconds between background detail requests.
		return 60000; // check every minute if ticketDetails are updated.
	}

	@Override
	public TTSProvider getTTSProvider()
	{
		return ttsProvider;
	}

	@Override
	public boolean isStartDelayed()
	{
		return true;
	}

	/**
	 * Finds the step pager with the same four-step lookup as onActionModeStarted and passes the
	 * start on to it; nothing happens if no pager exists.
	 */
	@Override
	public void ttsStarted()
	{
		FragmentManager fm = getSupportFragmentManager();
		ReaStepPagerFragment flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
		if( flRD == null )
		{
			// on larger devices the ReaStepPagerFragment can be a tab
			flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
		}
		if( flRD == null )
		{
			TicketOverviewFragment frto = (TicketOverviewFragment)fm.findFragmentById( R.id.ticketdetailsscreen_fragment );
			if( frto != null )
			{
				fm = frto.getChildFragmentManager();
			}
			flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
			if( flRD == null )
			{
				// on larger devices the ReaStepPagerFragment can be a tab
				flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
			}
		}

		if( flRD != null )
		{
			flRD.ttsStarted();
		}
	}

	/**
	 * Same lookup as ttsStarted, forwarding the stop to the step pager when one exists.
	 */
	@Override
	public void ttsStopped()
	{
		FragmentManager fm = getSupportFragmentManager();
		ReaStepPagerFragment flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
		if( flRD == null )
		{
			// on larger devices the ReaStepPagerFragment can be a tab
			flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
		}
		if( flRD == null )
		{
			TicketOverviewFragment frto = (TicketOverviewFragment)fm.findFragmentById( R.id.ticketdetailsscreen_fragment );
			if( frto != null )
			{
				fm = frto.getChildFragmentManager();
			}
			flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment );
			if( flRD == null )
			{
				// on larger devices the ReaStepPagerFragment can be a tab
				flRD = (ReaStepPagerFragment)fm.findFragmentById( R.id.reasteppager_fragment_tab );
			}
		}

		if( flRD != null )
		{
			flRD.ttsStopped();
		}
	}
}
