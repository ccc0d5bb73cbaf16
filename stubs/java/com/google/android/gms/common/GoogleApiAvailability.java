// A plain stand-in for Google Play services' GoogleApiAvailability: the services are always there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * The stand-in never reports an error, so there is none a user could resolve.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
