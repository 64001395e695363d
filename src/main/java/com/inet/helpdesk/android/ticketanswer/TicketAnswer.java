/*
 * Lets the user write and send an answer to one ticket, passed in through the intent extras, with
 * a choice of sender, To and CC receivers, subject, effort and attachments. The activity registers
 * itself as a polling task whose runTask requests answer information from the server. Each
 * successful response fills the sender spinner, receivers and text, merges in any draft restored
 * in onCreate, and tracks the ticket version and permissions so a warning appears when either
 * changes. Typing in a receiver field sends email-user queries to the server and restarts a cursor
 * loader that filters locally stored users. Send validates the form, stops polling, shows a
 * progress overlay and sends the answer; back with unsent changes saves a draft instead.
 */
package com.inet.helpdesk.android.ticketanswer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AttachmentBaseAdapter;
import com.inet.helpdesk.android.attachment.AttachmentHelper;
import com.inet.helpdesk.android.attachment.AttachmentOpener;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.data.AddedAttachmentsWrapper;
import com.inet.helpdesk.android.data.Draft;
import com.inet.helpdesk.android.data.Effort;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.data.StringNormalizer;
import com.inet.helpdesk.android.dialogs.DiscardChangesDialog;
import com.inet.helpdesk.android.dialogs.HDEffortPickerDialog;
import com.inet.helpdesk.android.general.HDPollActivity;
import com.inet.helpdesk.android.general.PollingTask;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.AttachmentManager;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;
import com.inet.helpdesk.shared.rpc.RPCUtils;

import java.util.ArrayList;

/**
 * Screen for answering a ticket.
 */
