/*
 * Logs when the messaging instance token is refreshed, without storing or sending it.
 */
package nl.dralarex.bierapp;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class SyncFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "SyncFirebaseInstanceID";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        String refreshedToken = instanceId.getToken();
        // Only whether a token exists is logged; its text never reaches the log.
        Log.d(TAG, "Refreshed token: " + (refreshedToken != null ? "<redacted>" : null));
    }
}
