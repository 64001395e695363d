/*
 * Sends request objects as JSON to a help desk server over HttpURLConnection and turns the replies
 * into typed results or RPCException. createInstance builds the client from the first stored
 * account of the app's account type, or from demo settings if there is none, and then sets the
 * User-Agent that connectTo sends. The constructor picks the base URI, preferring a redirect
 * target stored earlier under SERVER_URI, and may install a process-wide Authenticator.
 * executeRequest stamps the request, posts it as JSON or multipart, follows 301/302/303 by
 * replacing and persisting the base URI, and saves Set-Cookie values in the "cookieStore"
 * preferences that connectTo sends back later. It then maps the status code and content type to a
 * result or an exception. The state shared across calls is serverUri, oldDecoding,
 * lastTriedConnection and the stored cookie string.
 */
package com.inet.helpdesk.android.rpc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.data.DemoServerSettings;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.data.ServerSettings;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.android.service.HandlerInterruptedException;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.plugins.mobilerpc.data.AbstractRequestData;
import com.inet.helpdesk.shared.rpc.Packet;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.EncodedWriter;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * RPCClient for Android
 */
public class RPCClient
{

  /**
   * Client version sent with each request
   */
  private static final int CLIENT_VERSION = 2;

  /**
   * Base address from which every request, image and relative URL is built; a followed redirect
   * replaces it, and the redirect target is also stored under SERVER_URI so that later instances
   * start from it.
   */
  private URI serverUri;

  /**
   * Decoding mode the public overloads pass to EncodedWriter; it is updated from the EncodedReader
   * after each helpdesk-json reply, so the next request is written in the mode the server last
   * answered in.
   */
  private boolean oldDecoding = false;

  /**
   * Last URL, user and password triple given out by the authenticator; an identical second
   * challenge gets null, so a rejected password is not offered again, and a helpdesk-json reply
   * clears it so later challenges are answered again.
   */
  private String lastTriedConnection = null;

  /**
   * Upload progress receiver handed to HDMultiPartEntity; it stays null until setProgressListener
   * is called.
   */
  private MultipartProgressListener progressListener;

  private Context context;

  private final PreferencesManager manager;

  /**
   * Its server string is inserted into the user-facing error messages built in executeRequest.
   */
  private ServerSettings serverSettings;

  /**
   * Set only by createInstance; an instance built directly through the constructor keeps null
   * here, and connectTo sends it as is.
   */
  private String userAgent;


