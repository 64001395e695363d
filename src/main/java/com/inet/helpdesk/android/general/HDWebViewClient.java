package com.inet.helpdesk.android.general;

import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.inet.helpdesk.android.content.WebViewData;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.ImageManager;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Override web view client behavior
 */
public class HDWebViewClient extends WebViewClient
{

    private ImageManager imageManager;

    private WebViewData webViewData;

    /**
     * The url to overload to correctly access the documents folder
     */
    private String baseURL;

    /**
     * Creates a new WebView client
     * 
     * @param imageManager image manager for checking image location
     * @param webViewData WebViewData providing the credentials for http authentication
     * @param baseURL the based url to get for following resource requests
     */
    public HDWebViewClient( ImageManager imageManager, WebViewData webViewData, String baseURL )
    {
        this.imageManager = imageManager;
        this.webViewData = webViewData;
        this.baseURL = baseURL;
        //get base url in case of url includes a page file name
        try
        {
            URL url = new URL( new URL( baseURL ), "../" );
            this.baseURL = url.toString();
        }
        catch ( MalformedURLException e )
        {
            // On a malformed URL the value passed in is kept as baseURL unchanged.
            HDLog.i( e.getMessage(), e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WebResourceResponse shouldInterceptRequest( WebView view, WebResourceRequest request )
    {
        return shouldInterceptRequest( view, request.getUrl().toString() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WebResourceResponse shouldInterceptRequest( WebView view, String url )
    {
        try
        {
            // Only requests under baseURL are offered to the image manager. Any other URL, a null
            // stream or any thrown error falls through to the default loading below.
            if ( url.startsWith( baseURL ) )
            {
                InputStream in = imageManager.getEntityToURL( url );
                if ( in != null )
                {
                    // Null MIME type and encoding leave both for the WebView to work out.
                    return new WebResourceResponse( null, null, in );
                }
            }
        }
        catch ( Throwable e )
        {
            HDLog.i( e.getMessage(), e );
        }
        return super.shouldInterceptRequest( view, url );
    }

    /**
     * {@inheritDoc}
     */
    public void onReceivedHttpAuthRequest( WebView view, HttpAuthHandler handler, String host, String realm )
    {
        String lowercaseURL = baseURL.toLowerCase();
        // Credentials are sent only when baseURL starts with the scheme followed by exactly the requested
        // host. Any other host gets the default handling.
        if ( isHostOf( lowercaseURL, "http://" + host ) || isHostOf( lowercaseURL, "https://" + host ) )
        {
            handler.proceed( webViewData.getUsername(), webViewData.getPassword() );
            return;
        }
        super.onReceivedHttpAuthRequest( view, handler, host, realm );
    }

    /**
     * Checks whether the url starts with the given scheme and host prefix, with the host ending there.
     *
     * @param url the url to check
     * @param prefix scheme followed by host
     * @return true if the host part of the url is exactly the host of the prefix
     */
    private static boolean isHostOf( String url, String prefix )
    {
        if ( !url.startsWith( prefix ) )
        {
            return false;
        }
        if ( url.length() == prefix.length() )
        {
            return true;
        }
        char next = url.charAt( prefix.length() );
        return next == '/' || next == ':' || next == '?' || next == '#';
    }

}
