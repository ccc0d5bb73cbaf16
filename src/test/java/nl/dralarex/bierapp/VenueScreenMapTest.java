/*
 * Opens VenueActivity straight at venue 2 against a sync server, clicks mapText to show the hidden
 * mapToggle section, then takes the detail MapView's GoogleMap through VenueMapTest.map and checks
 * its camera and the info window shown as the view's last child.
 */
package nl.dralarex.bierapp;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The map on a venue's screen: tapping its header (mapText) unfolds mapToggle with the venue's
 * marker and name on a map centred on it.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueScreenMapTest {
    @Test
    public void mapShowsTheVenue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncServer server = AppHost.startServer();
        try {
            VenueActivity venue = AppHost.start(VenueActivity.class, new Intent(app, VenueActivity.class)
                    .putExtra("venueId", 2).putExtra("venueName", "Proeflokaal Het Moutpaard"));
            AppHost.run(4000);
            // GONE, not just INVISIBLE, before the header is clicked.
            assertEquals(View.GONE, venue.findViewById(R.id.mapToggle).getVisibility());
            venue.findViewById(R.id.mapText).performClick();
            AppHost.run(200);
            assertEquals(View.VISIBLE, venue.findViewById(R.id.mapToggle).getVisibility());
            MapView mapView = (MapView) venue.findViewById(R.id.detailMap);
            GoogleMap map = VenueMapTest.map(mapView);
            CameraPosition camera = map.getCameraPosition();
            // The camera must sit on the venue to within 1e-6 degrees, while the zoom of 14 must
            // match exactly.
            assertEquals(52.0899, camera.target.latitude, 1e-6);
            assertEquals(5.1231, camera.target.longitude, 1e-6);
            assertEquals(14f, camera.zoom, 0);
            // the venue's marker shows its info window
            assertEquals("Proeflokaal Het Moutpaard", ((TextView) mapView.getChildAt(mapView.getChildCount() - 1)).getText().toString());
        } finally {
            // Stopped in finally so a failing assertion does not leave the server running.
            server.stop();
        }
    }
}
