/*
 * Re-registers geofences for the known venues when a broadcast arrives. onReceive keeps the
 * context, creates a geofencing client and subscribes to the venue data. onNext keeps the latest
 * result, and the first onStable calls update. update reads the geofencing switch and the range
 * from preferences, then doGeofences clears the old fences and adds one fence per venue. After
 * that first stable result the subscription ends and the context and client are cleared, so these
 * fields only hold values between onReceive and onStable.
 */
package nl.dralarex.bierapp;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.zenmelin.common.Util;
import com.zenmelin.rx.RxObserver;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValueObserver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

/**
 * This class is both the subscriber and the value observer, so it can pass itself to subscribe and
 * to event.execute.
 */
public class BootReceiver extends BroadcastReceiver implements RxObserver<RxValueObserver<BeerDataInterface.VenueResult>>, RxValueObserver<BeerDataInterface.VenueResult> {
    private static final String TAG = "BootReceiver";
    private Context cxt;

    @Override
    public void onReceive(Context cxt, Intent intent) {
        Log.i(TAG,"starting");
        // Kept because update runs later, from onStable, and needs resources, preferences and a
        // permission check.
        this.cxt = cxt;
        mGeofencingClient = LocationServices.getGeofencingClient(this.cxt);

        BeerDataInterface db = BeerDataInterface.from(cxt);
        db.getVenues().subscribe(TAG + "::venues",this);

    }


    /**
     * Latest venue result from onNext; update reads it once the data is stable.
     */
    private BeerDataInterface.VenueResult venues;

    @Override
    public void onNext(BeerDataInterface.VenueResult venues) {
        Log.i(TAG,"got venues: "+venues.getVenues().size());
        this.venues = venues;
    }

    @Override
    public void onComplete(RxSubscription subscription) {
        cxt = null;
    }

    @Override
    public void onError(RxSubscription subscription, Throwable error) {
        error.printStackTrace();
    }

    @Override
    public void onExecute(RxSubscription subscription, RxObserver.Event<RxValueObserver<BeerDataInterface.VenueResult>> event) {
        // Hands each event to this object in its value-observer role, which is how onNext receives
        // the venues.
        event.execute(subscription,this);
    }

    @Override
    public void onStable(RxSubscription subscription) {
        Log.i(TAG,"stable");

        update();

        // Only one registration runs per broadcast: this unsubscribes after the first stable
        // result and drops the context and client so later callbacks cannot use them.
        subscription.unsubscribe();
        cxt = null;
        mGeofencingClient = null;
    }

    private void update() {
        Resources resources = cxt.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cxt);

        // Resolves the switch in steps: the bool resource gives the default (true if it is
        // missing), and the "geofencing" preference, when set, overrides it.
        boolean geofencingOn;
        try {
            geofencingOn = resources.getBoolean(R.bool.geofencing);
        } catch (Resources.NotFoundException e) {
            geofencingOn = true;
        }
        geofencingOn = prefs.getBoolean("geofencing",geofencingOn);
        if (!geofencingOn) return;

        try {
            // The range is stored as a string preference, with a string resource as its default.
            // For example, "250" gives 250 meters. A value that does not parse throws, is caught
            // below, and leaves the fences unchanged.
            int range = Integer.parseInt(prefs.getString("geofencing_range", cxt.getResources().getString(R.string.geofencing_range)));
            Log.i(TAG,"setting geofences for range "+range+" meter");
            doGeofences(venues.getVenues(), range);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cached so every call gets the same PendingIntent, which the removal and the registration
     * must share.
     */
    PendingIntent mGeofencePendingIntent;

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(cxt, LocationGeofenceService.class);
        // Request code 0 with the same service intent yields an equal PendingIntent on later runs
        // too, so removeGeofences also matches fences added by an earlier broadcast.
        mGeofencePendingIntent = PendingIntent.getService(cxt, 0, intent, PendingIntent.
                FLAG_UPDATE_CURRENT);
        return mGeofencePendingIntent;
    }

    private GeofencingClient mGeofencingClient;

    private GeofencingRequest getGeofencingRequest(List<Geofence> geofenceList) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device that is already inside a fence when it is added
        // gets an enter transition right away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceList);
        return builder.build();
    }

    // Add geofences handler
    private void doGeofences(List<VenueData> venues, final int range) {
        // Remove all geofences
        mGeofencingClient.removeGeofences(getGeofencePendingIntent());
        // With no venue list, the old fences stay removed and nothing new is added.
        if (venues == null) return;
        // Each venue becomes one geofence with the same radius.
        List<Geofence> geofenceList = Util.map(venues, new Util.MapFunction<VenueData, Geofence>() {
            @Override
            @NonNull
            public Geofence map(VenueData venue) {
                return venue.toGeofence(range);
            }
        });
        // Without fine-location permission it returns after the removal, so no fences remain
        // registered.
        if (ActivityCompat.checkSelfPermission(cxt, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Skips the request when there is nothing to add.
        if (geofenceList.size() == 0) return;
        // Both outcomes are only logged, and a failure is not retried.
        mGeofencingClient.addGeofences(getGeofencingRequest(geofenceList), getGeofencePendingIntent()).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG,"added geofences");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i(TAG,"failed adding geofences");
            }
        });
    }
}
