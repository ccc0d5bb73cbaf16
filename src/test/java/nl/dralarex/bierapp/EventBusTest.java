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
    public void indexedSubscribersGetPostsAndStickyEvents() {
        // MainApplication registered itself once crash reporting was set up: the throwable of a
        // failed subscriber becomes a silent crash report, kept by ACRA.
        MainUtil.getEventBus().post(new SubscriberExceptionEvent(EventBus.getDefault(),
                new IllegalStateException("subscriber failed"), null, null));
        String[] reports = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_ACRA-unapproved").list();
        assertTrue(reports != null && reports.length == 1);

        // A fix posted before VenueList registers reaches it all the same.
        Location location = new Location("gps");
        MainUtil.getEventBus().postSticky(location);
        VenueList venues = new VenueList();
        MainUtil.getEventBus().register(venues);
        assertSame(location, venues.currentLocation);
    }
}
