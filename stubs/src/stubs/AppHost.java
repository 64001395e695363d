// Stand-in for the host: the part of Android the app needs that Robolectric does not do by itself.
// Robolectric binds no services, so the app's HDRPCService is created here and its binder handed to
// the application, where the app's own bindService finds it.
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.inet.helpdesk.android.service.HDRPCService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.IOException;

/**
 * Host helper for Robolectric.
 */
public class AppHost {

    private static StubServer server;

    /** Held as the system holds a bound service; the service's handler keeps it only weakly. */
    private static HDRPCService service;

    /**
     * Creates the app's HDRPCService and registers its binder, so that bindService with an Intent for HDRPCService
     * connects to it and the app's messages reach its handlers.
     *
     * @return the service
     */
    public static HDRPCService bindRPCService() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent( application, HDRPCService.class );
        service = Robolectric.buildService( HDRPCService.class, intent ).create().get();
        Shadows.shadowOf( application ).setComponentNameAndServiceForBindServiceForIntent( intent, new ComponentName( application, HDRPCService.class ),
                        service.onBind( intent ) );
        return service;
    }

    /**
     * Starts the stand-in server afresh from the seed file, stopping the one started before (see
     * {@link StubServer#start()} for the port).
     *
     * @return the server address for an account, http://127.0.0.1:port/
     * @throws IOException if it can't start
     */
    public static synchronized String startServer() throws IOException {
        AndroidHttp.install();
        if( server != null ) {
            server.stop();
        }
        server = StubServer.start();
        return server.getBaseUrl();
    }
}
