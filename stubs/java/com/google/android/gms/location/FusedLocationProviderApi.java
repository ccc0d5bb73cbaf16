// A plain stand-in for Google Play services' FusedLocationProviderApi: fixes come from the GPS
// provider of android.location.LocationManager, which is asked for them at the request's fastest
// interval and smallest displacement.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    static final String PROVIDER = LocationManager.GPS_PROVIDER;

    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client.getContext()).getLastKnownLocation(PROVIDER);
    }

    /**
     * Returns nothing, where the real call gives a PendingResult<Status>.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        locationManager(client.getContext()).requestLocationUpdates(PROVIDER,
                request.fastestInterval, request.smallestDisplacement, relay, Looper.getMainLooper());
        relays.put(listener, relay);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) {
            locationManager(client.getContext()).removeUpdates(relay);
        }
    }
}
