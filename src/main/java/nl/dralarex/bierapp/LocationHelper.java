/*
 * Runs one shared location service on Google Play services through a startup state machine in
 * step(): check that the services are available, connect the client, obtain fine-location
 * permission, then register location updates and geofences. start(), onConnected,
 * onConnectionSuspended and onRequestPermissionsResult each set or keep the phase and re-enter
 * step(), which resumes where the last external wait left off. Callers register interest with
 * enableLocationUpdates/disableLocationUpdates or requestLocationOnce. Fixes that moved more than
 * 10 m are stored and posted as sticky events on the app event bus. step() does nothing until
 * setActivity has supplied an activity, and all user prompts share the single snackActive slot.
 */
package nl.dralarex.bierapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.zenmelin.common.Util;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper
        implements GoogleApiClient.ConnectionCallbacks
        , LocationListener
{
    public static final boolean DEBUG = false;
    public static final String TAG = "LocationHelper";

    /**
     * Phases in the order step() walks them; a phase that succeeds falls through into the next
     * one.
     */
    public enum LocationStartUpPhase {
        INACTIVE, STARTING, GOOGLE_SERVICES_AVAILABLE, REQUESTING_PERMISSION, ACTIVATING, ACTIVE
    }
    /**
     * Hosts the error dialogs, snackbars and permission requests; while it is null, step() returns
     * at once and startup cannot advance.
     */
    FragmentActivity activity;

    /**
     * Radius handed to VenueData.toGeofence for every venue when the fences are built.
     */
    private int range = 1000;

    /**
     * Created lazily by get() and then reused for the life of the process.
     */
    @Nullable
    static LocationHelper singleton;

    /**
     * Always the application context, so the static singleton never keeps an activity alive.
     */
    @NonNull
    Context cxt;

    /**
     * Set by checkLocationSource; onLocationChanged compares each fix's provider with it to decide
     * whether the "not enabled" snackbar can go.
     */
    private String bestProviderName = null;

    GoogleApiClient mGoogleApiClient;

    /**
     * List of geofences for this activity.
     */
    List<VenueData> geofences;

    LocationRequest locationRequest;

    /**
     * The event wants a location, but it must be continuously updated
     */
    int locationUpdatesRequestedCount = 0;

    /**
     * The event wants a location, but it must be updated once and once only
     */
    int requestedLocationOnce = 0;

    /**
     * Last known location
     */
    private Location lastLocation = null;

    /**
     * Current startup phase; only the INACTIVE phase is reset by start(), every other phase is
     * resumed as it stands.
     */
    private LocationStartUpPhase mode = LocationStartUpPhase.INACTIVE;

    /**
     * The client reports back through onConnected and onConnectionSuspended on this instance;
     * connecting is left to step().
     */
    private LocationHelper(Context context) {
        this.cxt = context.getApplicationContext();

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();

    }

    /**
     * Must be called before start() can get past step()'s early return.
     */
    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }


    /**
     * Define a Dialog Fragment class for displaying error dialogs generated in our calls to {@link GooglePlayServicesUtil#getErrorDialog}.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        // Global field to contain the error dialog
        private Dialog mDialog;

        // Default constructor. Retains the instance and sets the dialog field to null
        public ErrorDialogFragment() {
            super();
            setRetainInstance(true);
            mDialog = null;
        }

        /**
         * Set the dialog to display
         *
         * @param dialog An error dialog
         */
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        /*
         * This method must return a Dialog to the DialogFragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Returns whatever setDialog stored, or null if it was never called.
            return mDialog;
        }
    }

    /**
     * Request code passed to getErrorDialog for the resolution activity.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;


    /*
         * Show the Google Play services error dialog, if the user can resolve the error
         */
    public void showErrorDialog(int errorCode) {

        // A missing or finishing activity cannot host the fragment, so nothing is shown.
        if ( (activity == null) || activity.isFinishing() ) {
            return;
        }

        // Errors the user cannot resolve show nothing, and startup stays in STARTING.
        if ( !GoogleApiAvailability.getInstance().isUserResolvableError( errorCode ) ) {
            return;
        }

        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                errorCode,
                activity,
                CONNECTION_FAILURE_RESOLUTION_REQUEST
        );

        // If Google Play services can provide an error dialog
        if (errorDialog != null) {

            // Create a new DialogFragment in which to show the error dialog
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();

            // Set the dialog in the DialogFragment
            errorFragment.setDialog(errorDialog);

            // Show the error dialog in the DialogFragment
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(errorFragment, "location-updates");
            // Allowing state loss keeps the commit from throwing when it runs after the activity
            // saved its state.
            transaction.commitAllowingStateLoss();
        }
    }

    /*
         * Show an indicator that GPS is off with option to enable
         */
    Snackbar snackActive = null;

    /**
     * True while this helper has an update request registered with the client; guards against
     * registering or removing twice.
     */
    boolean locationUpdatedEnabled = false;

    /**
     * Picks the best enabled provider that needs no altitude, speed, bearing or cost. It shows a
     * snackbar linking to system settings when there is no provider, the provider is disabled, or
     * only the passive provider is left. The provider name is stored even when the permission
     * check below returns early.
     */
    public void checkLocationSource() {
        final LocationManager lm = (LocationManager) cxt.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        bestProviderName = lm.getBestProvider(criteria, true);

        if (activity == null || ActivityCompat.checkSelfPermission(cxt, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The snackActive check keeps at most one snackbar on screen.
        if ((bestProviderName == null || !lm.isProviderEnabled(bestProviderName) ||
                bestProviderName.equals( LocationManager.PASSIVE_PROVIDER )) && (snackActive == null)) {
            snackActive = Snackbar.make(activity.findViewById(R.id.coordinator),
                    R.string.gps_not_enabled, Snackbar.LENGTH_INDEFINITE);

            snackActive.setAction(R.string.gps_not_enabled_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationSettings();
                }
            });
            snackActive.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // Clears the slot only if it still holds this snackbar, so a newer one that
                    // replaced it is not forgotten.
                    if (snackActive == snackbar) snackActive = null;
                }
            });
            snackActive.show();
        }
    }

    private void locationSettings() {
        if (activity == null) return;

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    /**
     * The default update interval for locations
     */
    private static final long UPDATE_INTERVAL = 10000L;

    /**
     * The fastest fix interval for automatic location fixes
     */
    private static final long FASTEST_INTERVAL = 5000L;

    /**
     * Only update automatically if distance to last known location is higher than this value
     */
    private static final float MINIMUM_DISTANCE = 10f;

    /**
     * Sets the venues to geofence; registers them right away when location is active, otherwise starts location.
     */
    public void setGeofences(ArrayList<VenueData> fences, int range) {
        // A null list becomes empty, so doGeofences removes the registered fences and adds none.
        if (fences == null) {
            fences = new ArrayList<>();
        }
        geofences = fences;
        this.range = range;
        // Outside ACTIVE, start() drives the machine, and its ACTIVATING step registers these
        // fences.
        if (mode == LocationStartUpPhase.ACTIVE)
            doGeofences();
        else start();
    }

    /**
     * Removes every fence registered under the transition PendingIntent, then adds the new list
     * under that same intent, so each call replaces the previous set. It checks neither permission
     * nor connection itself and relies on being called at ACTIVATING or ACTIVE.
     */
    private void doGeofences() {

        if (geofences != null) {
            final PendingIntent pIntent = getTransitionPendingIntent();
            List<Geofence> geofenceList = Util.map(geofences, new Util.MapFunction<VenueData, Geofence>() {
                        @Override
                        @NonNull
                        public Geofence map(VenueData venue) {
                            return venue.toGeofence(range);
                        }
                    }
            );

            LocationServices.GeofencingApi.removeGeofences(
                    mGoogleApiClient,
                    pIntent
            );

            // An empty list leaves only the removal.
            if ((geofenceList != null) && (geofenceList.size() > 0)) {
                LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        // The geofences to add.
                        geofenceList,
                        // A pending intent that that is reused when calling removeGeofences(). This
                        // pending intent is used to generate an intent when a matched geofence
                        // transition is observed.
                        pIntent
                );
                Log.i(TAG, "added "+geofenceList.size()+" geofences");
            }
        }
    }

    /**
     * With geofences wanted, starts LocationGeofenceService, the same service the geofence
     * PendingIntent targets.
     */
    public void onStart(boolean withGeofences) {
        if (withGeofences && (activity != null)) {
            Intent serviceBridge = new Intent(activity, LocationGeofenceService.class);
            activity.startService(serviceBridge);
        }
    }

    public void onStop(boolean withGeofences) {
    }

    /**
     * Also called directly from ACTIVATING with the client's last known location, which may be
     * null.
     */
    @Override
    public void onLocationChanged(@Nullable Location location) {
        if (location == null) return;

        String newProviderName = location.getProvider();
        // A fix from the chosen non-passive provider shows the source works, so a pending "not
        // enabled" snackbar is dismissed.
        if (!LocationManager.PASSIVE_PROVIDER.equals(newProviderName) &&
                (bestProviderName != null) &&
                bestProviderName.equals(newProviderName)) {
            if (snackActive != null) {
                snackActive.dismiss();
                snackActive = null;
            }
        }

        // The stored fix is compared only while it is fresh. Example: a new fix 8 m from it gives
        // results[0] = 8, which is at most 10, so the fix is dropped. It is not stored or posted
        // and does not count toward one-shot requests.
        Location currentLocation = getCurrentLocation();
        if ( currentLocation != null ) {
            float[] results = new float[2];
            Location.distanceBetween(
                    currentLocation.getLatitude(), currentLocation.getLongitude(),
                    location.getLatitude(), location.getLongitude(),
                    results );
            if ( results[0] <= MINIMUM_DISTANCE ) {
                return;
            }
        }
        lastLocation = location;

        // Location passes through the event bus, so any subscriber can catch it
        MainUtil.getEventBus().postSticky(location);

        // Each accepted fix serves one pending one-shot request. With requestedLocationOnce at 2,
        // the first fix leaves 1 and the second leaves 0, which releases the update count that
        // requestLocationOnce took.
        if (requestedLocationOnce>0) {
            if (--requestedLocationOnce == 0) {
                disableLocationUpdates();
            }
        }
    }

    /**
     * In minutes: multiplied by 60 * 1000 it gives 600000 ms.
     */
    private static final long MAXIMUM_AGE_GPS_SIGNAL = 10;

    /**
     * Drops the stored fix once it is 10 minutes old and returns it otherwise. On API 17 and up
     * the age comes from the monotonic elapsed-realtime clock, with nanoseconds divided by 1000000
     * to get milliseconds. Example: a fix at 1000000 ms, checked at 1600000 ms, has age 600000, at
     * least the limit, so it is cleared. Older platforms compare wall-clock time instead.
     */
    public Location getCurrentLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if ((lastLocation != null) &&
                    ((SystemClock.elapsedRealtime() - (lastLocation.getElapsedRealtimeNanos() / (1000000L))) >= MAXIMUM_AGE_GPS_SIGNAL * 60 * 1000)) {
                lastLocation = null;
            }

        } else {
            if ((lastLocation != null) && ((System.currentTimeMillis() - lastLocation.getTime()) >= (MAXIMUM_AGE_GPS_SIGNAL * 60 * 1000))) {
                lastLocation = null;
            }
        }
        return lastLocation;
    }

    /**
     * Built the same way on every call, with request code 0, so removeGeofences matches the intent
     * that addGeofences used earlier.
     */
    private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent( cxt, LocationGeofenceService.class );
        return PendingIntent.getService( cxt,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns null only when no instance exists yet and the context is null.
     */
    @Nullable
    static LocationHelper get(Context context) {
        if (singleton == null) {
            if ( context != null ) {
                singleton = new LocationHelper(context.getApplicationContext());
            }
        }

        return singleton;
    }

    private static final int REQUEST_CODE_LOCATION = 2;

    /**
     * Relies on switch fall-through: each phase that succeeds continues into the next, and a break
     * waits for an outside event. A connection ends in onConnected, a permission grant ends in
     * onRequestPermissionsResult, and a later start() retries an unavailable service. INACTIVE
     * does nothing.
     */
    private void step() {
        Log.i(TAG, "step: "+mode);

        if (activity == null) return;

        switch (mode) {
            case INACTIVE:
                break;
            case STARTING:
                mode = LocationStartUpPhase.STARTING;
                int availabilityStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(cxt);
                Log.i(TAG, "Google API available: "+availabilityStatus);
                if ( availabilityStatus == ConnectionResult.SUCCESS ) {
                    Log.i(TAG, "STARTING: ok" );
                } else {
                    // Services unavailable: the phase stays STARTING until start() or a suspension
                    // runs step() again.
                    showErrorDialog( availabilityStatus );
                    break;
                }

            case GOOGLE_SERVICES_AVAILABLE:
                mode = LocationStartUpPhase.GOOGLE_SERVICES_AVAILABLE;

                if ( mGoogleApiClient.isConnected() ) {
                    Log.i(TAG, "GOOGLE_SERVICES_AVAILABLE: ok" );
                } else {
                    if ( !mGoogleApiClient.isConnecting() ) {
                        // Connecting is asynchronous; onConnected resumes the machine at
                        // REQUESTING_PERMISSION.
                        mGoogleApiClient.connect();
                    }
                    break;
                }

            case REQUESTING_PERMISSION:
                mode = LocationStartUpPhase.REQUESTING_PERMISSION;

                if (ActivityCompat.checkSelfPermission(cxt, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The snackbar's button asks for the permission. The answer only advances
                    // startup if the activity passes it on to onRequestPermissionsResult.
                    if ((activity != null) && (snackActive == null)) {
                        snackActive = Snackbar.make(activity.findViewById(R.id.coordinator),
                                R.string.gps_request, Snackbar.LENGTH_INDEFINITE);

                        snackActive.setAction(R.string.allow, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity == null) return;

                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_CODE_LOCATION);
                            }
                        });
                        snackActive.setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                if (snackActive == snackbar) snackActive = null;
                            }
                        });
                        snackActive.show();
                    }
                    break;
                } else {
                    Log.i(TAG, "REQUESTING_PERMISSION: ok" );
                }

            case ACTIVATING:
                mode = LocationStartUpPhase.ACTIVATING;

                // Permission is checked again because it can be withdrawn; dropping back to
                // REQUESTING_PERMISSION leaves the machine waiting for a new grant.
                if (ActivityCompat.checkSelfPermission(cxt, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    mode = LocationStartUpPhase.REQUESTING_PERMISSION;
                    break;
                }

                // Seeds listeners with the client's last known fix, which goes through the same
                // distance filter and posting as live fixes.
                onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
                doEnableLocationUpdates();
                doGeofences();

                Log.i(TAG, "ACTIVATING: ok" );
            // Reached by fall-through from ACTIVATING; a step() that starts in ACTIVE only logs.
            case ACTIVE:
                mode = LocationStartUpPhase.ACTIVE;

                Log.i(TAG, "ACTIVATING" );
                break;
        }
    }

    /**
     * Repeated calls do not restart a startup already under way, because only INACTIVE is reset.
     */
    public void start() {
        if (mode == LocationStartUpPhase.INACTIVE) {
            mode = LocationStartUpPhase.STARTING;
        }
        step();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Connecting succeeded, so the availability check is skipped and the machine moves to the
        // permission phase.
        mode = LocationStartUpPhase.REQUESTING_PERMISSION;
        step();
    }

    @Override
    public void onConnectionSuspended(int reason) {
        if (mode != LocationStartUpPhase.INACTIVE) {
            // The suspended client dropped the update request, so ACTIVATING must request it again.
            locationUpdatedEnabled = false;
            mode = LocationStartUpPhase.STARTING;
            step();
        }
    }

    /**
     * Runs when no caller still wants updates. It removes the update request and clears the sticky
     * Location, so new subscribers don't get an old fix. It dismisses any snackbar and returns to
     * INACTIVE.
     */
    private void maybeStop() {
        if ( ( mode != LocationStartUpPhase.INACTIVE ) && !locationActive() ) {
            doDisableLocationUpdates();
            MainUtil.getEventBus().removeStickyEvent( Location.class );

            if (snackActive != null) {
                snackActive.dismiss();
                snackActive = null;
            }

            mode = LocationStartUpPhase.INACTIVE;
        }
    }

    private boolean locationActive() {
        return locationUpdatesRequestedCount > 0;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (mode == LocationStartUpPhase.REQUESTING_PERMISSION)) {
                    mode = LocationStartUpPhase.ACTIVATING;
                    step();
                }
            }
        }
    }

    public void requestLocationOnce() {
        // A still-fresh fix serves the request at once: fixes near it are dropped and the provider
        // waits for 10 m of movement, so a device at rest would bring no new one.
        Location currentLocation = getCurrentLocation();
        if (currentLocation != null) {
            MainUtil.getEventBus().postSticky(currentLocation);
            return;
        }
        // Only the first pending one-shot request adds an update count; later ones wait for the
        // same updates and are served by onLocationChanged's countdown.
        if (requestedLocationOnce++ == 0) {
            enableLocationUpdates();
        }
    }

    /**
     * The count always goes up. When ACTIVE with permission, updates register right away, which
     * does nothing if they are already registered. Otherwise start() drives the machine, whose
     * ACTIVATING step registers them.
     */
    public void enableLocationUpdates() {
        locationUpdatesRequestedCount++;

        if ( mode == LocationStartUpPhase.ACTIVE ) {
            if (ActivityCompat.checkSelfPermission(cxt, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                doEnableLocationUpdates();
                return;
            } else {
                // Permission was withdrawn while active, so start() resumes at the permission
                // phase.
                mode = LocationStartUpPhase.REQUESTING_PERMISSION;
            }
        }

        start();
    }

    /**
     * Each call undoes one enableLocationUpdates; once the count is no longer positive, maybeStop
     * shuts location down.
     */
    public void disableLocationUpdates() {
        locationUpdatesRequestedCount--;
        maybeStop();
    }

    private void doEnableLocationUpdates() {
        // Registers only once while any caller wants updates. It first re-checks the location
        // source and posts a still-fresh stored fix at once.
        if ((locationUpdatesRequestedCount>0) && !locationUpdatedEnabled) {
            locationUpdatedEnabled = true;
            checkLocationSource();

            Location currentLocation = getCurrentLocation();
            if ( currentLocation != null ) MainUtil.getEventBus().postSticky(currentLocation);

            // Balanced power priority, a 10 s normal and 5 s fastest interval, and no update for
            // moves under 10 m, matching the filter in onLocationChanged.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority( LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY )
                    .setInterval(UPDATE_INTERVAL)
                    .setFastestInterval(FASTEST_INTERVAL)
                    .setSmallestDisplacement(MINIMUM_DISTANCE);

            // Request periodic location updates
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
        }
    }

    private void doDisableLocationUpdates() {
        // Removes the request only when one is registered, no caller still wants updates, and the
        // client is connected.
        if (locationUpdatedEnabled && (locationUpdatesRequestedCount<=0) && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                    this);
            locationUpdatedEnabled = false;
        }
    }
}
