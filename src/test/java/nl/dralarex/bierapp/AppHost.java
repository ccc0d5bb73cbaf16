package nl.dralarex.bierapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenmelin.sync.SyncService;
import com.zenmelin.syncserver.SyncServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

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
        Application app = RuntimeEnvironment.getApplication();
        SyncService service = Robolectric.setupService(SyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class),
                service.onBind(new Intent(app, SyncService.class)));
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Lets the app run for a while: background threads work, the main looper follows. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
