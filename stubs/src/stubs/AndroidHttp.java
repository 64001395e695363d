// Stand-in for a part of the host: Android's HTTP stack, as the JVM's java.net stands in for it under
// Robolectric. Two things Android's HttpURLConnection does that the JVM's does not, and the app relies
// on: its header map ignores the case of names (the app reads "Set-Cookie"), and a POST may write its
// body without setDoOutput(true).
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AndroidHttp extends HttpURLConnection {

    private static boolean installed;

    /** Makes every http and https URL of this JVM open connections as Android does. */
    public static synchronized void install() throws IOException {
        if( installed || System.getProperty( "stubs.androidHttp" ) != null ) {
            return;
        }
        // URLs made before the factory keep the JVM's own handlers; new URLs relative to them use those.
        final URL http = new URL( "http://localhost/" ), https = new URL( "https://localhost/" );
        URL.setURLStreamHandlerFactory( protocol -> !protocol.startsWith( "http" ) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection( URL u ) throws IOException {
                URL jvm = new URL( "https".equals( u.getProtocol() ) ? https : http, u.toString() );
                return new AndroidHttp( u, (HttpURLConnection)jvm.openConnection() );
            }
        } );
        installed = true;
        System.setProperty( "stubs.androidHttp", "installed" );
    }

    private final HttpURLConnection con;

    private AndroidHttp( URL url, HttpURLConnection con ) {
        super( url );
        this.con = con;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        con.setDoOutput( true );
        return con.getOutputStream();
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> fields = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        con.getHeaderFields().forEach( ( name, values ) -> {
            if( name != null ) {
                fields.put( name, values );
            }
        } );
        return fields;
    }

    @Override public void connect() throws IOException { con.connect(); }
    @Override public void disconnect() { con.disconnect(); }
    @Override public boolean usingProxy() { return con.usingProxy(); }
    @Override public InputStream getInputStream() throws IOException { return con.getInputStream(); }
    @Override public InputStream getErrorStream() { return con.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return con.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return con.getResponseMessage(); }
    @Override public String getHeaderField( String name ) { return con.getHeaderField( name ); }
    @Override public String getHeaderField( int n ) { return con.getHeaderField( n ); }
    @Override public String getHeaderFieldKey( int n ) { return con.getHeaderFieldKey( n ); }
    @Override public void setRequestMethod( String method ) throws java.net.ProtocolException { con.setRequestMethod( method ); }
    @Override public String getRequestMethod() { return con.getRequestMethod(); }
    @Override public void setRequestProperty( String key, String value ) { con.setRequestProperty( key, value ); }
    @Override public void addRequestProperty( String key, String value ) { con.addRequestProperty( key, value ); }
    @Override public String getRequestProperty( String key ) { return con.getRequestProperty( key ); }
    @Override public void setConnectTimeout( int timeout ) { con.setConnectTimeout( timeout ); }
    @Override public void setReadTimeout( int timeout ) { con.setReadTimeout( timeout ); }
    @Override public void setDoOutput( boolean doOutput ) { con.setDoOutput( doOutput ); }
    @Override public void setUseCaches( boolean useCaches ) { con.setUseCaches( useCaches ); }
    @Override public void setInstanceFollowRedirects( boolean follow ) { con.setInstanceFollowRedirects( follow ); }
}
