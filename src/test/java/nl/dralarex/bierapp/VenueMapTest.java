/*
 * Runs the venue map end to end under Robolectric: with a sync server up and fine location
 * granted, it launches Main, sets a location fix, opens the map through the viewAsMap menu item,
 * then checks the camera, the split into single markers and a cluster, and what tapping each info
 * window does. The static helpers turn the map's callback and pixel geometry into plain checks,
 * and map is also used by VenueScreenMapTest. Each action is followed by AppHost.run before its
 * outcome is read.
 */
package nl.dralarex.bierapp;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import in.nlopez.clustering.Cluster;
import in.nlopez.clustering.Clusterable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The venue map from the venue list's menu: venues as markers, close ones as one cluster marker,
 * the camera on the user and the nearest venues; a cluster's info window zooms in, a venue's
 * opens the venue.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueMapTest {
    /**
     * getMapAsync hands the map to a callback, so a one-element array carries it out;
     * AppHost.run(100) gives the callback its chance, and null comes back if it did not fire.
     */
    static GoogleMap map(MapView view) throws InterruptedException {
        final GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        AppHost.run(100);
        return map[0];
    }

    /**
     * Mercator y as a fraction of the world's width: 0 at the equator, and for 52.1° ln(tan
     * 71.05°)/2π ≈ 1.069/6.283 ≈ 0.170.
     */
    private static double y(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    /** Whether the point is on the map view (to a pixel), with the world 256 * 2^zoom pixels wide. */
    static boolean inView(GoogleMap map, View view, LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        // At zoom 15 the world is 256 × 32768 = 8,388,608 px, so 0.01° of longitude is about 233
        // px, compared with half the view plus one pixel of slack.
        double world = 256 * Math.pow(2, camera.zoom);
        return Math.abs((point.longitude - camera.target.longitude) / 360 * world) <= view.getWidth() / 2 + 1
                && Math.abs((y(point.latitude) - y(camera.target.latitude)) * world) <= view.getHeight() / 2 + 1;
    }

    /**
     * First marker whose title equals the one given, or null; a marker without a title never
     * matches.
     */
    static <T> Marker marker(Map<Marker, T> markers, String title) {
        for (Marker marker : markers.keySet())
            if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    /** Taps the info window of the marker. */
    static void tap(MapView view, Marker marker) throws InterruptedException {
        marker.showInfoWindow();
        // Clicks the MapView's last child, taken to be the info window just shown.
        view.getChildAt(view.getChildCount() - 1).performClick();
        AppHost.run(200);
    }

    @Test
    public void clustersCameraAndTaps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SyncServer server = AppHost.startServer();
        try {
            Main main = AppHost.start(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            AppHost.run(4000);
            // 1.5 km north-west of the venues
            LatLng user = new LatLng(52.105, 5.110);
            AppHost.fix(user.latitude, user.longitude);
            assertTrue(shadowOf(main).clickMenuItem(R.id.viewAsMap));
            AppHost.run(500);
            VenueMap venueMap = null;
            // Keeps the last VenueMap among the fragments; if none is there, the map lookup below
            // fails on null.
            for (Fragment fragment : main.getSupportFragmentManager().getFragments())
                if (fragment instanceof VenueMap) venueMap = (VenueMap) fragment;
            GoogleMap map = map(venueMap.mapView);

            // fitted to the user and the three nearest venues (1, 3 and 5 of the catalogue)
            assertTrue(map.getCameraPosition().zoom > 14);
            for (LatLng point : new LatLng[]{user, new LatLng(52.0921, 5.1198), new LatLng(52.0934, 5.1240), new LatLng(52.0912, 5.1262)})
                assertTrue(inView(map, venueMap.mapView, point));
            assertEquals(1, venueMap.markers.get(marker(venueMap.markers, "Café De Gistkelder")).getId());
            assertEquals(3, venueMap.markers.get(marker(venueMap.markers, "Bierhuis De Zwarte Kuiper")).getId());
            Marker three = marker(venueMap.clusters, "3 cafés");
            Cluster cluster = venueMap.clusters.get(three);
            // Moutpaard has no marker of its own yet; it is looked up again after the cluster tap
            // has zoomed in.
            assertEquals(null, marker(venueMap.markers, "Proeflokaal Het Moutpaard"));

            tap(venueMap.mapView, three);
            assertTrue(map.getCameraPosition().zoom > 16);
            for (Clusterable venue : cluster.getMarkers())
                assertTrue(inView(map, venueMap.mapView, venue.getPosition()));
            Marker moutpaard = marker(venueMap.markers, "Proeflokaal Het Moutpaard");

            tap(venueMap.mapView, moutpaard);
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(VenueActivity.class.getName(), open.getComponent().getClassName());
            // Default 0 makes a missing venueId extra fail rather than pass.
            assertEquals(2, open.getIntExtra("venueId", 0));
        } finally {
            server.stop();
        }
    }
}
