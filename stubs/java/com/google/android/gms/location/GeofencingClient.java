// A plain stand-in for Google Play services' GeofencingClient: the fences of GeofencingApi,
// reached through a context, with the outcome given as a Task.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class GeofencingClient {
    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    /**
     * Fails without the location permission.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        try {
            GeofencingApi.add(context, request.geofences, request.initialTrigger, pendingIntent);
        } catch (SecurityException e) {
            return new Task<>(null, e);
        }
        return new Task<>(null, null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        GeofencingApi.remove(context, pendingIntent);
        return new Task<>(null, null);
    }
}
