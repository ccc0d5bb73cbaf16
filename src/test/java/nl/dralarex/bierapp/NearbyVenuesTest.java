/*
 * Starts Main without the location permission and follows the snackbar's request through to a
 * granted result. It then feeds in fixes and compass readings and reads the venue cards off the
 * list. cards reduces the visible cards to their name, their distance and, when the arrow shows,
 * its rotation rounded to degrees. compass sends one accelerometer event and one magnetometer
 * event and gives the app time to take them up. The checks cover the order by distance, the metre
 * and kilometre forms, the bearing arrows, and the list recovering after the location service's
 * connection is suspended.
 */
package nl.dralarex.bierapp;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Venues near me: Main's venue list asks for the location permission, then orders the venues by
 * the distance to the fix and shows each distance and the bearing from the compass.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyVenuesTest {
    /** The cards on screen: name, distance and the arrow's turn in degrees. */
    private static String cards(Main main) {
        // Main's VenueList fragment holds the RecyclerView; only the children currently laid out
        // are read, and each card ends in "; ".
        RecyclerView list = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof VenueList) list = ((VenueList) fragment).venuesList;
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            View arrow = card.findViewById(R.id.bearing);
            // The arrow's rotation is added only when the arrow is visible, so before any compass
            // reading a card shows just its name and distance.
            cards.append(((TextView) card.findViewById(android.R.id.text1)).getText()).append(' ')
                    .append(((TextView) card.findViewById(R.id.distance)).getText())
                    .append(arrow.getVisibility() == View.VISIBLE ? " " + Math.round(arrow.getRotation()) : "").append("; ");
        }
        return cards.toString();
    }

    /** The phone lies flat with its top to the north. */
    private static void compass(SensorManager sensors, Sensor accelerometer, Sensor magnetometer) throws InterruptedException {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, 9.81f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                .setValues(new float[]{0, 20, -40}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        AppHost.run(200);
    }

    @Test
    public void venuesByDistanceWithBearing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are in place before Main starts.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        SyncServer server = AppHost.startServer();
        try {
            Main main = AppHost.start(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            AppHost.run(4000);
            // Without the permission, the list asks for it in a snackbar, and the snackbar's
            // action makes the permission request.
            TextView ask = (TextView) main.findViewById(R.id.snackbar_text);
            assertEquals(main.getString(R.string.gps_request), ask.getText().toString());
            main.findViewById(R.id.snackbar_action).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // The shadow grants the permission before the result is handed over, so the result
            // matches what a permission check would find.
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            AppHost.run(500);

            // 123 m west of Café De Gistkelder
            AppHost.fix(52.0921, 5.1180);
            assertEquals("Café De Gistkelder 123m; Proeflokaal Het Moutpaard 426m; Bierhuis De Zwarte Kuiper 436m; ", cards(main));
            compass(sensors, accelerometer, magnetometer);
            // Bearings are relative to the phone's top. Café De Gistkelder lies due east of the
            // fix, at the same latitude, so with the top to the north its arrow turns 90.
            assertEquals("Café De Gistkelder 123m 90; Proeflokaal Het Moutpaard 426m 125; Bierhuis De Zwarte Kuiper 436m 71; ", cards(main));

            // in Amsterdam: from 5 km on the distance is given in km
            AppHost.fix(52.3702, 4.8952);
            compass(sensors, accelerometer, magnetometer);
            // All three cards read 34km, so their order comes from distances finer than the ones
            // shown.
            assertEquals("Bierhuis De Zwarte Kuiper 34km 153; Café De Gistkelder 34km 154; Biercafé De Lege Fles 34km 153; ", cards(main));

            // the connection to the location service is suspended, which drops its updates, and comes back
            LocationHelper location = main.getLocationHelper();
            // Removing the updates by hand and then reporting a suspension leaves the helper
            // without updates, as a real suspension does.
            LocationServices.FusedLocationApi.removeLocationUpdates(location.mGoogleApiClient, location);
            location.onConnectionSuspended(2);
            AppHost.run(500);
            AppHost.fix(52.0921, 5.1180);
            compass(sensors, accelerometer, magnetometer);
            // The same cards as after the first fix show that updates arrive again after the
            // suspension.
            assertEquals("Café De Gistkelder 123m 90; Proeflokaal Het Moutpaard 426m 125; Bierhuis De Zwarte Kuiper 436m 71; ", cards(main));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }
}
