// A plain stand-in for Google Play services' GeofencingEvent: reads back what GeofencingApi put in
// the intent; an intent that came from elsewhere gives no transition and no fences.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(GeofencingApi.EXTRA_ERROR, -1);
        transition = intent.getIntExtra(GeofencingApi.EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(GeofencingApi.EXTRA_REQUEST_IDS);
        double[] latitudes = intent.getDoubleArrayExtra(GeofencingApi.EXTRA_LATITUDES);
        double[] longitudes = intent.getDoubleArrayExtra(GeofencingApi.EXTRA_LONGITUDES);
        float[] radii = intent.getFloatArrayExtra(GeofencingApi.EXTRA_RADII);
        if (ids != null && latitudes != null && longitudes != null && radii != null) {
            for (int i = 0; i < ids.length; i++) {
                triggering.add(new Geofence.Builder()
                        .setRequestId(ids[i])
                        .setTransitionTypes(transition)
                        .setCircularRegion(latitudes[i], longitudes[i], radii[i])
                        .build());
            }
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent != null ? intent : new Intent());
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    /**
     * Empty when the intent held no fences, whereas the real event gives null when it is not a
     * transition alert.
     */
    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