public class TicketAnswer extends HDPollActivity implements PollingTask,
        LoaderManager.LoaderCallbacks<Cursor>, AttachmentHelper, HDEffortPickerDialog.EffortActivity {

    /**
     * Intent extra with the ticket id; onCreate falls back to -1 when it is missing.
     */
    public static final String DATA_SELECTED_TICKET = "DATA_SELECTED_TICKET";

    /**
     * Intent extra with the initial subject; it may be absent, so subject can become null.
     */
    public static final String DATA_SELECTED_SUBJECT = "DATA_SELECTED_SUBJECT";

    /**
     * Intent extra that chooses answer-all; it changes the title and is sent with every
     * answer-information request.
     */
    public static final String DATA_SELECTED_ANSWERALL = "DATA_SELECTED_ANSWERALL";

    /**
     * Id of the single cursor loader that supplies email-user suggestions to both receiver fields.
     */
    private static final int LOADER_EMAILUSERS = 1;

    /**
     * Id under which this activity is registered as polling task; stopTask, ensureTaskIsRunning
     * and executeNow below pass the literal 0, which is the same value.
     */
    private static final int TASK_ID = 0;

    private transient View                         senderLoading;

    private transient Spinner                      senderSpinner;

    private transient Button                       warningButton;

    private transient TextView                     warningLabel;

    private transient View                         warningContainer;

    private transient View                         actionPane;

    private transient Button                       actionSend;

    private transient Button                       actionDiscard;

    /**
     * Sender the server proposes; onBackPressed compares the spinner selection against it by user
     * name to detect a change.
     */
    private User                                   preferredSender;

    /**
     * Stays null until the first answer information carrying receivers arrives, so onBackPressed,
     * updateActionPane and onPrepareOptionsMenu use null as "form not loaded yet".
     */
    private ArrayList<User>                        senders;

    private transient EmailUserCursorAdapter       emailUserAdapter;

    private transient View                         progressContainer;

    private transient View                         progressPanel;

    private transient ProgressBar                  progressBar;

    private transient TextView                     progressLabel;

    private transient View                         progressErrorContainer;

    private transient TextView                     progressErrorLabel;

    private transient Button                       progressRetryButton;

    private transient View                         descriptionLoading;

    private transient EditText                     description;

    /**
     * Copied from the intent; sent with each answer-information request.
     */
    private boolean                                answerAll         = false;

    /**
     * Updated only when a response carries the flag; when true, sending is blocked until an effort
     * is chosen.
     */
    private boolean                                effortMandatory;

    /**
     * Last ticket version seen; -1 means no response has arrived yet, so the first version is
     * stored without marking the ticket as changed.
     */
    private int                                    lastTicketVersion = -1;

    private transient AttachmentOpener             attachmentOpener;

    private transient AttachmentManager            attachmentManager;

    private transient HDFeatures                   features;

    /**
     * Attachments chosen for this answer; shared with the attachment adapter, saved in drafts and
     * sent with the answer.
     */
    private ArrayList<SelectedAttachment>          addedAttachments  = new ArrayList<SelectedAttachment>();

    private transient LinearLayout                 attachmentsList;

    private transient AttachmentBaseAdapter        attachmentAdapter;

    /**
     * -1 when the intent carries no ticket id.
     */
    private int                                    ticketId          = -1;

    /**
     * Subject the form compares against on back; after a draft restore it holds the draft's
     * subject rather than the intent's.
     */
    private String                                 subject           = "";

    /**
     * Server-provided starting text; null until loaded, which updateContent uses to keep the
     * description and receiver fields hidden behind loading views.
     */
    private String                                 initialText;

    /**
     * To list as built from the server receivers only, without draft text; onBackPressed compares
     * the field against it.
     */
    private String                                 initialReceiversTo;

    /**
     * CC counterpart of initialReceiversTo.
     */
    private String                                 initialReceiversCC;

    private transient MultiAutoCompleteTextView    receiversToTv;

    private transient View                         receiversToLoading;

    private transient View                         receiversCCRow;

    private transient MultiAutoCompleteTextView    receiversCCTv;

    private transient View                         receiversCCLoading;

    private transient Button                       effortButton;

    private Effort                                 effort;

    private transient EditText                     tvSubject;

    /**
     * Set when sending was interrupted to ask for a mandatory effort; setEffort then resumes the
     * send.
     */
    private boolean                                sendAfterValueSet;

    /**
     * True when the last send error was a validation error; the error button then reads OK and
     * returns to editing instead of retrying.
     */
    private boolean                                progressValidationError      = false;

    /**
     * Message of the last send error; non-null makes fillContent show the error panel again.
     */
    private String                                 progressErrorMessage;

    /**
     * True from sendStep until a validation error is confirmed with OK; it locks the text and
     * disables send, discard and attachment actions.
     */
    private boolean                                isSendingStep     = false;

    /**
     * Set once a newer ticket version is seen; nothing in this class resets it, and it blocks
     * sending.
     */
    private boolean                                ticketHasChanged  = false;

    /**
     * Set when a later permissions update no longer allows answering; cleared again if a later
     * update allows it.
     */
    private boolean                                permissionsRemoved = false;

    /**
     * Latest permissions from the server; null before the first one, which hasSendPermission
     * treats as allowed.
     */
    private TicketPermissionsInfo                  permissionsInfo;

    /**
     * True if the cc field is visible.
     */
    private boolean                                ccVisible         = false;

    /**
     * Sender read from a draft; selectPreferredSender prefers it over the server's preferred
     * sender.
     */
    private User                                   restoredPreferredSender;

    /**
     * Draft for this ticket from onCreate; kept until the first response with receivers applies
     * it, then set to null.
     */
    private Draft                                  draft;

    /**
     * Search text of the last server email-user response; null before any, which forces a server
     * query.
     */
    private transient String                       lastConstraint    = null;

    /**
     * ASCII-normalized text currently typed; onCreateLoader builds its LIKE filter from it.
     */
    private transient String                       currentConstraint = null;

    /**
     * Result count of the last server email-user response; 50 or more forces a new query even when
     * the text only grows.
     */
    private transient int                          lastCount         = 0;

    /**
     * Sends a query email users request to the server.
     * 
     * @param searchQuery query to find emailusers
     */
    private void sendQueryRequest( final String searchQuery )
    {
        // Posted to the UI thread because the adapter's filter provider calls this from a
        // background filtering thread; the indeterminate indicator is hidden again when the query
        // response arrives.
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                setProgressBarIndeterminateVisibility( true );
                MessageBuilder message = new MessageBuilder( MessageType.RPC_QUERYEMAILUSERS );
                message.addParameter( MessageParameter.SEARCH_QUERY, searchQuery );
                sendMessage( message.create() );
            }
        } );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Created before the opener, which is given this manager.
        this.attachmentManager = new AttachmentManager( this );
        this.attachmentOpener = new AttachmentOpener( this, this.attachmentManager );
        Intent intent = getIntent();
        if( intent != null )
        {
            this.ticketId = intent.getIntExtra( DATA_SELECTED_TICKET, -1 );
            // May become null when the extra is absent; fillContent maps null to an empty subject
            // field.
            this.subject = intent.getStringExtra( DATA_SELECTED_SUBJECT );
            this.answerAll = intent.getBooleanExtra( DATA_SELECTED_ANSWERALL, false );
        }
        // Title is "#" plus the ticket id, then the answer or answer-all string, e.g. "#42 - "
        // followed by that text for ticket 42.
        setTitle( "#" + ticketId + " - " + getString( answerAll ? R.string.answerall : R.string.answer ) );
        setContentView( R.layout.view_ticket_answer );
        enableHomeBackButton( true );
        setProgressBarIndeterminateVisibility( false );
        this.features = new HDFeatures( getPreferencesManager() );
        // Views must be looked up before fillContent writes to them, and fillContent creates the
        // attachment adapter that the draft restore below notifies.
        extractViews();
        fillContent();
        /*
         * Load a draft if one exists
         */
        draft = Draft.loadDraft( this );
        if( draft != null )
        {
            // Only an answer draft for this same ticket is applied; any other draft is dropped.
            if( draft.isAnswerDraft() && draft.getTicketID() == ticketId )
            {
                // restore effort
                int minutes = draft.getIntValue( "DRAFT_EFFORT", -1 );
                if( minutes >= 0 )
                {
                    // Stored as total minutes, e.g. 135 becomes Effort(2, 15); a missing value
                    // reads as -1 and leaves effort unset.
                    effort = new Effort( minutes / 60, minutes % 60 );
                }
                // restore attachments
                String attachmentsJSON = draft.getStringValue( "DRAFT_ATTACHMENTS", null );
                if( attachmentsJSON != null )
                {
                    // Attachments are stored as JSON of the wrapper; a null parse result or an
                    // empty list adds nothing.
                    AddedAttachmentsWrapper wrapper = RPCUtils.fromJson( attachmentsJSON, AddedAttachmentsWrapper.class );
                    if( wrapper != null )
                    {
                        ArrayList<SelectedAttachment> attachments = wrapper.getAttachments();
                        if( attachments != null && attachments.size() > 0 )
                        {
                            this.addedAttachments.addAll( attachments );
                            this.attachmentAdapter.notifyDataSetChanged();
                        }
                    }
                }
                String restoredSubject = draft.getStringValue( "DRAFT_SUBJECT", "" );
                this.subject = restoredSubject;
                this.tvSubject.setText( restoredSubject != null ? restoredSubject : "" );
            }
            else
            {
                // draft belongs to another ticket, ignore it
                draft = null;
            }
            // remove the stored draft
            MessageBuilder messageBuilder = new MessageBuilder( MessageType.RPC_SAVE_DRAFT );
            // Runs for any loaded draft, matching or not, so the stored draft is consumed once
            // this screen opens.
            messageBuilder.addParameter( MessageParameter.DRAFT, null );
            sendMessage( messageBuilder.create() );
        }
        // At this point initialText is null and the spinner is usually empty, so loading views are
        // shown until the server answers.
        updateContent();
        updateActionPane();
        registerTask( TASK_ID, this );
        // Default result; only a successful send switches it to RESULT_OK.
        setResult( Activity.RESULT_CANCELED );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // initLoader reuses an existing loader with this id; later text changes restart it from
        // the filter provider.
        getSupportLoaderManager().initLoader( LOADER_EMAILUSERS, null, this );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish()
    {
        // clear actions cache
        MessageBuilder messageBuilder = new MessageBuilder( MessageType.RPC_CLEARCACHE );
        // Runs on every finish, whether after a successful send, a discard or no input.
        messageBuilder.addParameter( MessageParameter.CACHE, HDMobileDB.CACHE.ACTIONS );
        sendMessage( messageBuilder.create() );
        super.finish();
    }

    @Override
    public void onBackPressed()
    {
        // Nothing was loaded, so there is nothing worth saving as a draft.
        if( senders == null )
        {
            // Activity hasn't been loaded
            super.onBackPressed();
            return;
        }
        // get changed state
        String sdescription = this.description.getText().toString();
        // Blank text never counts as changed, even if it differs from initialText.
        boolean descriptionChanged = sdescription.trim().length() > 0 && !sdescription.equals( this.initialText );
        String sSubject = this.tvSubject.getText().toString();
        boolean subjectChanged = sSubject.trim().length() > 0 && !sSubject.equals( this.subject );
        String to = this.receiversToTv.getText().toString();
        // Exact string comparison, so even a reformatted but equal list counts as a change.
        boolean sendersChanged = !to.equals( this.initialReceiversTo );
        String cc = this.receiversCCTv.getText().toString();
        boolean ccChanged = !cc.equals( this.initialReceiversCC );
        User selectedUser = (User)this.senderSpinner.getSelectedItem();
        boolean senderChagned;
        // Compared by user name; with no preferred sender, any selection counts as a change.
        if( this.preferredSender != null )
        {
            senderChagned = !this.preferredSender.getUserName().equals(
                    selectedUser == null ? null : selectedUser.getUserName() );
        }
        else
        {
            senderChagned = selectedUser != null;
        }
        // Any changed field, or any added attachment, saves a draft; the draft is sent before
        // super.onBackPressed closes the screen.
        if( descriptionChanged || subjectChanged || senderChagned || sendersChanged || ccChanged
                || this.addedAttachments.size() > 0 )
        {
            // some user value has changed -> create a draft
            Draft draft = new Draft( this.ticketId );
            draft.setAnswerDraft();
            if( this.addedAttachments.size() > 0 )
            {
                // add added attachments
                AddedAttachmentsWrapper wrapper = new AddedAttachmentsWrapper();
                wrapper.setAttachments( this.addedAttachments );
                draft.addValue( "DRAFT_ATTACHMENTS", RPCUtils.toJson( wrapper ) );
            }
            // add some values to the draft
            draft.addValue( "DRAFT_DESCRIPTION", sdescription );
            draft.addValue( "DRAFT_SUBJECT", sSubject );
            draft.addValue( "DRAFT_TO", to );
            draft.addValue( "DRAFT_CC", cc );
            draft.addValue( "DRAFT_SENDER", RPCUtils.toJson( selectedUser ) );
            // Caret position of the description, restored after the draft text is set in
            // handleAnswerMessage.
            draft.addValue( "DRAFT_CURSOR_POS", Integer.toString( this.description.getSelectionStart() ) );
            int effortMinutes = 0;
            if( this.effort != null )
            {
                // Effort is stored as total minutes, e.g. 2 h 15 min gives 135; it is omitted when
                // unset, and onCreate then reads -1.
                effortMinutes = this.effort.getHours() * 60 + this.effort.getMinutes();
                draft.addValue( "DRAFT_EFFORT", String.valueOf( effortMinutes ) );
            }
            MessageBuilder messageBuilder = new MessageBuilder( MessageType.RPC_SAVE_DRAFT );
            messageBuilder.addParameter( MessageParameter.DRAFT, draft );
            sendMessage( messageBuilder.create() );
        }
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // only the lower 16 bits contain the request code
        int request = requestCode & 0xffff;
        super.onActivityResult( request, resultCode, data );
        // Only a successful result for request code 5002 adds an attachment; other results just
        // reach the base class.
        if( resultCode == Activity.RESULT_OK && request == 5002 )
        {
            SelectedAttachment attachment = null;
            Uri uri = data != null ? data.getData() : null;
            // When the result carries no URI, the manager's current photo URI is used instead.
            if( uri == null )
            {
                // fall back to the URI of the current photo
                uri = this.attachmentManager.getCurrentPhotoURI();
            }
            try
            {
                // Any failure while reading the URI leaves attachment null, which shows the
                // invalid-attachment toast below.
                attachment = this.attachmentManager.getAttachmentInformation( uri );
            }
            catch( Throwable e )
            {
                // attachment could not be read
            }
            if( attachment != null )
            {
                // Runs before adding, so the new name is checked against the attachments already
                // in the list.
                this.attachmentManager.ensureUniqueName( attachment, this.addedAttachments );
                this.addedAttachments.add( attachment );
                this.attachmentAdapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText( getApplicationContext(), R.string.invalid_attachment, Toast.LENGTH_SHORT ).show();
                HDLog.i( "FAILED ADDING ATTACHMENT URI: " + uri );
            }
        }
    }

    /**
     * Extract UI elements.
     */
    private void extractViews()
    {
        this.tvSubject = (EditText)findViewById( R.id.answer_subject );
        this.effortButton = (Button)findViewById( R.id.answer_effort );
        this.attachmentsList = (LinearLayout)findViewById( R.id.answer_attachment_container );
        this.description = (EditText)findViewById( R.id.answer_description );
        this.descriptionLoading = findViewById( R.id.answer_description_loading );
        this.progressContainer = findViewById( R.id.progress_container );
        this.progressPanel = findViewById( R.id.progress_panel );
        this.progressBar = (ProgressBar)findViewById( R.id.edit_progressbar );
        this.progressLabel = (TextView)findViewById( R.id.edit_progresslabel );
        this.progressErrorContainer = findViewById( R.id.progress_error_container );
        this.progressErrorLabel = (TextView)findViewById( R.id.progress_error );
        this.progressRetryButton = (Button)findViewById( R.id.progress_retry );
        this.warningContainer = findViewById( R.id.warning_container );
        this.warningLabel = (TextView)findViewById( R.id.warning );
        this.warningButton = (Button)findViewById( R.id.warning_reload );
        this.senderSpinner = (Spinner)findViewById( R.id.answer_sender );
        this.senderLoading = findViewById( R.id.answer_sender_loading );
        this.actionPane = findViewById( R.id.action_pane );
        this.actionSend = (Button)findViewById( R.id.action_send );
        this.actionDiscard = (Button)findViewById( R.id.action_discard );
        UserArrayAdapter senderAdapter = new UserArrayAdapter( this );
        // On first creation senders is still null and the spinner starts empty;
        // handleAnswerMessage fills it later.
        if( this.senders != null )
        {
            for( User user : this.senders )
            {
                senderAdapter.add( user );
            }
        }
        this.senderSpinner.setAdapter( senderAdapter );
        // Does nothing while senders is null.
        selectPreferredSender();
        // create adapter
        this.emailUserAdapter = new EmailUserCursorAdapter( this );
        this.emailUserAdapter.setFilterQueryProvider( new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery( CharSequence constraint )
            {
                // Runs on the filtering thread; a null constraint is treated as empty text.
                String searchText = constraint == null ? "" : constraint.toString();
                // strip '<' and '>' of names
                searchText = searchText.replace( "<", "" ).replace( ">", "" );
                // A server query is needed when none was answered yet, or when the text differs
                // and is either not an extension of the last query or that query returned 50 or
                // more hits. Example: last "mei" with 12 hits, typing "meie" only refilters
                // locally; typing "me" queries again.
                boolean reload = TicketAnswer.this.lastConstraint == null
                        || !searchText.equals( TicketAnswer.this.lastConstraint )
                                && ( !searchText.startsWith( TicketAnswer.this.lastConstraint )
                                        || TicketAnswer.this.lastCount >= 50 );
                // Stored before the loader restart below so onCreateLoader builds its filter from
                // this text.
                TicketAnswer.this.currentConstraint = StringNormalizer.removeNonASCII( searchText );
                // Empty text never reaches the server.
                if( reload && searchText.length() > 0 )
                {
                    sendQueryRequest( searchText );
                }
                // The restarted loader delivers its cursor later through onLoadFinished; until
                // then the adapter's current cursor is returned, or null if it is missing or
                // already closed. Loaders are restarted on the UI thread only.
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getSupportLoaderManager().restartLoader( LOADER_EMAILUSERS, null, TicketAnswer.this );
                    }
                } );
                Cursor cursor = TicketAnswer.this.emailUserAdapter.getCursor();
                if( cursor != null && !cursor.isClosed() )
                {
                    return cursor;
                }
                return null;
            }
        } );
        // receivers
        this.receiversToTv = (MultiAutoCompleteTextView)findViewById( R.id.answer_to );
        this.receiversToLoading = findViewById( R.id.answer_to_loading );
        // Suggestions start after two typed characters in the current token.
        this.receiversToTv.setThreshold( 2 );
        // Lets the field hold several addresses separated by ',' or ';'.
        this.receiversToTv.setTokenizer( new SemicolonTokenizer() );
        this.receiversToTv.setAdapter( this.emailUserAdapter );
        // cc
        this.receiversCCRow = findViewById( R.id.answer_row_cc );
        this.receiversCCTv = (MultiAutoCompleteTextView)findViewById( R.id.answer_cc );
        this.receiversCCLoading = findViewById( R.id.answer_cc_loading );
        this.receiversCCTv.setThreshold( 2 );
        this.receiversCCTv.setTokenizer( new SemicolonTokenizer() );
        // Both receiver fields share one adapter and therefore one loader and one constraint.
        this.receiversCCTv.setAdapter( this.emailUserAdapter );
        // use the primary light text color for the receiver fields
        int primTextColor = getResources().getColor( android.R.color.primary_text_light );
        this.receiversToTv.setTextColor( primTextColor );
        this.receiversCCTv.setTextColor( primTextColor );
    }

    /**
     * Select the preferred sender in the spinner.
     */
    private void selectPreferredSender()
    {
        // A sender restored from a draft takes priority over the server's preferred sender.
        User user = this.restoredPreferredSender != null ? this.restoredPreferredSender : this.preferredSender;
        if( user != null && this.senders != null )
        {
            int selectedIdx = -1;
            // The loop does not stop at a match, so with duplicate user names the last one is
            // selected.
            for( int i = 0; i < this.senders.size(); i++ )
            {
                User currentUser = this.senders.get( i );
                if( currentUser.getUserName().equals( user.getUserName() ) )
                {
                    selectedIdx = i;
                }
            }
            // Without a match the spinner keeps its current selection.
            if( selectedIdx != -1 )
            {
                this.senderSpinner.setSelection( selectedIdx );
            }
        }
    }

    /**
     * Fill UI text with content.
     */
    private void fillContent()
    {
        // Locks the text and shows the progress overlay when a send is already in progress.
        if( this.isSendingStep )
        {
            this.description.setEnabled( false );
            this.description.setFocusable( false );
            this.description.setFocusableInTouchMode( false );
            this.progressContainer.setVisibility( View.VISIBLE );
        }
        this.progressLabel.setText( R.string.loadingmessage_answering );
        // Redraws a stored send error; the "ok" tag tells onRetrySendClicked to return to editing
        // rather than resend.
        if( this.progressErrorMessage != null )
        {
            // enable retry button
            if( this.progressValidationError )
            {
                this.progressRetryButton.setText( R.string.ok );
                this.progressRetryButton.setTag( "ok" );
            }
            else
            {
                this.progressRetryButton.setText( R.string.retry );
                this.progressRetryButton.setTag( null );
            }
            this.progressErrorLabel.setText( this.progressErrorMessage );
            this.progressErrorContainer.setVisibility( View.VISIBLE );
            this.progressPanel.setVisibility( View.GONE );
        }

        // Without the attachments feature no adapter is created and the list stays hidden.
        if( !this.features.hasAttachments() )
        {
            this.attachmentsList.setVisibility( View.GONE );
        }
        else
        {
            this.attachmentAdapter = new AttachmentBaseAdapter( this, this.addedAttachments, this.attachmentsList );
            this.attachmentAdapter.notifyDataSetChanged();
        }
        // Subject may be null when the intent had no subject extra.
        this.tvSubject.setText( this.subject == null ? "" : this.subject );

        this.description.setText( this.initialText != null ? this.initialText : "" );
        // Restores a CC row the user or the server had opened.
        if( this.ccVisible )
        {
            this.receiversCCRow.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Updates the UI.
     */
    private void updateContent()
    {
        // The sender spinner stays hidden behind its loading view until the adapter holds at least
        // one user.
        boolean hasSenders = ( (UserArrayAdapter)this.senderSpinner.getAdapter() ).getCount() > 0;
        this.senderSpinner.setVisibility( hasSenders ? View.VISIBLE : View.GONE );
        this.senderLoading.setVisibility( hasSenders ? View.GONE : View.VISIBLE );
        // initialText is set to at least "" once answer information arrives, so non-null means the
        // form data is loaded.
        boolean validReceivers = this.initialText != null;
        this.description.setVisibility( validReceivers ? View.VISIBLE : View.GONE );
        this.descriptionLoading.setVisibility( validReceivers ? View.GONE : View.VISIBLE );
        if( validReceivers )
        {
            this.description.requestFocusFromTouch();
        }
        this.receiversToTv.setVisibility( validReceivers ? View.VISIBLE : View.GONE );
        this.receiversToLoading.setVisibility( validReceivers ? View.GONE : View.VISIBLE );
        this.receiversCCTv.setVisibility( validReceivers ? View.VISIBLE : View.GONE );
        this.receiversCCLoading.setVisibility( validReceivers ? View.GONE : View.VISIBLE );
        // Unset effort shows empty when mandatory and "--:--" when optional; a set effort shows
        // its own text.
        this.effortButton.setText( this.effort == null ? this.effortMandatory ? "" : "--:--" : this.effort.toString() );
        // A ticket change wins over removed permissions for the message; the reload button is
        // shown only for removed permissions.
        final boolean warningVisible = this.ticketHasChanged || this.permissionsRemoved;
        if( warningVisible )
        {
            this.warningLabel.setText( getString( this.ticketHasChanged ? R.string.ticket_changed_message_answer
                    : R.string.ticket_notanswerable_message ) );
            this.warningButton.setVisibility( this.ticketHasChanged ? View.GONE : View.VISIBLE );
            this.warningContainer.setVisibility( View.VISIBLE );
        }
        else
        {
            this.warningContainer.setVisibility( View.GONE );
        }
    }

    @Override
    public void handleAnswerMessage( final Message msg, MessageType type )
    {
        if( type == MessageType.RPC_TICKETANSWERINFORMATION )
        {
            // msg.what is an index into MessageType, telling success from other response kinds.
            MessageType responseType = MessageType.values()[msg.what];
            if( MessageType.SUCCESS == responseType )
            {
                // remove error overlay
                showErrorOverlay( null );

                Integer version = MessageBuilder.getParameter( msg, MessageParameter.LAST_TICKET_VERSION, Integer.class );
                if( version != null )
                {
                    // ticket was changed. disable answer button
                    if( version != this.lastTicketVersion && this.lastTicketVersion != -1 )
                    {
                        this.ticketHasChanged = true;
                        rebuildOptionsMenu();
                        updateContent();
                    }
                    this.lastTicketVersion = version;
                }

                // Missing in a response leaves the previous value in place.
                Boolean effortMandatory = MessageBuilder.getParameter( msg, MessageParameter.EFFORT_MANDATORY,
                        Boolean.class );
                if( effortMandatory != null )
                {
                    this.effortMandatory = effortMandatory;
                }

                // The form is filled only from responses that carry a To list; each such response
                // sets the text and receivers again.
                ArrayList<User> receivers = MessageBuilder.getParameter( msg, MessageParameter.RECEIVERS_TO, ArrayList.class );
                if( receivers != null )
                {
                    this.preferredSender = MessageBuilder.getParameter( msg, MessageParameter.PREFERRED_SENDER,
                            User.class );
                    this.senders = MessageBuilder.getParameter( msg, MessageParameter.SENDERS, ArrayList.class );
                    UserArrayAdapter senderAdapter = (UserArrayAdapter)this.senderSpinner.getAdapter();
                    // Notification is paused while the adapter is cleared and refilled, then sent
                    // once after the loop.
                    senderAdapter.setNotifyOnChange( false );
                    senderAdapter.clear();
                    if( this.senders != null )
                    {
                        for( User user : this.senders )
                        {
                            senderAdapter.add( user );
                        }
                    }
                    senderAdapter.notifyDataSetChanged();
                    /*
                     * Read preferred sender from draft to give a hint to selectPreferredSender 
                     */
                    if( this.draft != null )
                    {
                        String restoredPrefSender = this.draft.getStringValue( "DRAFT_SENDER", null );
                        if( restoredPrefSender != null )
                        {
                            this.restoredPreferredSender = RPCUtils.fromJson( restoredPrefSender, User.class );
                        }
                    }
                    // Needs both senders and any draft sender set above.
                    selectPreferredSender();

                    // set text
                    this.initialText = MessageBuilder.getParameter( msg, MessageParameter.ENTERED_TEXT, String.class );
                    // Guarantees non-null, so updateContent treats the form as loaded even when
                    // the server sends no text.
                    if( this.initialText == null )
                    {
                        this.initialText = "";
                    }

                    if( this.draft != null )
                    {
                        this.description.setText( this.draft.getStringValue( "DRAFT_DESCRIPTION", "" ) );
                        final int cursorPos = this.draft.getIntValue( "DRAFT_CURSOR_POS", 0 );
                        // Two nested posts defer setSelection by two passes of the UI message
                        // queue, after work queued by setText.
                        this.description.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                TicketAnswer.this.description.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        TicketAnswer.this.description.setSelection( cursorPos );
                                    }
                                } );
                            }
                        } );
                    }
                    else
                    {
                        this.description.setText( this.initialText );
                        this.description.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                TicketAnswer.this.description.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        TicketAnswer.this.description.setSelection( 0 );
                                    }
                                } );
                            }
                        } );
                    }

                    // build receivers
                    String draftTo = this.draft != null ? this.draft.getStringValue( "DRAFT_TO", null ) : null;
                    // Built without draft text so onBackPressed compares the field against the
                    // server list alone.
                    this.initialReceiversTo = convertToAddressString( receivers, null );
                    // Draft text comes first; server receivers already contained in it are not
                    // added twice.
                    this.receiversToTv.setText( convertToAddressString( receivers, draftTo ) );
                    ArrayList<User> ccReceivers = MessageBuilder
                            .getParameter( msg, MessageParameter.RECEIVERS_CC, ArrayList.class );
                    String draftCc = this.draft != null ? this.draft.getStringValue( "DRAFT_CC", null ) : null;
                    this.initialReceiversCC = convertToAddressString( ccReceivers, null );
                    String receiversCCStr = convertToAddressString( ccReceivers, draftCc );
                    this.receiversCCTv.setText( receiversCCStr );
                    // show cc for ticket answer
                    if( receiversCCStr != null && receiversCCStr.length() > 0 )
                    {
                        this.receiversCCRow.setVisibility( View.VISIBLE );
                        this.ccVisible = true;
                    }
                    // The draft is applied and announced only once; later responses use server
                    // data only.
                    if( this.draft != null )
                    {
                        Toast.makeText( this, R.string.draftRestored, Toast.LENGTH_SHORT ).show();
                        this.draft = null;
                    }
                    updateContent();
                    rebuildOptionsMenu();
                }
                setProgressBarIndeterminateVisibility( false );

                // Get allowed actions
                TicketPermissionsInfo info = MessageBuilder.getParameter( msg, MessageParameter.TICKET_PERMISSIONS_INFO,
                        TicketPermissionsInfo.class );
                // Only a changed permissions object triggers an update.
                if( info != null && !info.equals( this.permissionsInfo ) )
                {
                    TicketPermissionsInfo oldInfo = this.permissionsInfo;
                    this.permissionsInfo = info;
                    // The first permissions object, or one arriving while sending, never changes
                    // permissionsRemoved; later ones set or clear it.
                    if( oldInfo != null && !this.isSendingStep )
                    {
                        if( !hasSendPermission() )
                        {
                            this.permissionsRemoved = true;
                        }
                        else
                        {
                            this.permissionsRemoved = false;
                        }
                    }
                    rebuildOptionsMenu();
                    updateContent();
                }

                // An empty sender list shows an overlay; a null list does not.
                if( this.senders != null && this.senders.size() == 0 )
                {
                    showErrorOverlay( getString( R.string.noSenders ) );
                }

            }
        }
        if( type == MessageType.RPC_QUERYEMAILUSERS )
        {
            MessageType responseType = MessageType.values()[msg.what];
            if( MessageType.SUCCESS == responseType )
            {
                this.lastCount = MessageBuilder.getParameter( msg, MessageParameter.SEARCH_RESULT_COUNT, Integer.class );
                // Stored from the server's response, so the filter's reload decision compares
                // against what was actually answered.
                this.lastConstraint = MessageBuilder.getParameter( msg, MessageParameter.SEARCH_QUERY, String.class );
                setProgressBarIndeterminateVisibility( false );
                Boolean moreResults = MessageBuilder.getParameter( msg, MessageParameter.MORE_DATA, Boolean.class );
                // The server signals more data, so the same query is sent again.
                if( Boolean.TRUE.equals( moreResults ) )
                {
                    // get more results
                    sendQueryRequest( this.lastConstraint );
                }
            }
        }
        if( type == MessageType.RPC_TICKETSENDANSWERSTEP )
        {
            MessageType responseType = MessageType.values()[msg.what];
            if( MessageType.SUCCESS == responseType )
            {
                // Success ends the screen with RESULT_OK; finish also clears the actions cache.
                setResult( Activity.RESULT_OK );
                Toast.makeText( this, getString( R.string.ticket_answering_successful ), Toast.LENGTH_SHORT ).show();
                finish();
            }
            if( MessageType.PROGRESS == responseType )
            {
                Integer progressParam = MessageBuilder.getParameter( msg, MessageParameter.PROGRESS_VALUE,
                        Integer.class );
                String messageParam = MessageBuilder.getParameter( msg, MessageParameter.PROGRESS_MESSAGE, String.class );
                if( progressParam != null )
                {
                    int progress = progressParam;
                    // Values below 100 show as determinate progress, e.g. 40; 100 or more switches
                    // to an indeterminate bar.
                    this.progressBar.setIndeterminate( progress < 100 ? false : true );
                    this.progressBar.setProgress( progress );
                }
                if( messageParam != null )
                {
                    this.progressLabel.setText( messageParam );
                }
            }
        }
    }

    /**
     * Appends a list of User to a String builder
     * 
     * @param receivers receivers to append
     * @param text text to append to. Can be null
     * @return appended String
     */
    private String convertToAddressString( ArrayList<User> receivers, String text )
    {
        StringBuilder result = new StringBuilder();
        if( text != null )
        {
            text = text.trim();
            if( text.endsWith( "," ) )
            {
                text = text.substring( 0, text.length() - 1 );
            }
            result.append( text );
        }
        if( receivers != null )
        {
            for( User user : receivers )
            {
                StringBuilder currentUser = new StringBuilder();
                // Users with a display name become "Name <mail>", others just "mail".
                String name = user.getDisplayName();
                String eMail = getEmailOfUser( user );
                if( name != null && name.length() > 0 )
                {
                    currentUser.append( name );
                    currentUser.append( " <" );
                    currentUser.append( eMail );
                    currentUser.append( '>' );
                }
                else
                {
                    currentUser.append( eMail );
                }
                // Skipped when its formatted entry already occurs anywhere inside the given text,
                // as a plain substring check.
                boolean addUser = text == null || !text.contains( currentUser.toString() );
                if( addUser )
                {
                    // Entries are joined with ", "; with null receivers the result is just the
                    // cleaned text, or "" when both are null.
                    if( result.length() > 0 )
                    {
                        result.append( ", " );
                    }
                    result.append( currentUser );
                }
            }
        }
        return result.toString();
    }

    private String getEmailOfUser( User user )
    {
        if( user != null )
        {
            String[] mails = user.getValue( Field.USERDATA_EMAIL, String[].class );
            if( mails != null )
            {
                // Only the first address is used, trimmed; a null user or no address array yields
                // "".
                return mails[0].trim();
            }
        }
        return "";
    }

    @Override
    public void handleError( String error, MessageType type, int id, boolean validationError )
    {
        if( type == MessageType.RPC_TICKETANSWERINFORMATION )
        {
            setProgressBarIndeterminateVisibility( false );
            if( id != this.ticketId )
            {
                // overlay error message
                showErrorOverlay( error );
            }
        }
        if( type == MessageType.RPC_TICKETSENDANSWERSTEP )
        {
            setProgressBarIndeterminateVisibility( false );
            // Error state is stored so fillContent can rebuild the panel; the "ok" tag marks a
            // validation error.
            this.progressValidationError = validationError;
            this.progressErrorMessage = error;
            if( validationError )
            {
                this.progressRetryButton.setText( R.string.ok );
                this.progressRetryButton.setTag( "ok" );
            }
            else
            {
                this.progressRetryButton.setText( R.string.retry );
                this.progressRetryButton.setTag( null );
            }
            this.progressErrorLabel.setText( this.progressErrorMessage );
            this.progressErrorContainer.setVisibility( View.VISIBLE );
            this.progressPanel.setVisibility( View.GONE );
        }
    }

    /**
     * Load the ticket answer information
     */
    private void loadAnswerInformation()
    {
        setProgressBarIndeterminateVisibility( true );
        MessageBuilder message = new MessageBuilder( MessageType.RPC_TICKETANSWERINFORMATION );
        message.addParameter( MessageParameter.TICKET_ID, this.ticketId );
        // Sends -1 on the first request, before any version is known.
        message.addParameter( MessageParameter.LAST_TICKET_VERSION, this.lastTicketVersion );
        message.addParameter( MessageParameter.ANSWERALL, this.answerAll );
        sendMessage( message.create() );
    }

    @Override
    public boolean runTask()
    {
        loadAnswerInformation();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        if( LOADER_EMAILUSERS == id )
        {
            // Email users come from the app's content provider, addressed by the EMAILUSERS type
            // name.
            Uri uri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.EMAILUSERS.name() );
            if( this.currentConstraint != null )
            {
                // split constraint into words and search for each word
                StringBuilder selection = new StringBuilder();
                // Each whitespace-separated word must occur in the normalized column. Example:
                // "john smi" gives "normalized LIKE ? AND normalized LIKE ?" with "%john%" and
                // "%smi%". An empty constraint yields "%%", which matches every row.
                String[] parts = this.currentConstraint.split( "\\s+" );
                ArrayList<String> selectionArgs = new ArrayList<String>();
                for( String part : parts )
                {
                    if( selection.length() > 0 )
                    {
                        selection.append( " AND " );
                    }
                    // add wildcards around each word
                    selection.append( "normalized LIKE ?" );
                    selectionArgs.add( '%' + part + '%' );
                }
                return new CursorLoader( this, uri, null, selection.toString(),
                        selectionArgs.toArray( new String[selectionArgs.size()] ), null );
            }
            // No constraint yet means all stored email users are loaded.
            return new CursorLoader( this, uri, null, null, null, null );
        }
        return null;
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
    {
        if( LOADER_EMAILUSERS == loader.getId() )
        {
            // The loader owns the cursor, so the adapter only switches to it.
            this.emailUserAdapter.swapCursor( cursor );
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        if( LOADER_EMAILUSERS == loader.getId() )
        {
            // The loader is about to drop its cursor, so the adapter must stop using it.
            this.emailUserAdapter.swapCursor( null );
            updateContent();
        }
    }

    /**
     * Opens the effort picker dialog.
     * 
     * @param v view that is clicked.
     */
    public void onEffortClicked( View v )
    {
        // The current effort, possibly null, is passed as a dialog argument; the picker reports
        // the choice back through setEffort.
        DialogFragment dialog = HDEffortPickerDialog.newInstance( null );
        Bundle args = new Bundle();
        args.putSerializable( "DATA_EFFORT", this.effort );
        dialog.setArguments( args );
        dialog.show( getSupportFragmentManager(), "setEffort" );
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.android.dialogs.HDEffortPickerDialog.EffortActivity#setEffort(com.inet.helpdesk.android.data.Effort, java.lang.String)
     */
    @Override
    public void setEffort( Effort effort, String details )
    {
        this.effort = effort;
        updateContent();
        // Resumes a send that stopped for a mandatory effort; a null effort does not send and
        // leaves the flag set, so a later non-null choice still sends.
        if( effort != null && this.sendAfterValueSet )
        {
            onSendClicked( null );
        }
    }

    public void onReloadClicked( View v )
    {
        showErrorOverlay( null );
        // Clears the overlay and runs polling task 0 at once to reload answer information.
        executeNow( 0 );
    }

    /**
     * Handle a click on the retry button in the error-page.
     * 
     * @param view view that is clicked.
     */
    public void onRetrySendClicked( View view )
    {
        // OK after a validation error returns to editing: the overlay closes, the text is unlocked
        // and polling, stopped in sendStep, is restarted.
        if( "ok".equals( view.getTag() ) )
        {
            this.progressErrorMessage = null;
            this.progressValidationError = false;
            this.progressErrorLabel.setText( "" );
            this.progressErrorContainer.setVisibility( View.GONE );
            this.progressContainer.setVisibility( View.GONE );
            this.progressPanel.setVisibility( View.VISIBLE );
            this.progressLabel.setText( R.string.loadingmessage_answering );
            this.progressBar.setProgress( 0 );
            this.progressBar.setIndeterminate( true );
            this.description.setEnabled( true );
            this.isSendingStep = false;
            this.description.setError( null );
            ensureTaskIsRunning( 0 );
            setProgressBarIndeterminateVisibility( false );
            rebuildOptionsMenu();
        }
        else
        {
            // Any other error resends immediately without the fade animation; the progress
            // container stays visible.
            this.progressValidationError = false;
            this.progressErrorMessage = null;
            this.progressErrorLabel.setText( "" );
            this.progressErrorContainer.setVisibility( View.GONE );
            this.progressPanel.setVisibility( View.VISIBLE );
            this.progressLabel.setText( R.string.loadingmessage_answering );
            this.progressBar.setProgress( 0 );
            this.progressBar.setIndeterminate( true );
            sendStep( false );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.android.general.HDActivity#rebuildOptionsMenu()
     */
    @Override
    public void rebuildOptionsMenu()
    {
        super.rebuildOptionsMenu();
        // Keeps the pre-Honeycomb action buttons in step with the menu state.
        updateActionPane();
    }

    /**
     * Forwards the enabled state of the menu items to the action pane buttons for Android < 3.0.
     */
    private void updateActionPane()
    {
        // Below Honeycomb the action pane holds send and discard; on newer versions it is hidden
        // and onPrepareOptionsMenu enables the menu items instead.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        {
            this.actionPane.setVisibility( View.VISIBLE );
            this.actionDiscard.setEnabled( !this.isSendingStep );
            User user = this.senders != null ? (User)this.senderSpinner.getSelectedItem() : null;
            // Same send condition as the menu item: a sender selected, answering allowed, no newer
            // ticket version, no permissions removed.
            this.actionSend.setEnabled( user != null && hasSendPermission() && !this.ticketHasChanged
                    && !this.permissionsRemoved );
        }
        else
        {
            this.actionPane.setVisibility( View.GONE );
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        User user = this.senders != null ? (User)this.senderSpinner.getSelectedItem() : null;
        // Send requires a selected sender, permission, an unchanged ticket and unremoved
        // permissions, and applies only on Honeycomb and later where the action pane is hidden.
        disableMenuItem( menu, R.id.menu_send,
                user != null && hasSendPermission() && !this.ticketHasChanged && !this.permissionsRemoved
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB );
        // Attachments need the feature, loaded permissions that allow answering, and no send in
        // progress.
        disableMenuItem( menu, R.id.menu_addattachment,
                this.isSendingStep || this.permissionsInfo == null || !this.permissionsInfo.isAnswerable()
                        || !this.features.hasAttachments() ? false : true );
        disableMenuItem( menu, R.id.menu_discard, !this.isSendingStep && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB );
        // Add CC is turned off once the CC row is visible.
        disableMenuItem( menu, R.id.menu_addcc, this.receiversCCRow.getVisibility() == View.VISIBLE ? false : true );
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Checks if the user has the send permission.
     * 
     * @return if send permission
     */
    private boolean hasSendPermission()
    {
        // A send in progress always denies; otherwise missing permissions info counts as allowed.
        boolean hasSendPermission = !this.isSendingStep;
        return hasSendPermission & ( this.permissionsInfo != null ? this.permissionsInfo.isAnswerable() : true );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Menu items appear in this inflation order.
        getMenuInflater().inflate( R.menu.send, menu );
        getMenuInflater().inflate( R.menu.discard, menu );
        getMenuInflater().inflate( R.menu.addattachmentvisible, menu );
        getMenuInflater().inflate( R.menu.add_cc, menu );
        getMenuInflater().inflate( R.menu.settings, menu );
        getMenuInflater().inflate( R.menu.help, menu );
        return super.onCreateOptionsMenu( menu );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
            case R.id.menu_send:
            {
                onSendClicked( null );
                break;
            }
            case R.id.menu_addattachment:
            {
                this.attachmentManager.showAttachmentsSelector( this.addedAttachments );
                break;
            }
            case R.id.menu_discard:
            {
                onDiscardClicked( null );
                break;
            }
            // Opens the CC row and moves focus there; like the other items it then reaches the
            // base class.
            case R.id.menu_addcc:
            {
                this.receiversCCRow.setVisibility( View.VISIBLE );
                this.ccVisible = true;
                this.receiversCCTv.requestFocus();
            }
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Handle the click on the send button.
     * 
     * @param v view that is clicked.
     */
    public void onSendClicked( View v )
    {
        // Cleared first; only the effort branch below sets it again.
        this.sendAfterValueSet = false;
        String sdescription = this.description.getText().toString();
        boolean receiversError = this.receiversToTv.getText() == null || this.receiversToTv.getText().length() == 0;
        // Text under two characters is rejected, e.g. "k" fails and "ok" passes.
        boolean tooShort = sdescription.length() < 2;
        boolean effortRequired = this.effortMandatory && this.effort == null;
        // Checks run in order: receivers, then effort, then text length, and only the first
        // failing one is reported.
        if( receiversError )
        {
            this.receiversToTv.requestFocusFromTouch();
            InputMethodManager mgr = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
            mgr.showSoftInput( this.description, 0 );
            this.receiversToTv.setError( getString( R.string.receiver_required_title ) );
        }
        else if( effortRequired )
        {
            // The effort picker opens and a chosen effort continues the send through setEffort.
            this.sendAfterValueSet = true;
            onEffortClicked( null );
            Toast.makeText( this, R.string.effort_required_message, Toast.LENGTH_LONG ).show();
        }
        else if( tooShort )
        {
            this.description.requestFocusFromTouch();
            InputMethodManager mgr = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
            mgr.showSoftInput( this.description, 0 );
            this.description.setError( getString( R.string.text_required_message ) );
        }
        else
        {
            sendStep( true );
        }
    }

    /**
     * Handle the click on the discard button.
     * 
     * @param v view that is clicked.
     */
    public void onDiscardClicked( View v )
    {
        // Only blank text and no attachments finish at once; changed subject or receivers alone do
        // not prompt.
        boolean noInput = this.description.getText().toString().trim().length() <= 0
                && this.addedAttachments.size() <= 0;
        if( noInput )
        {
            finish();
        }
        else
        {
            DiscardChangesDialog.newInstance().show( getSupportFragmentManager(), "discardChanges" );
        }
    }

    /**
     * Start the sending procedure.
     * 
     * @param animate true, if animate. False otherwise.
     */
    private void sendStep( boolean animate )
    {
        this.description.clearFocus();
        this.description.setEnabled( false );
        this.isSendingStep = true;
        this.description.setError( null );
        // Polling stops during sending; only the OK branch of onRetrySendClicked restarts it.
        this.stopTask( 0 );
        setProgressBarIndeterminateVisibility( true );
        // Rebuilt after isSendingStep is set, so send, discard and add-attachment become disabled.
        rebuildOptionsMenu();
        if( animate )
        {
            Animation anim = AnimationUtils.loadAnimation( this, R.anim.enter_fade );
            // The animated path sends the request only when the 500 ms fade ends.
            anim.setDuration( 500 );
            anim.setAnimationListener( new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart( Animation animation )
                {
                    TicketAnswer.this.progressContainer.setVisibility( View.VISIBLE );
                }

                @Override
                public void onAnimationRepeat( Animation animation )
                {
                }

                @Override
                public void onAnimationEnd( Animation animation )
                {
                    sendSendStepMessage();
                }
            } );
            this.progressContainer.startAnimation( anim );
        }
        else
        {
            this.progressContainer.setVisibility( View.VISIBLE );
            sendSendStepMessage();
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.android.attachment.AttachmentHelper#getAttachmentOpener()
     */
    @Override
    public AttachmentOpener getAttachmentOpener()
    {
        return this.attachmentOpener;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.android.attachment.AttachmentHelper#getAttachmentManager()
     */
    @Override
    public AttachmentManager getAttachmentManager()
    {
        return this.attachmentManager;
    }

    /**
     * Sends the send ticket request to the server.
     */
    private void sendSendStepMessage()
    {
        MessageBuilder message = new MessageBuilder( MessageType.RPC_TICKETSENDANSWERSTEP );
        message.addParameter( MessageParameter.TICKET_ID, this.ticketId );
        // Effort is sent as total minutes, 0 when unset, e.g. 1 h 30 min gives 90.
        int effortMinutes = this.effort == null ? 0 : this.effort.getHours() * 60 + this.effort.getMinutes();
        message.addParameter( MessageParameter.EFFORT, effortMinutes );
        message.addParameter( MessageParameter.ENTERED_TEXT, this.description.getText().toString() );
        message.addParameter( MessageParameter.ADDED_ATTACHMENTS, this.addedAttachments );
        message.addParameter( MessageParameter.SUBJECT, this.tvSubject.getText().toString() );
        // Receivers are sent as the raw field text, separators included.
        message.addParameter( MessageParameter.RECEIVERS_TO, this.receiversToTv.getText().toString() );
        message.addParameter( MessageParameter.RECEIVERS_CC, this.receiversCCTv.getText().toString() );
        User selectedUser = (User)this.senderSpinner.getSelectedItem();
        // The sender is identified by the first email address of the spinner's selected user.
        message.addParameter( MessageParameter.SENDERS, selectedUser.getValue( Field.USERDATA_EMAIL, String[].class )[0] );
        sendMessage( message.create() );
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.android.general.HDActivity#getHelpTopic()
     */
    @Override
    protected String getHelpTopic()
    {
        return "ticketanswer";
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.android.general.PollingTask#getTaskInterval()
     */
    @Override
    public long getTaskInterval()
    {
        // Interval value reported to the polling framework for this task.
        return 60000;
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.android.general.PollingTask#isStartDelayed()
     */
    @Override
    public boolean isStartDelayed()
    {
        // The task is reported as starting without delay.
        return false;
    }

    /**
     * Tokenizer that treats ',' and ';' as token separators.
     */
    private static class SemicolonTokenizer implements MultiAutoCompleteTextView.Tokenizer
    {
        @Override
        public int findTokenStart( CharSequence text, int cursor )
        {
            int i = cursor;
            while( i > 0 && text.charAt( i - 1 ) != ';' && text.charAt( i - 1 ) != ',' )
            {
                i--;
            }
            while( i < cursor && text.charAt( i ) == ' ' )
            {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd( CharSequence text, int cursor )
        {
            // The token ends at the next ',' or ';' after the cursor, or at the end of the text.
            int i = cursor;
            int len = text.length();
            while( i < len )
            {
                if( text.charAt( i ) == ';' || text.charAt( i ) == ',' )
                {
                    return i;
                }
                else
                {
                    i++;
                }
            }
            return len;
        }

        @Override
        public CharSequence terminateToken( CharSequence text )
        {
            // Trailing spaces are ignored when checking for an existing separator, so text already
            // ending in ',' or ';' is returned unchanged.
            int i = text.length();
            while( i > 0 && text.charAt( i - 1 ) == ' ' )
            {
                i--;
            }
            if( i > 0 && ( text.charAt( i - 1 ) == ';' || text.charAt( i - 1 ) == ',' ) )
            {
                return text;
            }
            else
            {
                if( text instanceof Spanned )
                {
                    // Appends ", " and copies the original spans onto the new text so span data
                    // from the suggestion is kept.
                    SpannableString sp = new SpannableString( text + ", " );
                    TextUtils.copySpansFrom( (Spanned)text, 0, text.length(), Object.class, sp, 0 );
                    return sp;
                }
                else
                {
                    return text + ", ";
                }
            }
        }
    }

}
