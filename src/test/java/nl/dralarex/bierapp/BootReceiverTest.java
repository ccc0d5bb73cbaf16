/*
 * Sets up the state a reboot should find through one run of Main: a synced catalogue and beer 5 on
 * the wishlist. It then closes the app and stops the server. With no activity alive, a
 * BOOT_COMPLETED broadcast followed by a fix at Café De Gistkelder must still lead to the wishlist
 * notification for venue 1.
 */
package nl.dralarex.bierapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static nl.dralarex.bierapp.GeofenceAlertsTest.GISTKELDER;
import static nl.dralarex.bierapp.GeofenceAlertsTest.at;
import static nl.dralarex.bierapp.GeofenceAlertsTest.shown;
import static nl.dralarex.bierapp.GeofenceAlertsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * After a reboot no screen runs: BootReceiver registers the venues' geofences again, and a fix
 * inside one brings the alert.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void alertsAfterReboot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncServer server = AppHost.startServer();
        try {
            // before the reboot: the catalogue synced, beer 5 put on the wishlist, the app closed
            ActivityController<Main> main = AppHost.launch(Main.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            AppHost.run(4000);
            // onStable unsubscribes first, so the wishlist change is made only once, on the first
            // stable user.
            BeerDataInterface.from(app).getUser().subscribe("test", new RxInlineValueObserver<UserData>() {
                @Override
                public void onStable(RxSubscription subscription, UserData user) {
                    subscription.unsubscribe();
                    user.getUserBeer(5, true).setOnWishlist(true);
                }
            });
            AppHost.run(500);
            // Taking Main through pause, stop and destroy leaves no screen running before the
            // broadcast.
            main.pause().stop().destroy();
        } finally {
            server.stop();
        }
        // Services started during the first run are cleared, so the services checked afterwards
        // are the ones started after the boot broadcast.
        shadowOf(app).clearStartedServices();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted first, then the broadcast is sent without any activity
        // started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.run(1000);
        at(GISTKELDER);
        // the service starts afresh and loads the venues first
        Screens.until(() -> shown().containsKey("1"));
        assertEquals("Café De Gistkelder heeft 1 bier van je verlanglijst: Trois Cailloux Saison (Brasserie des Trois Cailloux)",
                text(shown().get("1")));
    }
}