  /**
   * The constructor of the {@link RPCClient}
   *
   * @param serverSettings {@link ServerSettings} for the server
   * @param manager Preferences
   * @param context {@link Context}
   * @throws URISyntaxException by {@link URI}
   * @throws IOException by {@link URL}
   */
  public RPCClient( ServerSettings serverSettings, PreferencesManager manager, Context context ) throws URISyntaxException, IOException
  {
    super();

    this.serverSettings = serverSettings;
    this.manager = manager;
    this.context = context;

    // This is a static switch, so it affects every HttpURLConnection in the process; 3xx replies
    // that still reach executeRequest are handled there by hand.
    HttpURLConnection.setFollowRedirects( true );

    // A stored redirect target takes precedence over the configured server, so a server that has
    // moved is reached without another redirect.
    String redirected = manager.get( PreferencesManager.KEY.SERVER_URI, null );
    URL serverURL;
    if( redirected != null )
    {
      serverURL = new URL( redirected );
    }
    else
    {
      // Without a parsed URL the raw server string is used; if that string has no valid scheme,
      // new URL throws MalformedURLException, an IOException this constructor declares.
      serverURL = serverSettings.getServerURL();
      if( serverURL == null )
      {
        serverURL = new URL( serverSettings.getServer() );
      }
    }

    serverUri = serverURL.toURI();

    final String user = serverSettings.getUser();
    final String password = serverSettings.getPassword();
    // Credentials are installed only when user and password are both non-empty;
    // Authenticator.setDefault is global, so the most recently constructed client with credentials
    // answers every challenge in the process.
    if( user != null && user.length() > 0 && password != null && password.length() > 0 )
    {
      Authenticator.setDefault( new Authenticator()
      {
        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
          // For example, a second challenge for the same URL with the same user and password
          // returns null and ends the login attempts instead of resending credentials that were
          // just rejected.
          String currentConnection = getRequestingURL() + "\n" + user + "\n" + password;
          if( currentConnection.equals( lastTriedConnection ) )
          {
            return null;
          }
          lastTriedConnection = currentConnection;
          return new PasswordAuthentication( user, password.toCharArray() );
        }
      } );
    }
  }


  /**
   * Creates an {@link RPCClient} with the settings in my HelpDesk account.
   *
   * @param context The current Android {@link Context}
   * @param dataStore Preferences
   * @return The {@link RPCClient}
   * @throws IOException
   * @throws URISyntaxException
   */
  public static RPCClient createInstance( Context context, PreferencesManager dataStore ) throws URISyntaxException, IOException
  {
    AccountManager am = AccountManager.get( context );
    // Only the first account of this type is read; any further accounts are ignored.
    Account[] accounts = am.getAccountsByType( context.getString( R.string.ACCOUNT_TYPE ) );
    ServerSettings serverSettings;
    if( accounts.length > 0 )
    {
      String server = am.getUserData( accounts[0], "DATA_SERVER" );
      String username = am.getUserData( accounts[0], "DATA_USERNAME" );
      String password = am.getPassword( accounts[0] );

      serverSettings = new ServerSettings( server, username, password, true );
    }
    else
    {
      // Demo server settings if no account exists
      serverSettings = new DemoServerSettings();
    }
    RPCClient rpcClient = new RPCClient( serverSettings, dataStore, context );
    // Placeholder that stays in the User-Agent when the app's own package info cannot be found.
    String version = "{unknown}";
    try
    {
      version = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 ).versionName;
    }
    catch( PackageManager.NameNotFoundException e )
    {
    }
    // The result has the form "HelpDesk Mobile Android/<version> (<manufacturer> <model>; Android
    // <release>; <locale>)".
    rpcClient.userAgent = "HelpDesk Mobile Android/" + version + " (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
        + "; " + HDRPCService.getDefaultLocale().toString() + ")";
    return rpcClient;
  }


  /**
   * Sets the {@link MultipartProgressListener} for upload
   * 
   * @param listener {@link MultipartProgressListener}
   */
  public void setProgressListener( MultipartProgressListener listener )
  {
    this.progressListener = listener;
  }


  /**
   * See {@link #executeRequest(String, AbstractRequestData, Class, ArrayList, ContentResolver, boolean, Message, int)}
   */
  public <T> T executeRequest( String servletName, AbstractRequestData request, Class<T> clazz, Message aMessage ) throws RPCException
  {
    // Uses the decoding mode learned from the last reply and sends no attachments.
    return executeRequest( servletName, request, clazz, null, null, oldDecoding, aMessage );
  }


  /**
   * See {@link #executeRequest(String, AbstractRequestData, Class, ArrayList, ContentResolver, boolean, Message, int)}
   */
  public <T> T executeRequest( String servletName, AbstractRequestData request, Class<T> clazz, ArrayList<SelectedAttachment> attachments,
                               ContentResolver resolver, Message aMessage ) throws RPCException
  {
    return executeRequest( servletName, request, clazz, attachments, resolver, oldDecoding, aMessage );
  }


  /**
   * See {@link #executeRequest(String, AbstractRequestData, Class, ArrayList, ContentResolver, boolean, Message, int)} with retries param
   * set to 0
   */
  public <T> T executeRequest( String servletName, AbstractRequestData request, Class<T> clazz, ArrayList<SelectedAttachment> attachments,
                               ContentResolver resolver, boolean old, Message aMessage ) throws RPCException
  {
    // The retry count starts at 0; only the SocketException handler increases it.
    return executeRequest( servletName, request, clazz, attachments, resolver, old, aMessage, 0 );
  }


  /**
   * Executes a request on the server and returns the response.
   *
   * @param servletName
   * @param request the request
   * @param clazz the response class
   * @param attachments {@link ArrayList} with {@link SelectedAttachment} for the request to upload
   * @param resolver {@link ContentResolver} to open the {@link SelectedAttachment}s input stream
   * @param oldDecoding
   * @param retries is used to track how many times this request have been tried
   * @return the response
   * @throws RPCException - if the request produce an client or server side exception.
   */
  private <T> T executeRequest( String servletName, AbstractRequestData request, Class<T> clazz, ArrayList<SelectedAttachment> attachments,
                                ContentResolver resolver, boolean oldDecoding, Message aMessage, int retries ) throws RPCException
  {
    String servlet = servletName;

    // These setters change the caller's request object, so the redirect and retry recursion
    // re-stamp the same values; onlyMyResources is true only when the message's GROUPTREEMODE
    // parameter equals "onlyMyResources".
    request.setClientVersion( CLIENT_VERSION );
    Locale currentLocale = HDRPCService.getDefaultLocale();
    request.setClientLanguage( currentLocale.getLanguage().toLowerCase( currentLocale ) );
    request.setOnlyMyResources(
        "onlyMyResources".equals( MessageBuilder.getParameter( aMessage, MessageParameter.GROUPTREEMODE, String.class ) ) );

    // The features read from the message decide between RESTful mode, where the servlet is
    // appended to the base and the request is sent bare, and legacy mode, where the base is posted
    // to and the request is wrapped in a Packet.
    HDFeatures features = new HDFeatures( aMessage );

    try
    {
      HttpURLConnection con;

      if( features.hasRESTfulAPI() )
      {
        //If the baseurl does not end with '/' add it for the absoluteApiURL to work properly.
        if( !serverUri.toString().endsWith( "/" ) )
        {
          servlet = "/" + servletName;
        }
      }
      else
      {
        // In legacy mode the servlet name travels inside the Packet instead of the URL.
        servlet = "";
      }
      // As the API is relative, we can just append it to the base-URL.
      URI url;
      if( servlet.length() == 0 )
      {
        url = serverUri;
      }
      else
      {
        url = new URI( serverUri.toString() + servlet );
      }
      con = (HttpURLConnection)url.toURL().openConnection();
      // connectTo adds the User-Agent, Accept-Language, stored cookies and timeouts.
      con = connectTo( url.toURL() );

      con.setRequestMethod( "POST" );
      // gzip is only offered; further down, the body is unwrapped only when Content-Encoding says
      // gzip.
      con.setRequestProperty( "Accept-Encoding", "gzip" );

      Object requestPacket;
      if( features.hasRESTfulAPI() )
      {
        requestPacket = request;
      }
      else
      {
        requestPacket = new Packet( servletName, request );
      }

      // Multipart is used only if the server supports attachments and the list is non-empty;
      // otherwise any attachments are dropped and the plain JSON body is sent.
      if( features.hasAttachments() && attachments != null && attachments.size() != 0 )
      {
        // The image scaling factor comes from the preferences; a missing or non-numeric value
        // leaves 0.
        int scalingFactor = 0;
        PreferencesManager pDataStore = new PreferencesManager( context, true );
        String scalingFactorAsString = pDataStore.get( PreferencesManager.KEY.ATTACHMENTS_SCALE, "0" );
        try
        {
          scalingFactor = Integer.parseInt( scalingFactorAsString );
        }
        catch( NumberFormatException ex )
        {
        }

        con.setRequestProperty( "Content-Type", "multipart/form-data;boundary=--------inetHelpdeskMobileBoundary+gc0p4Jq0M2Yt08jU534c0p" );
        // The serialized packet and the attachments are combined by HDMultiPartEntity, which
        // writes the whole body into the connection's output stream.
        JsonStreamEntity entity = new JsonStreamEntity( requestPacket, oldDecoding );
        HDMultiPartEntity multipart = new HDMultiPartEntity( entity, attachments, resolver, progressListener, scalingFactor );
        try( OutputStream osw = con.getOutputStream(); )
        {
          multipart.writeTo( osw );
        }
      }
      else
      {
        con.setRequestProperty( "Content-Type", "application/helpdesk-json" );
        try( OutputStream osw = con.getOutputStream(); )
        {
          // The writer is flushed before try-with-resources closes the stream, so buffered JSON is
          // not lost.
          EncodedWriter encodedWriter = new EncodedWriter( osw, oldDecoding );
          Json json = new Json();
          json.toJson( requestPacket, encodedWriter );
          encodedWriter.flush();
        }
      }

      // perform redirect
      int responseCode = con.getResponseCode();
      // Only 301, 302 and 303 are treated as redirects; any other code goes on to the cookie and
      // status handling below.
      if( responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
          || responseCode == HttpURLConnection.HTTP_SEE_OTHER )
      {
        String newUrl = con.getHeaderField( "Location" );
        if( newUrl != null && !newUrl.isEmpty() )
        {
          String newUrlTrimmed = newUrl.trim();
          if( newUrlTrimmed.length() > 0 )
          {
            // convert to absolute URL
            URL absoluteUrl = null;
            try
            {
              // An absolute Location is tried first, then one resolved against the current base;
              // if both fail, the redirect is ignored and the 3xx reply ends up with the generic
              // timeout message further down.
              absoluteUrl = new URL( newUrlTrimmed );
            }
            catch( MalformedURLException e )
            {
              try
              {
                absoluteUrl = new URL( serverUri.toURL(), newUrlTrimmed );
              }
              catch( MalformedURLException e1 )
              {
              }
            }

            if( absoluteUrl != null )
            {
              serverUri = absoluteUrl.toURI();
              newUrl = serverUri.toString();

              if( newUrl.endsWith( servlet ) )
              {
                // do not store the redirected servlet name
                newUrl = newUrl.substring( 0, newUrl.length() - servlet.length() );
                if( !newUrl.endsWith( "/" ) )
                {
                  newUrl = newUrl + "/";
                }
                serverUri = new URI( newUrl );
              }
              // The stored value is read by the next constructor; the request is sent again
              // through the overload with retries reset to 0.
              manager.put( PreferencesManager.KEY.SERVER_URI, newUrl );
              return executeRequest( servletName, request, clazz, attachments, resolver, oldDecoding, aMessage );
            }
          }
        }
      }

      // Only the first cookie parsed from each Set-Cookie header is kept; their joined string
      // forms overwrite the stored string, which connectTo sends on every later connection.
      List<String> cookies = con.getHeaderFields().get( "Set-Cookie" );
      if( cookies != null )
      {
        CookieManager manager = new CookieManager( null, CookiePolicy.ACCEPT_ALL );
        for( String eachCookie : cookies )
        {
          manager.getCookieStore().add( null, HttpCookie.parse( eachCookie ).get( 0 ) );
        }
        String cookieString = TextUtils.join( ";", manager.getCookieStore().getCookies() );
        SharedPreferences sharedPref = context.getSharedPreferences( "cookieStore", Context.MODE_MULTI_PROCESS );
        sharedPref.edit().putString( "cookies", cookieString ).commit();
      }

      // 200 and 503 both go on to the body, because a 503 may carry a help desk error packet; 401,
      // 403 and 404 get specific messages, and any other code gets the timeout message.
      if( responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_UNAVAILABLE )
      {
        if( responseCode == HttpURLConnection.HTTP_UNAUTHORIZED )
        {
          throw new RPCException( context.getString( R.string.exception_unauthorized ), false );
        }
        if( responseCode == HttpURLConnection.HTTP_FORBIDDEN )
        {
          throw new RPCException( context.getString( R.string.exception_forbidden, serverSettings.getServer() ), false );
        }
        if( responseCode == HttpURLConnection.HTTP_NOT_FOUND )
        {
          throw new RPCException( context.getString( R.string.exception_invalidserver, serverSettings.getServer() ), false );
        }
        throw new RPCException( context.getString( R.string.exception_timeout, serverSettings.getServer() ), false );
      }

      // A 503 body comes from the error stream; if there is none, or for 200, the normal input
      // stream is read.
      InputStream is = responseCode == HttpURLConnection.HTTP_UNAVAILABLE ? con.getErrorStream() : null;
      if( is == null )
      {
        is = con.getInputStream();
      }
      String encodingHeader = con.getHeaderField( "Content-Encoding" );
      if( encodingHeader != null && encodingHeader.equalsIgnoreCase( "gzip" ) )
      {
        is = new GZIPInputStream( is );
      }
      try
      {
        String contentType = con.getHeaderField( "Content-Type" );
        if( contentType != null )
        {
          // The packet's data string becomes the exception text; the second flag is false for 503
          // and true for 200.
          if( "application/helpdesk-error-json".equalsIgnoreCase( contentType ) )
          {
            EncodedReader encodedReader = new EncodedReader( is );
            Json json = new Json();
            Packet packet = json.fromJson( encodedReader, Packet.class );
            encodedReader.close();
            if( responseCode == HttpURLConnection.HTTP_UNAVAILABLE )
            {
              throw new RPCException( packet.getData( String.class ), false );
            }
            else
            {
              throw new RPCException( packet.getData( String.class ), true );
            }
          }
          if( "application/helpdesk-json".equalsIgnoreCase( contentType ) )
          {
            // A helpdesk-json reply shows the login worked, so the authenticator may answer a
            // later challenge again.
            lastTriedConnection = null;
            if( !features.hasRESTfulAPI() )
            {
              // Legacy replies arrive in a Packet envelope: an error packet becomes an exception,
              // otherwise its data is converted to clazz.
              EncodedReader encodedReader = new EncodedReader( is );
              Json json = new Json();
              Packet packet = json.fromJson( encodedReader, Packet.class );
              this.oldDecoding = encodedReader.isOldDecoding();
              encodedReader.close();
              if( packet.isError() )
              {
                throw new RPCException( packet.getData( String.class ), true );
              }
              else
              {
                return packet.getData( clazz );
              }
            }
            else
            {
              EncodedReader encodedReader = new EncodedReader( is );
              try
              {
                // Fields in the body that clazz does not hold are collected here and only logged;
                // they do not cause an error.
                Map<Object, Map<String, String>> additionalFields = new HashMap<>();
                Json json = new Json();
                T response = json.fromJson( encodedReader, clazz, additionalFields );
                if( additionalFields.size() > 0 )
                {
                  HDLog.i( "Got additional fields for response class " + clazz );
                }
                return response;
              }
              finally
              {
                // The decoding mode is recorded in finally, so it is also updated when decoding
                // throws.
                this.oldDecoding = encodedReader.isOldDecoding();
                encodedReader.close();
              }
            }
          }
        }
        // A missing or unknown content type is reported as an invalid server.
        throw new RPCException( context.getString( R.string.exception_invalidserver, serverSettings.getServer() ), false );
      }
      finally
      {
        // The stream is closed on every path out of this block, including the RPCExceptions thrown
        // inside it.
        is.close();

      }
    }
    catch( RPCException ex )
    {
      // RPCException and HandlerInterruptedException are rethrown unchanged so the Throwable
      // handler below does not wrap them.
      throw ex;
    }
    catch( HandlerInterruptedException ex )
    {
      throw ex;
    }
    catch( SocketTimeoutException ex )
    {
      // Connectivity is checked first, so a device without a network reports "no connection"
      // instead of a timeout; this catch must come before InterruptedIOException, its superclass.
      checkConnected();
      throw new RPCException( context.getString( R.string.exception_timeout, serverSettings.getServer() ), false );
    }
    catch( InterruptedIOException ex )
    {
      // This exception occurs if the HandlerInterruptedException is raised
      throw new HandlerInterruptedException();
    }
    catch( SocketException ex )
    {
      // retry the same request up to 3 times
      if( retries >= 3 )
      {
        // Attempts run with retries 0, 1, 2 and 3, so the request is sent four times before this
        // branch gives up; the message comes from the exception's direct cause if it has one.
        HDLog.i( "SocketException (" + ex.getMessage() + ") occurred during LAST possible request (run 3/3). Aborting ..." );
        Throwable e = ex;
        HDLog.i( e.getMessage(), e );
        if( e.getCause() != null )
        {
          e = e.getCause();
        }
        throw new RPCException( throwable2Message( e ), false );
      }
      else
      {
        HDLog.i( "SocketException (" + ex.getMessage() + ") occurred during request (run " + ( retries + 1 ) + "/3). Retrying ..." );
        // The whole request, including a multipart body, is rebuilt and sent again.
        return executeRequest( servletName, request, clazz, attachments, resolver, oldDecoding, aMessage, retries + 1 );
      }
    }
    catch( UnknownHostException ex )
    {
      // UnknownHostException is not a SocketException, so a failed name lookup is never retried;
      // the connectivity check runs first here as well.
      checkConnected();
      throw new RPCException( context.getString( R.string.exception_unknownhost, serverSettings.getServer() ), false );
    }
    catch( Throwable ex )
    {
      // IllegalStateException and HandlerInterruptedException wrapped in a JsonException are
      // unwrapped and rethrown as is; everything else is logged and turned into an RPCException
      // whose text comes from one cause level down.
      if( ex instanceof JsonException )
      {
        JsonException jsonExc = (JsonException)ex;
        if( jsonExc.getCause() instanceof IllegalStateException )
        {
          throw (IllegalStateException)jsonExc.getCause();
        }
        if( jsonExc.getCause() instanceof HandlerInterruptedException )
        {
          throw (HandlerInterruptedException)jsonExc.getCause();
        }
      }
      HDLog.i( ex.getMessage(), ex );
      Throwable e = ex;
      if( e.getCause() != null )
      {
        e = e.getCause();
      }
      throw new RPCException( throwable2Message( e ), false );
    }
  }


  /**
   * Check if the device is connected to an network for data.<br>
   * If not, an {@link RPCException} is thrown
   * 
   * @throws RPCException
   */
  private void checkConnected() throws RPCException
  {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
    NetworkInfo info = cm.getActiveNetworkInfo();
    // A null NetworkInfo means there is no active network at all.
    if( info == null || !info.isConnectedOrConnecting() )
    {
      throw new RPCException( context.getString( R.string.exception_noconnection ), false );
    }
  }


  /**
   * Loads an image from the URL {@code <helpdeskServer>/images/<imageName>}.
   *
   * @param imageName the image name.
   * @return A {@link Bitmap} of the requested Image
   * @throws Throwable if the image could not be loaded
   */
  public Bitmap getImage( String imageName ) throws Throwable
  {
    HttpURLConnection con = connectTo( new URL( serverUri.toURL(), "images/" + imageName ) );
    InputStream stream = con.getInputStream();
    // BitmapFactory returns null when the data cannot be decoded, so callers can receive null
    // instead of an exception.
    Bitmap bmp = BitmapFactory.decodeStream( stream );
    stream.close();
    return bmp;
  }


  /**
   * Opens a stream to the given link.
   *
   * @param link the link to load
   * @return the input stream of the connection
   * @throws Throwable if the connection fails
   */
  public InputStream getEntity( String link ) throws Throwable
  {
    // The link must be an absolute URI for toURL to succeed; the caller owns the returned stream
    // and has to close it.
    HttpURLConnection con = connectTo( new URI( link ).toURL() );
    return con.getInputStream();
  }


  /**
   * Opens a connection to the specified url
   *
   * @param url the url to connect to
   * @return the prepared connection
   * @throws IOException if the connection cannot be opened
   */
  private HttpURLConnection connectTo( URL url ) throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setRequestProperty( "User-Agent", userAgent );

    // Example: locale de_DE gives "de-DE, de".
    conn.setRequestProperty( "Accept-Language", HDRPCService.getDefaultLocale().toLanguageTag() + ", "
        + HDRPCService.getDefaultLocale().getLanguage() );
    // Reads the cookie string that executeRequest stores after each reply that carries Set-Cookie.
    SharedPreferences sharedPref = context.getSharedPreferences( "cookieStore", Context.MODE_MULTI_PROCESS );
    String cookieString = sharedPref.getString( "cookies", "" );
    if( cookieString.length() > 0 )
    {
      conn.setRequestProperty( "Cookie", cookieString );
    }

    //timeouts
    conn.setConnectTimeout( 10000 );
    conn.setReadTimeout( 90000 );
    return conn;
  }


  /**
   * Creates a message from a {@link Throwable}.
   *
   * @param ex {@link Throwable}
   * @return {@link String}
   */
  public static String throwable2Message( Throwable ex )
  {
    Throwable t = ex;
    // Walks down the cause chain to the first throwable with a message, or to the last cause if
    // none has one.
    while( t.getLocalizedMessage() == null && t.getCause() != null )
    {
      // Try to find some reasonable message in the cause of the exception
      t = t.getCause();
    }
    Throwable t2 = t;
    String clsname = t2.getClass().getName();
    int pos = clsname.lastIndexOf( '.' );
    if( pos >= 0 )
    {
      clsname = clsname.substring( pos + 1 );
    }
    StringBuilder part = new StringBuilder();
    // For these generic class names only the message is returned, with no type prefix.
    if( clsname.equals( "IOException" ) || clsname.equals( "IllegalStateException" ) || clsname.equals( "IllegalArgumentException" )
        || clsname.equals( "RPCException" ) || clsname.equals( "Exception" ) )
    {
      // ignore the exception name for these generic names
    }
    else
    {
      // The split is made between a lowercase and an uppercase letter: SocketTimeoutException
      // gives "Socket", "Timeout", "Exception", and with the message "connect timed out" the
      // result is "Socket Timeout: connect timed out".
      String[] classParts = clsname.split( "(?<=[a-z])(?=[A-Z])" );
      for( int i = 0; i < classParts.length; i++ )
      {
        // "Exception" is dropped only after an earlier part, so a class whose name starts with
        // "Exception" keeps that word.
        if( classParts[i].equals( "Exception" ) && part.length() > 0 )
        {
          // skip "Exception" at end
          continue;
        }
        if( part.length() > 0 )
        {
          part.append( " " );
        }
        part.append( classParts[i] );
      }
    }
    String errorDetail = t2.getLocalizedMessage();
    // With no message, only the prefix remains, and a generic class without a message gives "".
    if( errorDetail != null && errorDetail.length() > 0 )
    {
      if( part.length() > 0 )
      {
        part.append( ": " );
      }
      part.append( errorDetail );
    }
    return part.toString();
  }


  /**
   * Returns the URL to which this {@link RPCClient} currently refers to.
   *
   * @return {@link URL}
   */
  public URL getNewLocationURL()
  {
    try
    {
      // Reflects any redirect followed so far; null if the current URI cannot be made into a URL.
      return serverUri.toURL();
    }
    catch( MalformedURLException e )
    {
      return null;
    }
  }


  /**
   * Downloads an attachment to a local file
   * 
   * @param link The download link
   * @param to The target path
   * @param listener A {@link MultipartProgressListener} that receives the download progress
   * @throws RPCException
   */
  public void downloadAttachment( String link, String to, MultipartProgressListener listener ) throws RPCException
  {
    listener.progress( 0, null );
    URL url = null;
    HttpURLConnection connection;
    try
    {
      url = new URL( link );
    }
    catch( MalformedURLException e1 )
    {
      // A malformed link gives the flag false, while connection and file errors below use true.
      throw new RPCException( e1.getMessage(), false );
    }
    InputStream stream;
    try
    {
      connection = connectTo( url );
      connection.connect();
      // Any status other than 200 is reported with the server's reason phrase as the message.
      if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
      {
        throw new RPCException( connection.getResponseMessage(), true );
      }

      stream = connection.getInputStream();
    }
    catch( Throwable e )
    {
      if( e instanceof RPCException )
      {
        throw (RPCException)e;
      }
      throw new RPCException( e.getMessage(), true );
    }


    try
    {
      // Any existing target is deleted before the download, so after a failed download no target
      // file remains.
      File target = new File( to );
      if( target.exists() )
      {
        target.delete();
      }
      target.getParentFile().mkdirs();
      // Data goes into "<to>.download", and only a fully read stream is renamed onto the target.
      File tmpFile = new File( to + ".download" );

      FileOutputStream fos = null;
      boolean complete = false;


      try
      {
        fos = new FileOutputStream( tmpFile );

        // getContentLength gives -1 when the length is unknown; then only 0 and 100 are reported.
        final long contentLength = connection.getContentLength();
        long totalRead = 0;
        int bufferSize = 65536;
        byte[] readBuffer = new byte[bufferSize];
        int read = 0;
        do
        {
          read = stream.read( readBuffer );
          if( read < 0 )
          {
            break;
          }

          if( read > 0 )
          {
            fos.write( readBuffer, 0, read );
            totalRead += read;
            if( contentLength > 0 )
            {
              // Example: 65536 of 200000 bytes read gives ceil(32.768) = 33.
              listener.progress( (int)Math.ceil( ( (double)totalRead ) / contentLength * 100 ), null );
            }
          }
        }
        while( true );
        complete = true;
      }
      finally
      {
        if( stream != null )
        {
          stream.close();
        }
        if( fos != null )
        {
          fos.close();
        }
        // After a failure the partial ".download" file is left in place; the boolean result of
        // renameTo is not checked.
        if( complete )
        {
          tmpFile.renameTo( target );
        }
        // 100 is reported in finally, so it is sent even when the download failed.
        listener.progress( 100, null );
      }
    }
    catch( Throwable e )
    {
      // Any I/O failure, including one while creating directories or files, becomes an
      // RPCException that carries its message.
      throw new RPCException( e.getMessage(), true );
    }
  }

}
