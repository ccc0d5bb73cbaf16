/*
 * Changes the two geofencing settings on the settings screen while the app runs with wishes set.
 * After each pause of the screen, it checks the alerts at Café De Gistkelder. A range of 100
 * leaves only venue 1's notification. Switching geofencing off clears the shown notifications and
 * keeps a later fix quiet.
 */
package nl.dralarex.bierapp;

import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static nl.dralarex.bierapp.GeofenceAlertsTest.AWAY;
import static nl.dralarex.bierapp.GeofenceAlertsTest.GISTKELDER;
import static nl.dralarex.bierapp.GeofenceAlertsTest.at;
import static nl.dralarex.bierapp.GeofenceAlertsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings geofencing_range and geofencing reach the alerts when the settings screen is left.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceSettingsTest {
    @Test
    public void rangeAndSwitchingOff() throws Exception {
        SyncServer server = AppHost.startServer();
        try {
            GeofenceAlertsTest.startWithWishes();
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            PreferenceFragmentCompat screen = null;
            // The screen is the PreferenceFragmentCompat among the activity's fragments, and its
            // preferences are set on it directly.
            for (Fragment fragment : settings.get().getSupportFragmentManager().getFragments())
                if (fragment instanceof PreferenceFragmentCompat) screen = (PreferenceFragmentCompat) fragment;
            ((ListPreference) screen.findPreference("geofencing_range")).setValue("100");
            // Pausing stands for leaving the settings screen, which is when the changed setting
            // takes effect.
            settings.pause();
            AppHost.run(1000);
            at(GISTKELDER);
            // the other venues are over 300 m away
            assertEquals("[1]", shown().keySet().toString());

            // The screen is resumed first, so that the next pause is again a leaving.
            settings.resume();
            ((SwitchPreferenceCompat) screen.findPreference("geofencing")).performClick();
            settings.pause();
            AppHost.run(1000);
            assertTrue(shown().isEmpty());
            // Leaving and entering again gives the alerts a fresh chance to fire, and none must
            // appear.
            at(AWAY);
            at(GISTKELDER);
            assertTrue(shown().isEmpty());
        } finally {
            server.stop();
        }
    }
}
