/*
 * Shows a single reastep page. onCreateView reads the argument bundle that
 * ReastepPagerAdapter.getItem fills from the reastep cursor and binds the subject, description,
 * sender, date and state icon. When content is present it is rendered in a WebView; when it is
 * still null, the fragment either shows a stored error with a reload button or asks the
 * TicketDetails activity to load the content. The attachment list is fed by a CursorLoader started
 * in onActivityCreated, which queries the content provider for rows whose reaid equals this page's
 * reastepid, and onLoadFinished swaps that cursor into the list adapter. onCreate must run first,
 * because onCreateView uses the image manager, preferences and web view data it creates.
 */
package com.inet.helpdesk.android.ticketdetailsscreen;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.AttachmentCursorAdapter;
import com.inet.helpdesk.android.attachment.AttachmentsExpandView;
import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.WebViewData;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.HDWebViewClient;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.userdetails.UserDetailsDialogFragment;

/**
 * Helper class as a fragment for the content view, fragment access is needed for the
 * attachments
 */
public class ReastepContentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Loader id for the attachment query; it only has to be unique within this fragment's own
     * LoaderManager.
     */
    private static final int LOADER_REASTEP_ATTACHMENTS = 10;
    /**
     * Created in onCreate and released in onDestroy; the same instance loads the state icon and is
     * handed to the WebView client.
     */
    private ImageManager imageManager;
    private WebViewData webViewData;
    private PreferencesManager manager;

    /**
     * These attachment views are assigned only in onCreateView when arguments exist and stay null
     * otherwise, which is why both loader callbacks check attachmentList before using them.
     */
    private ListView attachmentList;
    private View attachmentListContainer;
    private View attachmentRow;
    private TextView attachmentCount;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Both casts assume the host is an HDDataActivity; the image manager and the preferences
        // used for the base URL share that activity's preferences manager.
        imageManager = new ImageManager( getActivity().getApplicationContext(), ( (HDDataActivity)getActivity() ).getPreferencesManager() );
        manager = ( (HDDataActivity)getActivity() ).getPreferencesManager();
        webViewData = new WebViewData( getActivity() );
    }

    @Override
    public void onDestroy()
    {
        // The field is null if onCreate never completed, so cleanup is guarded.
        if( imageManager != null )
        {
            imageManager.cleanUp();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // The loader starts after the views exist, so a result can always be shown; initLoader
        // reuses an existing loader with this id after a configuration change and delivers its
        // last cursor again.
        getLoaderManager().initLoader( LOADER_REASTEP_ATTACHMENTS, null, this );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {

        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        View result = inflater.inflate( R.layout.view_reastep_content, container, false );

        Bundle args = getArguments();
        // Without arguments the page stays an unbound layout, and the attachment fields remain
        // null.
        if( args != null )
        {
            String actionName = args.getString( "actionname" );
            String content = args.getString( "content" );
            String description = args.getString( "description" );
            // Missing keys yield defaults: false for htmlcontent and 0 for reastepid.
            boolean htmlContent = args.getBoolean( "htmlcontent" );
            int reastepID = args.getInt( "reastepid" );
            String senderName = args.getString( "sendername" );
            String senderDisplayName = args.getString( "senderdisplayname" );
            String startDate = args.getString( "startdate" );
            String iconName = args.getString( "filename" );
            
            TextView tvSubject = (TextView)result.findViewById( R.id.ticket_subject );
            tvSubject.setText( actionName );
            // An empty or missing description hides the whole details row instead of leaving a
            // blank field.
            if( description != null && description.length() > 0 )
            {
                TextView tvDescription = (TextView)result.findViewById( R.id.reastep_details );
                tvDescription.setText( description );
            }
            else
            {
                result.findViewById( R.id.reastep_details_row ).setVisibility( View.GONE );
            }

            final TextView tvWho = (TextView)result.findViewById( R.id.who );
            tvWho.setText( senderDisplayName );
            // The tag carries the sender's user name for the details dialog, while the visible
            // text is the display name.
            tvWho.setTag( senderName );
            tvWho.setOnClickListener( new View.OnClickListener()
            {

                @Override
                public void onClick( View v )
                {
                    TextView tv = (TextView)v;

                    UserDetailsDialogFragment dialog = UserDetailsDialogFragment.getInstance();

                    Bundle result = new Bundle();
                    // The dialog receives both names: the user name read back from the tag and the
                    // display name from the text.
                    result.putString( "DATA_USERNAME", tv.getTag().toString() );
                    result.putString( "DATA_DISPLAYNAME", tv.getText().toString() );
                    dialog.setArguments( result );
                    dialog.show( ReastepContentFragment.this.getFragmentManager(), "userdetails" );
                }
            } );
            TextView tvDate = (TextView)result.findViewById( R.id.reastep_date );
            tvDate.setText( startDate );
            ImageView ivState = (ImageView)result.findViewById( R.id.ticket_prio_state );
            // The icon file name comes from the filename column; imageManager already exists here
            // because onCreate ran first.
            imageManager.setCachedImage( ivState, iconName );

            // content is loaded?
            if( content != null )
            {
                // Content is present, so both the loading spinner and the error panel are hidden.
                result.findViewById( R.id.reastep_webview_loading ).setVisibility( View.GONE );
                result.findViewById( R.id.error_panel ).setVisibility( View.GONE );
                // load text into webview
                String baseUrl = manager.get( PreferencesManager.KEY.BASEURL, null );
                WebView wv = (WebView)result.findViewById( R.id.ticket_previewtext );
                wv.setWebViewClient( new HDWebViewClient( imageManager, webViewData, baseUrl ) );
                // HTML content asks WebViewData for a scale from 120.0 and plain text from 100.0.
                wv.setInitialScale( webViewData.getInitialScale( htmlContent ? 120.0 : 100.0 ) );
                // Passing false clears only the in-memory cache and keeps cached files on disk.
                wv.clearCache( false );
                // Compatibility mode lets an HTTPS page load some insecure subresources, such as
                // images.
                wv.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );

                // transform to html
                if( !htmlContent )
                {
                    // Html.toHtml with a flags argument exists only from API 24. Older devices
                    // escape the text and turn line breaks into <br>.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                    {
                        // This flag puts each line into its own paragraph element, so the text
                        // "a\nb" becomes two paragraphs.
                        content = Html.toHtml( new SpannableString( content ), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE )
                                .toString();
                    }
                    else
                    {
                        // Escaping comes first so that characters such as < and & stay literal
                        // text; only afterwards are newlines replaced, so the inserted br tags
                        // remain markup.
                        content = Html.escapeHtml( content ).replace( "\n", "<br>" );
                    }
                }
                // The content is declared as UTF-8 HTML whether it arrived as HTML or was
                // converted above; no history URL is given.
                wv.loadDataWithBaseURL( baseUrl, content, "text/html", "UTF-8", null );
            }
            else
            {
                // content not loaded yet: show the error or load it
                String error = ( (TicketDetails)getActivity() ).getPositionManager().getErrorForId( reastepID );
                TextView errorText = (TextView)result.findViewById( R.id.error );
                final View errorPanel = result.findViewById( R.id.error_panel );
                if( error != null )
                {
                    // if not loaded and error != null then DISPLAY ERROR...WITH RELOAD BUTTON...
                    errorPanel.setVisibility( View.VISIBLE );
                    errorText.setText( error );
                    Button reload = (Button)result.findViewById( R.id.button_reload );
                    reload.setOnClickListener( new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            // Reload swaps the error panel for the spinner before requesting the
                            // content again.
                            errorPanel.setVisibility( View.GONE );
                            // getView() is the fragment's root view by the time of the click,
                            // which is the same view as result.
                            ReastepContentFragment.this.getView().findViewById( R.id.reastep_webview_loading )
                                    .setVisibility( View.VISIBLE );
                            ( (TicketDetails)getActivity() ).loadReastepContent( reastepID );
                        }
                    } );
                }
                else
                {
                    // if not loaded and error == null then LOAD CONTENT (and show spinner)
                    errorPanel.setVisibility( View.GONE );
                    // This fragment reads content only from its arguments, so loaded text can
                    // appear only in a new fragment built by the pager adapter.
                    result.findViewById( R.id.reastep_webview_loading ).setVisibility( View.VISIBLE );
                    ( (TicketDetails)getActivity() ).loadReastepContent( reastepID );
                }
            }

            attachmentRow = result.findViewById( R.id.reastep_attachments_row );
            attachmentCount = (TextView)result.findViewById( R.id.reastep_attachmentcount );
            attachmentListContainer = result.findViewById( R.id.reastep_attachmentlist );

            
            final AttachmentsExpandView attachmentsDropper = (AttachmentsExpandView)result.findViewById( R.id.reastep_attachment_dropper );
            attachmentList = (ListView)result.findViewById( android.R.id.list );
            // The adapter is bound to this reastep's id; onLoadFinished later swaps the loader's
            // cursor into it.
            attachmentList.setAdapter( new AttachmentCursorAdapter( (HDDataActivity)getActivity(), reastepID ) );
            attachmentList.setVisibility( View.VISIBLE );

            // The list itself is shown at once and its spinner hidden; whether attachments are
            // visible is decided by the row and the container instead.
            result.findViewById( R.id.attachmentlist_loading ).setVisibility( View.GONE );

            View.OnClickListener clicklistener = new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Toggles the container so that GONE becomes VISIBLE and anything else becomes
                    // GONE; the dropper then mirrors the new state and is redrawn.
                    attachmentListContainer
                            .setVisibility( attachmentListContainer.getVisibility() == View.GONE ? View.VISIBLE
                                    : View.GONE );
                    attachmentsDropper.setContentOpen( attachmentListContainer.getVisibility() == View.VISIBLE );
                    attachmentsDropper.invalidate();
                }

            };
            attachmentRow.setOnClickListener( clicklistener );
            // Opening an attachment is delegated to the adapter by list position.
            attachmentList.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick( AdapterView<?> parent, View view, int position, long id )
                {
                    ( (AttachmentCursorAdapter)parent.getAdapter() ).openAttachment( position );
                }
            } );
        }

        return result;
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args )
    {
        // Attachments are addressed by the ContentType name appended to the provider authority.
        Uri uri = Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.ATTACHMENTS.name() );
        Bundle fragmentArgs = getArguments();
        // -1 selects no reastep when arguments are missing; the id is bound as a selection
        // parameter rather than concatenated into the query.
        int reastepID = -1;
        if( fragmentArgs != null )
        {
            reastepID = fragmentArgs.getInt( "reastepid" );
        }
        return new CursorLoader( getActivity(), uri, null, "reaid=?", new String[]
        { String.valueOf( reastepID ) }, null );
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor )
    {
        // The views do not exist when the fragment had no arguments, so the result is dropped.
        if( attachmentList == null )
        {
            return;
        }
        AttachmentCursorAdapter adapter = (AttachmentCursorAdapter)attachmentList.getAdapter();
        if( adapter == null )
        {
            return;
        }
        adapter.swapCursor( cursor );
        // For example, 3 rows show the attachment row with the plural string formatted with "3",
        // and exactly 1 row uses the singular string; 0 rows or a null cursor hide the row, clear
        // the count and collapse the list.
        if( cursor != null && cursor.getCount() != 0 )
        {
            attachmentRow.setVisibility( View.VISIBLE );
            int count = cursor.getCount();
            if( count == 1 )
            {
                attachmentCount.setText( getString( R.string.attachmentcountsingle ) );
            }
            else
            {
                attachmentCount.setText( getString( R.string.attachmentcount, String.valueOf( count ) ) );
            }
        }
        else
        {
            attachmentRow.setVisibility( View.GONE );
            attachmentCount.setText( "" );
            attachmentListContainer.setVisibility( View.GONE );
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
        // views are only set up when the fragment has arguments
        if( attachmentList == null )
        {
            return;
        }
        // The adapter lets go of the cursor the loader is about to close, and the attachment block
        // is then hidden as if there were no attachments.
        ListAdapter adapter = attachmentList.getAdapter();
        if( adapter != null )
        {
            ( (AttachmentCursorAdapter)adapter ).swapCursor( null );
        }
        attachmentRow.setVisibility( View.GONE );
        attachmentListContainer.setVisibility( View.GONE );
        attachmentCount.setText( "" );
    }
}
