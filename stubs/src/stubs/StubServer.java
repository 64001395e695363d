// Stand-in for the help desk server: its HTTP side. It answers under http://127.0.0.1:<port>/rpc/
// as the app expects: Basic authentication, then a session cookie; POST rpc/<servlet> (version 2)
// or a Packet posted to rpc/ (version 1); GET rpc/images/<name> and rpc/images/Attachments/...
package stubs;

import com.inet.helpdesk.plugins.mobilerpc.data.TicketLogoutData;
import com.inet.helpdesk.shared.rpc.Packet;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.LazyEncodedWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import stubs.HelpDesk.HelpDeskException;
import stubs.HelpDesk.Session;
import stubs.SeedData.UserData;

/**
 * The stand-in server. It listens on 127.0.0.1 only; an account reaches it with the server {@link #getBaseUrl()}, to
 * which the app appends rpc/.
 */
public class StubServer {

    private static final String CONTEXT      = "/rpc/";

    private static final String COOKIE       = "JSESSIONID";

    private static final String JSON         = "application/helpdesk-json";

    private static final String ERROR        = "application/helpdesk-error-json";

    private final HttpServer    server;

    /** The same server over HTTPS, see {@link #start()}; or null. */
    private final HttpsServer   secure;

    final HelpDesk              desk;

    private final Servlets      servlets;

