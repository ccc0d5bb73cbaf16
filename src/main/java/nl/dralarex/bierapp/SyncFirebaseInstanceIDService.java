package nl.dralarex.bierapp;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.c;

public class SyncFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "SyncFirebaseInstanceID";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId insanceID = FirebaseInstanceId.a();
        c tokenData = insanceID.d();

        // Both branches make the same call. The null check comes first, so the second condition is
        // never evaluated on a null tokenData.
        if (tokenData == null) {
            insanceID.b();
        } else if (tokenData.b(insanceID.c.b())) {
            insanceID.b();
        }

        String refreshedToken = tokenData != null ? tokenData.a : null;
        // Only "<redacted>" or null is logged, never the token itself.
        Log.d(TAG, "Refreshed token: " + (refreshedToken != null ? "<redacted>" : null));
    }
}
