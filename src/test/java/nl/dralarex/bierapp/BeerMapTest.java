/*
 * Drives the beer screen for beer 5 against a started sync server and checks its venue map from
 * start to finish. details walks the fragment tree to reach the BeerDetails showing that beer, and
 * the test then reads that fragment's header, map container, map and clusters. The map appears
 * only after a fix is fed in through AppHost; until then the container holds a progress bar. A
 * last one-off location request, answered by a fix at the same spot, must leave no GPS listener
 * behind.
 */
package nl.dralarex.bierapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.nlopez.clustering.Clusterable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "available at" map on a beer's screen: once there is a fix, the venues pouring the beer
 * around the user.
 */
@RunWith(RobolectricTestRunner.class)
public class BeerMapTest {
    /**
     * Searches depth first: each fragment is tested, then its child fragments, and the first
     * BeerDetails whose item holds beer beerId is returned. It returns null when none matches,
     * which includes a BeerDetails whose item is still null.
     */
    private static BeerDetails details(FragmentManager manager, int beerId) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof BeerDetails && ((BeerDetails) fragment).item != null
                    && ((BeerDetails) fragment).item.beerData.getId() == beerId) return (BeerDetails) fragment;
            BeerDetails details = details(fragment.getChildFragmentManager(), beerId);
            if (details != null) return details;
        }
        return null;
    }

    @Test
    public void venuesHavingTheBeer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SyncServer server = AppHost.startServer();
        try {
            BeerbookActivity beerbook = AppHost.start(BeerbookActivity.class, new Intent(app, BeerbookActivity.class)
                    .putExtra("disableAdvisor", true).putExtra("beerID", 5));
            AppHost.run(4000);
            BeerDetails details = details(beerbook.getSupportFragmentManager(), 5);
            TextView header = (TextView) details.getView().findViewById(R.id.mapText);
            // The count (2) matches the two venue ids collected from the cluster further down.
            assertEquals("Verkrijgbaar in (2)", header.getText().toString());
            header.performClick();
            AppHost.run(200);
            // waiting for a fix
            ViewGroup container = (ViewGroup) details.getView().findViewById(R.id.mapContainer);
            assertTrue(container.getChildAt(0) instanceof ProgressBar);

            LatLng user = new LatLng(52.105, 5.110);
            AppHost.fix(user.latitude, user.longitude);
            // Once the fix arrives, the map has taken the progress bar's place as the container's
            // first child.
            assertEquals(details.map, container.getChildAt(0));
            GoogleMap map = VenueMapTest.map(details.map);
            // the user and the nearest venue pouring it, Café De Gistkelder
            assertTrue(VenueMapTest.inView(map, details.map, user));
            assertTrue(VenueMapTest.inView(map, details.map, new LatLng(52.0921, 5.1198)));
            // the two venues pouring it lie close together at this zoom
            List<Integer> ids = new ArrayList<>();
            for (Clusterable venue : details.clusters.get(VenueMapTest.marker(details.clusters, "2 cafés")).getMarkers())
                ids.add(((VenueData) venue).getId());
            // The cluster marker titled "2 cafés" holds VenueData items, and their ids come out in
            // this order.
            assertEquals(Arrays.asList(1, 3), ids);

            // one fix more asked for while the phone lies still: the fresh fix serves, the GPS is let go
            LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            beerbook.getLocationHelper().requestLocationOnce();
            AppHost.run(500);
            AppHost.fix(user.latitude, user.longitude);
            // An empty listener list shows that the location manager has no updates left
            // registered after this single fix.
            assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