    private StubServer( int port ) throws IOException {
        desk = new HelpDesk( SeedData.load() );
        servlets = new Servlets( desk );
        server = HttpServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), port ), 0 );
        server.createContext( CONTEXT, this::handle );
        server.start();
        String httpsPort = System.getProperty( "stub.httpsPort" );
        secure = httpsPort == null ? null : HttpsServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), Integer.parseInt( httpsPort ) ), 0 );
        if( secure != null ) {
            try {
                secure.setHttpsConfigurator( new HttpsConfigurator( SSLContext.getDefault() ) );
            } catch( java.security.GeneralSecurityException ex ) {
                throw new IOException( ex );
            }
            secure.createContext( CONTEXT, this::handle );
            secure.start();
        }
    }

    /**
     * Starts a server seeded from {@link SeedData#FILE}, on the port of the system property stub.port or else the
     * environment variable STUB_PORT; none or 0 takes a free port. With the system property stub.httpsPort it serves
     * the same over HTTPS on that port too, with the key of the JVM's default SSL context (javax.net.ssl.keyStore):
     * the run names a host of the app's code, the demo server, as this machine (see the pom).
     *
     * @return the running server
     * @throws IOException if the seed file can't be read or the port can't be bound
     */
    public static StubServer start() throws IOException {
        String port = System.getProperty( "stub.port", System.getenv( "STUB_PORT" ) );
        return new StubServer( port == null ? 0 : Integer.parseInt( port ) );
    }

    /**
     * @return the bound port
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the server address an account of the app names: http://127.0.0.1:port/
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /**
     * Stops the server at once.
     */
    public void stop() {
        server.stop( 0 );
        if( secure != null ) {
            secure.stop( 0 );
        }
    }

    /**
     * Every request needs a session: a valid Basic authorization opens one, else the session cookie names it.
     */
    private void handle( HttpExchange exchange ) throws IOException {
        try {
            Session session = authenticate( exchange );
            String path = exchange.getRequestURI().getPath().substring( CONTEXT.length() );
            if( session == null ) {
                exchange.getResponseHeaders().set( "WWW-Authenticate", "Basic realm=\"helpdesk\"" );
                exchange.sendResponseHeaders( 401, -1 );
            } else if( "POST".equals( exchange.getRequestMethod() ) ) {
                post( exchange, session, path );
            } else if( "GET".equals( exchange.getRequestMethod() ) && path.startsWith( "images/" ) ) {
                path = path.substring( "images".length() );
                byte[] content = path.startsWith( "/Attachments/" ) ? desk.file( path ) : image( path );
                exchange.sendResponseHeaders( content == null ? 404 : 200, content == null ? -1 : content.length );
                if( content != null ) {
                    exchange.getResponseBody().write( content );
                }
            } else {
                exchange.sendResponseHeaders( 404, -1 );
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * @return the session of valid Basic credentials (a new one with its cookie unless the cookie names one of this
     *         user), else the session of the cookie; null if there is none or the credentials are wrong
     */
    private Session authenticate( HttpExchange exchange ) {
        Headers headers = exchange.getRequestHeaders();
        Session session = null;
        String cookies = headers.getFirst( "Cookie" );
        for( String cookie : cookies == null ? new String[0] : cookies.split( ";" ) ) {
            if( cookie.trim().startsWith( COOKIE + "=" ) ) {
                session = desk.sessions.get( cookie.trim().substring( COOKIE.length() + 1 ) );
            }
        }
        String authorization = headers.getFirst( "Authorization" );
        if( authorization == null || !authorization.startsWith( "Basic " ) ) {
            return session;
        }
        String[] credentials = new String( Base64.getDecoder().decode( authorization.substring( 6 ).trim() ), StandardCharsets.UTF_8 ).split( ":", 2 );
        UserData user = credentials.length == 2 ? desk.login( credentials[0], credentials[1] ) : null;
        if( user == null ) {
            return null;
        }
        if( session == null || session.user != user ) {
            session = new Session( user );
            desk.sessions.put( session.id, session );
            String cookie = COOKIE + "=" + session.id + "; Path=/";
            // goes out as "Set-cookie": the host's HTTP stack, like Android's, looks header names up ignoring case
            exchange.getResponseHeaders().add( "Set-Cookie", cookie );
        }
        return session;
    }

    /**
     * Runs a servlet: the request is read with the app's EncodedReader, from the part "json" of a multipart upload,
     * and the answer written as LazyEncodedWriter does (XOR in, XOR out; plain or legacy in, plain out). A failure is
     * answered with status 200 and an error packet.
     */
    private void post( HttpExchange exchange, Session session, String name ) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst( "Content-Type" );
        Map<String, byte[]> parts = new HashMap<>();
        EncodedReader reader = new EncodedReader( new ByteArrayInputStream( body ) );
        Json json = new Json();
        boolean packet = name.isEmpty();
        Object answer;
        boolean failed = true;
        try {
            if( contentType != null && contentType.startsWith( "multipart/form-data" ) ) {
                parts = parts( body, contentType.substring( contentType.indexOf( "boundary=" ) + "boundary=".length() ) );
                reader = new EncodedReader( new ByteArrayInputStream( parts.get( "json" ) ) );
            }
            String data = null;
            if( packet ) {
                Packet request = json.fromJson( reader, Packet.class, new HashMap<>() );
                name = request.getCmd();
                data = request.getJson();
            }
            Class<?> type = servlets.types.getOrDefault( name, TicketLogoutData.class );
            Object request = packet ? json.fromJson( data, type, new HashMap<>() ) : json.fromJson( reader, type, new HashMap<>() );
            Servlets.Servlet<Object> servlet = servlets.servlets.get( name );
            if( servlet == null ) {
                throw new HelpDeskException( "The servlet " + name + " is unknown." );
            }
            answer = servlet.answer( session, request, parts );
            answer = packet ? new Packet( name, answer ) : answer;
            failed = false;
        } catch( HelpDeskException ex ) {
            answer = new Packet( Packet.COMMAND_ERROR, ex.getMessage() );
        } catch( Exception ex ) {
            ex.printStackTrace();
            answer = new Packet( ex );
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer writer;
        try {
            reader.isOldDecoding();
            writer = new LazyEncodedWriter( reader, out );
        } catch( IllegalStateException ex ) {
            // the body was never read: an error, answered plain
            writer = new UTF8StreamWriter( out );
        }
        json.toJson( answer, writer );
        writer.flush();
        exchange.getResponseHeaders().set( "Content-Type", failed ? ERROR : JSON );
        exchange.sendResponseHeaders( 200, out.size() );
        exchange.getResponseBody().write( out.toByteArray() );
    }

    /**
     * @return the parts of a multipart/form-data body by name
     */
    private static Map<String, byte[]> parts( byte[] body, String boundary ) {
        HashMap<String, byte[]> parts = new HashMap<>();
        String text = new String( body, StandardCharsets.ISO_8859_1 );
        String delimiter = "--" + boundary;
        for( int pos = text.indexOf( delimiter ); pos >= 0 && !text.startsWith( "--", pos + delimiter.length() ); ) {
            int head = pos + delimiter.length();
            int content = text.indexOf( "\r\n\r\n", head ) + 4;
            int end = text.indexOf( "\r\n" + delimiter, content );
            Matcher name = Pattern.compile( "name=\"([^\"]*)\"" ).matcher( text.substring( head, content ) );
            if( name.find() ) {
                parts.put( name.group( 1 ), Arrays.copyOfRange( body, content, end ) );
            }
            pos = end + 2;
        }
        return parts;
    }

    /**
     * @return a small PNG of one colour, which the name decides
     */
    private static byte[] image( String name ) throws IOException {
        BufferedImage image = new BufferedImage( 16, 16, BufferedImage.TYPE_INT_RGB );
        int rgb = Color.HSBtoRGB( ((name.hashCode() * 0x9E3779B9) >>> 8) / (float)(1 << 24), 0.7f, 0.9f );
        for( int i = 0; i < 16 * 16; i++ ) {
            image.setRGB( i % 16, i / 16, rgb );
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, "png", out );
        return out.toByteArray();
    }
}
