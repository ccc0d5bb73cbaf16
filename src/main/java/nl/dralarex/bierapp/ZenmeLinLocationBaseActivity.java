/*
 * Ties a LocationHelper to this activity's lifecycle. onCreate fetches the helper and gives it
 * this activity, and onDestroy clears that activity again. The helper is started and stopped along
 * with the activity. Permission results reach the helper after the superclass has handled them.
 */
package nl.dralarex.bierapp;

import android.os.Bundle;

import com.zenmelin.app.ZenmeLinBaseActivity;

public class ZenmeLinLocationBaseActivity extends ZenmeLinBaseActivity {

    private LocationHelper locationHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationHelper = LocationHelper.get(this);

        locationHelper.setActivity(this);
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    @Override
    public void onStart() {
        super.onStart();
        locationHelper.onStart(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStop() {
        super.onStop();
        locationHelper.onStop(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        locationHelper.setActivity(null);
    }
}
