// A plain stand-in for Google Play services' GeofencingApi: keeps the fences given with each
// PendingIntent and, while there are any, listens to android.location.LocationManager. On each
// fix it works out enter and exit from the distance to each circle and sends the PendingIntent
// with extras that GeofencingEvent.fromIntent reads back.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    static final String EXTRA_ERROR = "com.google.android.gms.location.GEOFENCE_ERROR";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.GEOFENCE_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.GEOFENCE_REQUEST_IDS";
    static final String EXTRA_LATITUDES = "com.google.android.gms.location.GEOFENCE_LATITUDES";
    static final String EXTRA_LONGITUDES = "com.google.android.gms.location.GEOFENCE_LONGITUDES";
    static final String EXTRA_RADII = "com.google.android.gms.location.GEOFENCE_RADII";

    /** Sent as the error when the location provider is switched off. */
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;

    /** The fences of the running application; a new application context starts afresh. */
    private static Monitor monitor;

    GeofencingApi() {
    }

    /**
     * Fences that already hold the last fix fire enter right away, as with INITIAL_TRIGGER_ENTER.
     */
    public void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
        add(client.getContext(), geofences, GeofencingRequest.INITIAL_TRIGGER_ENTER, pendingIntent);
    }

    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        remove(client.getContext(), pendingIntent);
    }

    static synchronized void add(Context context, List<Geofence> geofences, int initialTrigger, PendingIntent pendingIntent) {
        monitor(context).add(geofences, initialTrigger, pendingIntent);
    }

    static synchronized void remove(Context context, PendingIntent pendingIntent) {
        monitor(context).remove(pendingIntent);
    }

    private static Monitor monitor(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (monitor == null || monitor.context != application) {
            monitor = new Monitor(application);
        }
        return monitor;
    }

    private static final class Fence {
        final Geofence geofence;
        final boolean enterIfInside;
        final long expiresAt;
        /** Null until the first fix after adding. */
        Boolean inside;

        Fence(Geofence geofence, boolean enterIfInside) {
            this.geofence = geofence;
            this.enterIfInside = enterIfInside;
            expiresAt = geofence.expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }

    private static final class Monitor implements android.location.LocationListener {
        final Context context;
        private final LocationManager locationManager;
        private final Map<PendingIntent, List<Fence>> fences = new LinkedHashMap<>();
        private boolean listening;

        Monitor(Context context) {
            this.context = context;
            locationManager = FusedLocationProviderApi.locationManager(context);
        }

        /**
         * No cap on count: the real service refuses more than 100 active fences per app, while
         * this stub keeps them all.
         */
        void add(List<Geofence> geofences, int initialTrigger, PendingIntent pendingIntent) {
            if (!listening) {
                locationManager.requestLocationUpdates(FusedLocationProviderApi.PROVIDER, 0, 0, this, Looper.getMainLooper());
                listening = true;
            }
            List<Fence> kept = fences.get(pendingIntent);
            if (kept == null) {
                kept = new ArrayList<>();
                fences.put(pendingIntent, kept);
            }
            List<Fence> added = new ArrayList<>();
            for (Geofence geofence : geofences) {
                added.add(new Fence(geofence, (initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0));
            }
            // A request id already kept is added again beside the old fence, whereas the real
            // service replaces a fence registered under the same id.
            kept.addAll(added);
            Location last = locationManager.getLastKnownLocation(FusedLocationProviderApi.PROVIDER);
            if (last != null) {
                check(pendingIntent, added, last);
            }
        }

        void remove(PendingIntent pendingIntent) {
            fences.remove(pendingIntent);
            if (fences.isEmpty() && listening) {
                locationManager.removeUpdates(this);
                listening = false;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            // Each GPS fix is judged at once, with no dwell transition, which the real service
            // offers; expired fences are dropped only when a fix arrives.
            long now = SystemClock.elapsedRealtime();
            for (Map.Entry<PendingIntent, List<Fence>> entry : new ArrayList<>(fences.entrySet())) {
                for (Iterator<Fence> it = entry.getValue().iterator(); it.hasNext(); ) {
                    if (now >= it.next().expiresAt) it.remove();
                }
                check(entry.getKey(), entry.getValue(), location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            for (PendingIntent pendingIntent : new ArrayList<>(fences.keySet())) {
                deliver(pendingIntent, new Intent().putExtra(EXTRA_ERROR, GEOFENCE_NOT_AVAILABLE));
            }
        }

        private void check(PendingIntent pendingIntent, List<Fence> list, Location location) {
            List<Geofence> entered = new ArrayList<>();
            List<Geofence> exited = new ArrayList<>();
            float[] distance = new float[1];
            for (Fence fence : list) {
                Geofence geofence = fence.geofence;
                Location.distanceBetween(geofence.latitude, geofence.longitude,
                        location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= geofence.radius;
                boolean enter = inside && (fence.inside == null ? fence.enterIfInside : !fence.inside);
                boolean exit = !inside && fence.inside != null && fence.inside;
                fence.inside = inside;
                if (enter && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) entered.add(geofence);
                if (exit && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) exited.add(geofence);
            }
            send(pendingIntent, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            send(pendingIntent, Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }

        private void send(PendingIntent pendingIntent, int transition, List<Geofence> triggering) {
            if (triggering.isEmpty()) return;
            int n = triggering.size();
            String[] ids = new String[n];
            double[] latitudes = new double[n];
            double[] longitudes = new double[n];
            float[] radii = new float[n];
            for (int i = 0; i < n; i++) {
                Geofence geofence = triggering.get(i);
                ids[i] = geofence.requestId;
                latitudes[i] = geofence.latitude;
                longitudes[i] = geofence.longitude;
                radii[i] = geofence.radius;
            }
            deliver(pendingIntent, new Intent()
                    .putExtra(EXTRA_TRANSITION, transition)
                    .putExtra(EXTRA_REQUEST_IDS, ids)
                    .putExtra(EXTRA_LATITUDES, latitudes)
                    .putExtra(EXTRA_LONGITUDES, longitudes)
                    .putExtra(EXTRA_RADII, radii));
        }

        private void deliver(PendingIntent pendingIntent, Intent extras) {
            try {
                pendingIntent.send(context, 0, extras);
            } catch (PendingIntent.CanceledException e) {
                // Nobody can be told any more: the fences go with the cancelled PendingIntent.
                remove(pendingIntent);
            }
        }
    }
}
