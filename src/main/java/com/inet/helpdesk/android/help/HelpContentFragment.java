/*
 * Shows one help page in a WebView. TopicsPagerAdapter creates it with the page URI in the
 * DATA_URI argument. The initial scale comes from WebViewData. Asset links and links without a
 * scheme go to the host Help activity's switchPage, so the pager changes page instead of the
 * WebView loading in place. Any other URL gets the default handling.
 */
package com.inet.helpdesk.android.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.WebViewData;

/**
 * For each help page, a fragment will show the content. We need an extend WebView client to override the
 * shouldOverrideUrlLoading.
 */
public class HelpContentFragment extends Fragment
{

    public static final String DATA_URI = "DATA_URI";

    private WebViewData webViewData;

    public HelpContentFragment()
    {
    }

    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Created in onCreate, so it exists before onCreateView reads the initial scale from it.
        webViewData = new WebViewData( getActivity() );
    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View fragView = inflater.inflate( R.layout.view_helpcontent_fragment, container, false );
        Bundle args = getArguments();
        // Without arguments the layout is returned with nothing loaded.
        if ( args != null )
        {
            String uri = args.getString( DATA_URI );
            WebView helpWebView = (WebView)fragView.findViewById( R.id.help_content );
            helpWebView.setInitialScale( webViewData.getInitialScale( 120 ) );
            helpWebView.setWebViewClient( new WebViewClient()
            {

                @Override
                public boolean shouldOverrideUrlLoading( WebView view, String url )
                {
                    if ( url.startsWith( "file:///android_asset" ) || !url.contains( "://" ) )
                    {
                        ( (Help)getActivity() ).switchPage( url );
                        return true;
                    }
                    return super.shouldOverrideUrlLoading( view, url );
                }
            } );
            helpWebView.loadUrl( uri );

        }

        return fragView;
    }

}
