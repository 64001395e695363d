/*
 * Shows the preview of a single ticket using the argument bundle built by the adapter. onCreate
 * gets the preferences and image helpers from the host activity, which must be an HDDataActivity.
 * onCreateView then fills in the subject, owner, editor, date, attachment marker, state image and
 * a WebView with the preview text. For the placeholder ticket id -1, it instead shows a loading
 * indicator and asks the activity for more tickets. onDestroy releases the image manager.
 */
package com.inet.helpdesk.android.ticketpreviewscreen;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.WebViewData;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.general.HDWebViewClient;
import com.inet.helpdesk.android.manager.ImageManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.userdetails.UserDetailsDialogFragment;
import com.inet.helpdesk.shared.model.Field;

public class TicketPreviewDetailsFragment extends Fragment {

    private WebViewData webViewData;

    private HDDataActivity hdDataActivity;

    private PreferencesManager preferences;

    private HDFeatures hdFeatures;

    /**
     * The image manager is created in onCreate, shared with the HDWebViewClient, and cleaned up in
     * onDestroy.
     */
    private ImageManager imageManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so every helper field is set by the time the views
        // are filled.
        imageManager = new ImageManager(getActivity().getApplicationContext(), ((HDDataActivity)getActivity()).getPreferencesManager());
        hdDataActivity = (HDDataActivity) getActivity();
        preferences = hdDataActivity.getPreferencesManager();
        webViewData = new WebViewData(getActivity());
        hdFeatures = new HDFeatures(preferences);

    }

    @Override
    public void onDestroy() {
        if( imageManager != null ) {
            imageManager.cleanUp();
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_ticketpreviewdetails, container, false);

        Bundle args = getArguments();

        // The arguments are null when the adapter could not read the row; in that case the empty
        // layout is returned unchanged.
        if (args != null) {

            // With no default given, getInt returns 0 for a missing key, so only an explicit -1
            // takes the placeholder path.
            int ticketId = args.getInt(Field.TICKETDATA_TICKETID.name());

            if (ticketId == -1) {
                view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                // The method returns early so that no ticket fields are filled for the placeholder
                // page.
                loadMoreTickets();
                return view;
            }

            String lastModified = args.getString(Field.TICKETDATA_LASTMODIFIED.name());
            boolean hasAttachments = args.getBoolean(Field.TICKETDATA_HASATTACHMENTS.name());
            boolean htmlContent = args.getBoolean("htmlcontent");
            String owner = args.getString(Field.TICKETDATA_OWNER.name());
            final String ownerUsername = args.getString("ownerusername");
            String subject = args.getString(Field.TICKETDATA_SUBJECT.name());
            final String filename = args.getString("filename");
            String preview = args.getString(Field.TICKETDATA_PREVIEW.name());
            String lastEditor = args.getString(Field.TICKETDATA_LASTTEXTEDITOR.name());


            view.findViewById(R.id.ticket_attachments).setVisibility(hasAttachments ? View.VISIBLE : View.GONE);

            TextView uiView = (TextView) view.findViewById(R.id.ticket_lasteditor);
            // A null or empty editor hides the row instead of showing blank text.
            if( lastEditor != null && lastEditor.length() > 0 ) {
                uiView.setText(lastEditor);
            }
            else {
                uiView.setVisibility(View.GONE);
            }

            uiView = (TextView) view.findViewById(R.id.ticket_subject);
            uiView.setText("#" + ticketId + " " + subject);
            uiView.setSelected(true); // Required for [scroll]
            uiView = (TextView) view.findViewById(R.id.ticket_owner);
            // The owner's username is kept in the tag, so the click listener can pass it on
            // alongside the visible display name.
            uiView.setTag(ownerUsername);
            uiView.setText(owner);
            uiView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View view) {
                    TextView tv = (TextView)view;
                    UserDetailsDialogFragment userDialog = UserDetailsDialogFragment.getInstance();
                    Bundle arguments = new Bundle();
                    arguments.putString("DATA_USERNAME", tv.getTag().toString());
                    arguments.putString("DATA_DISPLAYNAME", tv.getText().toString());
                    userDialog.setArguments(arguments);

                    userDialog.show(getFragmentManager(), "userdetails");
                }
            });


            TextView uiCompatibiltyView = (TextView) view.findViewById(R.id.ticket_lastmodified_compatibilty);

            // When the flexible group tree feature is present, the date goes in the normal field.
            // Otherwise it goes in the compatibility field and the who_row is hidden.
            if (hdFeatures.hasFlexibleGroupTree()) {
                uiView = (TextView) view.findViewById(R.id.ticket_lastmodified);
                uiView.setText(lastModified);
                uiCompatibiltyView.setVisibility(View.GONE);
            }
            else {
               uiCompatibiltyView.setVisibility(View.VISIBLE);
               uiCompatibiltyView.setText(lastModified);
               view.findViewById(R.id.who_row).setVisibility(View.GONE);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.ticket_prio_state);
            imageManager.setCachedImage(imageView, filename);

            String url = preferences.get(PreferencesManager.KEY.BASEURL, null);
            WebView webView = (WebView) view.findViewById(R.id.ticket_previewtext);
            // HTML content starts from a base scale of 120 and plain text from 100;
            // webViewData.getInitialScale derives the final scale from that base.
            webView.setInitialScale(webViewData.getInitialScale(htmlContent ? 120.0 : 100.0));
            // Passing false clears only the in-memory cache and keeps the cache files on disk.
            webView.clearCache(false);

            // Compatibility mode lets the WebView load some insecure resources inside a secure
            // page.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.setWebViewClient(new HDWebViewClient(imageManager,  webViewData, url));
            webView.setOnLongClickListener(new View.OnLongClickListener() {

                // Scrolling one pixel down and straight back leaves the position unchanged.
                // Returning false does not consume the long click, so the default long-press
                // handling still runs.
                @Override public boolean onLongClick(View v) {
                    // scroll by one pixel and back while the scroll bars are hidden
                    v.setVerticalScrollBarEnabled(false);
                    v.setHorizontalScrollBarEnabled(false);

                    v.scrollBy(0, 1);
                    v.scrollBy(0, -1);

                    v.setVerticalScrollBarEnabled(true);
                    v.setHorizontalScrollBarEnabled(true);

                    return false;
                }
            });

            webView.setSaveEnabled(true);

            // Plain text is converted to HTML before loading. From API 24 on, Html.toHtml does the
            // conversion; on older versions each newline simply becomes <br>, so "a\nb" becomes
            // "a<br>b".
            if (!htmlContent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SpannableString s = new SpannableString(preview);
                    preview = Html.toHtml(s, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).toString();
                } else {
                    preview = preview.replace("\n", "<br>");
                }
            }
            // The base URL from the preferences, which is null if none is stored, is used to
            // resolve relative links and images in the preview.
            webView.loadDataWithBaseURL(url, preview, "text/html", "UTF-8" , null);
        }

        return view;

    }

    /**
     * More tickets are requested only when no ticketlist_fragment is present in the layout. In
     * that case the host activity, which must be a TicketPreview, does the loading.
     */
    public void loadMoreTickets() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.ticketlist_fragment);

        if (fragment == null) {
            ((TicketPreview)getActivity()).loadTickets(false);
        }
    }

}
