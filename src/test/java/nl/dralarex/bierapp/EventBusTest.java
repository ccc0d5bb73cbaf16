package nl.dralarex.bierapp;

import android.location.Location;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    @Test
    public void indexedSubscribersGetPostsAndStickyEvents() throws Exception {
        // MainApplication registered itself once crash reporting was set up: the throwable of a
        // failed subscriber becomes a silent crash report, kept by ACRA.
        MainUtil.getEventBus().post(new SubscriberExceptionEvent(EventBus.getDefault(),
                new IllegalStateException("subscriber failed"), null, null));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_ACRA-unapproved");
        String[] reports = dir.list();
        assertTrue(reports != null && reports.length == 1);
        // silent, with the subscriber's own throwable
        assertTrue(reports[0].endsWith("-IS_SILENT.stacktrace"));
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, reports[0]).toPath())).contains("subscriber failed"));

        // A fix posted before VenueList registers reaches it all the same.
        Location location = new Location("gps");
        MainUtil.getEventBus().postSticky(location);
        VenueList venues = new VenueList();
        MainUtil.getEventBus().register(venues);
        assertSame(location, venues.currentLocation);
    }
}
