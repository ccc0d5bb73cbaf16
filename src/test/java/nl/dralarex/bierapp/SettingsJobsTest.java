/*
 * Opens the settings as the user does, from the launcher screen's drawer. It keeps the
 * SettingsActivity in a field so that clicks on preferences, found by key, can pop the intent each
 * one starts. Helpers collect a dialog's texts by walking its views, confirm a dialog with its
 * positive button, and read the URL of a web page and then go back. The tests cover the info
 * dialogs and web pages, the feedback and bug-report mails, share, the social page, the geofencing
 * range and switch, and which account entries are visible in each account state. Every test calls
 * open first, because click and webPage read the field it sets.
 */
package nl.dralarex.bierapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.sync.SyncDefault;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the drawer, and what each of its entries starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by open; click and webPage use it, so each test must call open first.
     */
    private SettingsActivity activity;

    /** Opens the settings as the user does: the drawer's "settings" item on the launcher screen. */
    private PreferenceFragmentCompat open() throws InterruptedException {
        // The package's launch intent is the intent the launcher sends.
        Main main = AppHost.start(Main.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Drawer positions include its header views, so the settings item is the fifth entry after
        // them.
        drawer.performItemClick(null, drawer.getHeaderViewsCount() + 4, 0);
        // The intent Main started is used to start SettingsActivity, as the system would.
        activity = AppHost.start(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        AppHost.run(200);
        return (PreferenceFragmentCompat) activity.getCurrentFragment();
    }

    private Intent click(PreferenceFragmentCompat settings, String key) throws InterruptedException {
        // Returns null when the click started no activity, as for entries that only show a dialog.
        settings.findPreference(key).performClick();
        AppHost.run(200);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String texts(View view) {
        // A TextView adds its text and a newline, and its children are not walked; views that are
        // neither text nor group add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    private static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserts the latest dialog is still showing, so texts of a closed dialog are never read.
        assertTrue(dialog.isShowing());
        return texts(dialog.getWindow().getDecorView());
    }

    private static void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed action run before the next check.
        AppHost.run(100);
    }

    private String webPage(PreferenceFragmentCompat settings, String key) throws InterruptedException {
        click(settings, key);
        // The click replaced the current fragment with a Web fragment whose first child is the
        // WebView; the URL it loaded last is what is returned.
        Web web = (Web) activity.getCurrentFragment();
        String url = shadowOf((WebView) ((ViewGroup) web.getView()).getChildAt(0)).getLastLoadedUrl();
        // Goes back before returning, so the next call starts from the settings screen.
        activity.onBackPressed();
        AppHost.run(100);
        return url;
    }

    @Test
    public void pagesFromTheDrawer() throws Exception {
        PreferenceFragmentCompat settings = open();
        click(settings, "colofon");
        assertTrue(dialogTexts().contains("versie 0.23"));
        click(settings, "changelog");
        assertTrue(dialogTexts().contains("Versie 0.23\n· Melding als je bij een café bent"));
        assertTrue(dialogTexts().contains("Versie 0.21"));

        assertEquals("http://www.app-site.example/privacy-beleid/", webPage(settings, "privacy"));
        assertEquals("file:///android_asset/join.html", webPage(settings, "join"));
        // read returns -1 only for an empty stream, so this asserts the asset exists and is not
        // empty.
        try (InputStream join = context.getAssets().open("join.html")) {
            assertTrue(join.read() >= 0);
        }
    }

    @Test
    public void mailsShareAndFacebook() throws Exception {
        PreferenceFragmentCompat settings = open();
        // The click starts a chooser; the mail itself is its EXTRA_INTENT.
        Intent feedback = click(settings, "feedback").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertArrayEquals(new String[]{"feedback@app-site.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // the version that the account preferences delivered
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback Bierapp 0.23; 23; i:"));

        // the bug report lists the settings and attaches the zipped databases through the FileProvider
        new BeerDatabase(context, "beer").getWritableDatabase().close();
        // commit writes the preference at once, so the report built by the next click lists it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sort", "ORIGIN").commit();
        Intent report = click(settings, "bugreport").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("sort: ORIGIN\n"));
        Uri zip = report.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://nl.dralarex.bierapp.fileprovider/files/feedback.zip", zip.toString());
        List<String> entries = new ArrayList<>();
        // (left open: closing the provider's descriptor needs java.io opened to the host)
        ZipInputStream in = new ZipInputStream(context.getContentResolver().openInputStream(zip));
        // Each entry must yield at least one byte, so an empty database file fails the test.
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            assertTrue(in.read(new byte[4096]) > 0);
            entries.add(entry.getName());
        }
        assertTrue(entries.contains("beer"));

        // Share starts its send intent directly, and the app's site link is in the text.
        Intent share = click(settings, "share");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.app-site.example"));

        // the page in the browser, or in the Facebook app when it is installed
        assertEquals(Uri.parse("https://www.facebook.com/app-site-page"), click(settings, "facebook").getData());
        // Once a package with this name is installed, the same click opens the page in that app:
        // the app's URI, with the package set.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(context.getPackageManager()).installPackage(facebook);
        Intent app = click(settings, "facebook");
        assertEquals("fb://page/000000000000000", app.getDataString());
        assertEquals("com.facebook.katana", app.getPackage());

        // no app to share with: a message instead of a crash
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity handles fails, and the app
        // shows a toast instead.
        click(settings, "share");
        assertEquals("Geen app gevonden om dit te openen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geofencingSwitchAndRange() throws Exception {
        PreferenceFragmentCompat settings = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ListPreference range = (ListPreference) settings.findPreference("geofencing_range");
        // The summary shows the stored value's entry: 500 meter by default.
        assertEquals("500 meter", range.getSummary());
        click(settings, "geofencing_range");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        AppHost.run(100);
        assertEquals("1000", prefs.getString("geofencing_range", null));
        assertEquals("1 kilometer", range.getSummary());

        // The switch goes from on to off, and the range preference, which depends on it, is
        // disabled.
        click(settings, "geofencing");
        assertFalse(prefs.getBoolean("geofencing", true));
        assertFalse(range.isEnabled());
    }

    private void assertShown(PreferenceFragmentCompat settings, String... keys) {
        // The ten account keys, in the order the check expects them; the expected keys must be
        // given in this order too.
        String[] all = {"explanation_if_using_anonymous_account", "change_username_if_using_anonymous_account",
                "clear_if_using_anonymous_account", "username_change", "password_change", "mail_change", "logout",
                "create_account", "login", "create_anonymous_account"};
        List<String> shown = new ArrayList<>();
        // findPreference returns null for an unknown key, so a misspelt key throws here.
        for (String key : all) if (settings.findPreference(key).isVisible()) shown.add(key);
        assertEquals(Arrays.asList(keys), shown);
    }

    @Test
    public void accountItemsFollowTheAccountState() throws Exception {
        // logged in with a regular account
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("account_login-userid", "7").putString("account_login-token", "dG9rZW4=").commit();
        // Drops the SyncDefault instance so the account just written is picked up when the
        // settings open.
        SyncDefault.destroy();
        PreferenceFragmentCompat settings = open();
        assertShown(settings, "username_change", "password_change", "mail_change", "logout");
        assertEquals("Niet ingesteld", settings.findPreference("mail_change").getSummary());

        click(settings, "logout");
        // Confirming the logout leaves only the entries for a logged-out user.
        confirm();
        assertShown(settings, "create_account", "login", "create_anonymous_account");

        click(settings, "create_anonymous_account");
        // An anonymous account shows its own three entries, and clearing it goes back to the
        // logged-out set.
        confirm();
        assertShown(settings, "explanation_if_using_anonymous_account", "change_username_if_using_anonymous_account",
                "clear_if_using_anonymous_account");
        click(settings, "clear_if_using_anonymous_account");
        confirm();
        assertShown(settings, "create_account", "login", "create_anonymous_account");
    }
}
