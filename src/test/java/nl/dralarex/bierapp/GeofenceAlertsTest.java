package nl.dralarex.bierapp;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Geofence alerts while the app runs: a fix inside a venue's circle brings a notification naming
 * the wishlist beers poured there (or advised ones) that opens the venue; leaving cancels it, and
 * a venue whose notification was swiped away stays quiet.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceAlertsTest {
    static final double[] GISTKELDER = {52.0921, 5.1198}, AWAY = {52.0800, 5.1000};

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notifications shown, by venue id. */
    static TreeMap<String, Notification> shown() {
        TreeMap<String, Notification> shown = new TreeMap<>();
        for (Notification notification : shadowOf(manager()).getAllNotifications())
            shown.put(notification.getGroup(), notification);
        return shown;
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void at(double[] place) throws Exception {
        AppHost.fix(place[0], place[1]);
        AppHost.startServices();
        AppHost.run(1000);
    }

    /** The app running with the location permission, beer 5 on the wishlist and beer 2 rated high. */
    static void startWithWishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.start(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        AppHost.run(4000);
        BeerDataInterface.from(app).getUser().subscribe("test", new RxInlineValueObserver<UserData>() {
            @Override
            public void onStable(RxSubscription subscription, UserData user) {
                subscription.unsubscribe();
                user.getUserBeer(5, true).setOnWishlist(true);
                UserData.UserBeer.SetRating(2, 9);
            }
        });
        AppHost.startServices();
    }

    @Test
    public void enteringLeavingAndSwiping() throws Exception {
        SyncServer server = AppHost.startServer();
        try {
            startWithWishes();
            at(GISTKELDER);
            TreeMap<String, Notification> shown = shown();
            // all five venues lie within the default 500 m
            assertEquals("[1, 2, 3, 4, 5]", shown.keySet().toString());
            assertEquals("Café De Gistkelder heeft 1 bier van je verlanglijst: Trois Cailloux Saison (Brasserie des Trois Cailloux)",
                    text(shown.get("1")));
            assertTrue(text(shown.get("2")).startsWith("Welkom in Proeflokaal Het Moutpaard: Vlijtige Mier"));
            Intent[] opens = shadowOf(shown.get("1").contentIntent).getSavedIntents();
            Intent open = opens[opens.length - 1];
            assertEquals(VenueActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(1, open.getIntExtra("venueId", 0));

            at(AWAY);
            assertTrue(shown().isEmpty());

            at(GISTKELDER);
            // swiped away (not the first venue's): the system drops it and sends its delete intent
            Notification swiped = shown().get("3");
            manager().cancel("3", 0);
            swiped.deleteIntent.send();
            AppHost.startServices();
            at(AWAY);
            at(GISTKELDER);
            assertEquals("[1, 2, 4, 5]", shown().keySet().toString());
        } finally {
            server.stop();
        }
    }
}
