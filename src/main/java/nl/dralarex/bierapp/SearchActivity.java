/*
 * Hosts the Search fragment and turns VIEW intents into beer or venue detail screens, decoded from
 * the last path segment of the URI. It handles both the launch intent and later ones delivered
 * through onNewIntent.
 */
package nl.dralarex.bierapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

public class SearchActivity extends BaseActivity {
    static private final String TAG="SearchActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_toolbar);

        // Only on first creation; on recreation the fragment is not added again.
        if(savedInstanceState == null) {
            Search search = new Search();

            showFragmentWithNavigationAsRoot(search, "root", null, true);
        }
        Intent intent = getIntent();
        if(intent != null) {
            handleIntent(intent);
        }
        // The launch intent is handled here once and then cleared.
        setIntent(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    void handleIntent(@NonNull Intent intent) {
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // The URI's query string is passed on as the venue name.
            String name = uri.getQuery();
            String lastPath = uri.getLastPathSegment();
            // The segment is split at the first "-": "venue-12" opens venue 12, and any other
            // type, such as "beer-7", opens beer 7. A segment without "-" does nothing.
            int pivot = lastPath.indexOf("-");
            Log.i(TAG, "view: " + uri + " (last=" + lastPath + ", pivot=" + pivot + ")");
            if(pivot >= 0) {
                String type = lastPath.substring(0, pivot);
                int id;
                try {
                    id = Integer.parseInt(lastPath.substring(pivot+1));
                } catch (NumberFormatException e) {
                    // A non-numeric id is ignored like a segment without "-".
                    return;
                }
                if("venue".equals(type)) {
                    MainUtil.showVenue(this, false, id, name, null, null);
                } else {
                    MainUtil.showBeer(this, false, id, null);
                }
            }
        }
    }

    @Override
    public String getNavDrawerItem() {
        return "search";
    }
}
