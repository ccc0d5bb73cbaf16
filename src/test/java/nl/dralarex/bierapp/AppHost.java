package nl.dralarex.bierapp;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zenmelin.sync.SyncService;
import com.zenmelin.syncserver.SyncServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the caller: the sync server's stand-in on this
 * machine, SyncService answering bindService as Android would, and time passing on the main looper
 * while the background threads work.
 */
public class AppHost {
    /** The stand-in sync server at the app's sync_port, encrypted when the app has a certificate. */
    public static SyncServer startServer() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        boolean encrypted = context.getString(R.string.sync_certificate).length() > 0;
        SyncServer server = new SyncServer(context.getResources().getInteger(R.integer.sync_port),
                new File("stubs/server/catalogue.txt"), encrypted ? new File("stubs/server/sign-key.txt") : null);
        server.start();
        return server;
    }

    /** Starts an activity as Android does, with SyncService there to bind. */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return launch(activity, intent).get();
    }

    /** As start, giving the controller that takes the activity through the rest of its life. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        SyncService service = Robolectric.setupService(SyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(new Intent(app, SyncService.class)));
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Lets the app run for a while: background threads work, the main looper follows. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A fix from the GPS provider, as the device gives it now; then 5 s pass, so the next one counts too. */
    public static void fix(double latitude, double longitude) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        run(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * Hands each intent the app started a service with (also through a PendingIntent) to that
     * service, created once and then kept running, as Android does.
     */
    public static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        run(500);
    }
}
