/*
 * Each test starts Main as the launcher does and checks one part of the shared frame: the drawer
 * rows and which one is marked, back and up through the fragment stack, the first-start wizard,
 * and the changelog after an update. Later launches within one test see what earlier launches
 * stored, so only the first launch counts as a first start. The helpers flatten the drawer list
 * and dialogs to plain strings for the assertions. Two tests use the library directly: its older
 * navigation, and ChangeLogSimple fed from a raw resource the test supplies itself.
 */
package nl.dralarex.bierapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.common.ChangeLogSimple;
import com.zenmelin.common.FragmentActivityWithDrawer;
import com.zenmelin.common.FragmentActivityWithNavigationOld;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The frame every screen shares: the drawer, back and up, the wizard and the changelog, each from
 * the launcher's start of Main.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Main launch() {
        return AppHost.start(Main.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Clicks the drawer row with this title, as the user does. */
    private static void clickDrawer(FragmentActivityWithDrawer activity, int title) {
        ListView list = activity.getDrawerList();
        // Starts past the header views, so i is an adapter position that counts the headers and
        // can be passed to performItemClick and getItemIdAtPosition as it is. Rows match on their
        // toString, and when no row matches the test fails.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            if (activity.getString(title).equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        throw new AssertionError("no drawer row " + activity.getString(title));
    }

    /** The drawer row marked as the current screen: checked in the list and shown selected. */
    private static String checkedRow(FragmentActivityWithDrawer activity) {
        ListView list = activity.getDrawerList();
        int position = list.getCheckedItemPosition();
        // getCheckedItemPosition gives -1 when nothing is checked, which, like a header position,
        // lies below the header count, so both cases give null.
        if (position < list.getHeaderViewsCount())
            return null;
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(i + list.getFirstVisiblePosition() == position, list.getChildAt(i).isSelected());
        return list.getItemAtPosition(position).toString();
    }

    /**
     * Gathers the text of every TextView under view, depth first, each followed by a newline;
     * other views add only their children's text.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static String latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or hidden dialog gives an empty string, so the contains checks fail plainly
        // instead of throwing.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    @Test
    public void drawerOpensEachScreenItListsAndMarksIt() throws Exception {
        FragmentActivityWithDrawer activity = launch();
        AppHost.run(200);
        assertEquals(activity.getString(R.string.menu_venues), checkedRow(activity));
        int[] rows = {R.string.menu_all_beers, R.string.menu_personal, R.string.menu_search, R.string.menu_settings,
                R.string.menu_venues};
        Class<?>[] screens = {AllBeersActivity.class, PersonalActivity.class, SearchActivity.class,
                SettingsActivity.class, Main.class};
        // rows and screens are parallel arrays, and each click must start the matching activity.
        // That activity is then started itself, so the next click comes from its drawer and its
        // own row must be the one checked; the last row leads back to Main.
        for (int i = 0; i < rows.length; i++) {
            clickDrawer(activity, rows[i]);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            activity = (FragmentActivityWithDrawer) AppHost.start(screens[i].asSubclass(Activity.class), next);
            AppHost.run(200);
            assertEquals(activity.getString(rows[i]), checkedRow(activity));
        }
    }

    @Test
    public void backAndUpReturnThroughTheStack() throws Exception {
        // The drawer is open on the first start only, where back would close it first.
        Main first = launch();
        assertTrue(first.getDrawerLayout().isDrawerOpen(first.getDrawer()));
        // The second launch follows a first start, so its drawer stays closed and back reaches the
        // fragments.
        Main main = launch();
        assertFalse(main.getDrawerLayout().isDrawerOpen(main.getDrawer()));
        // Pass 0 leaves the map with back and pass 1 with the up button; both must land on the
        // venue list without finishing.
        for (int up = 0; up < 2; up++) {
            shadowOf(main).clickMenuItem(R.id.viewAsMap);
            AppHost.run(500);
            assertTrue(main.getCurrentFragment() instanceof VenueMap);
            if (up == 0)
                main.onBackPressed();
            else
                shadowOf(main).clickMenuItem(android.R.id.home);
            AppHost.run(500);
            assertTrue(main.getCurrentFragment() instanceof VenueList);
            assertFalse(main.isFinishing());
        }
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void wizardOnFirstStartOnlyAndFromHelp() throws Exception {
        String title = context.getString(R.string.wizard_venues_title);
        launch();
        AppHost.run(200);
        assertTrue(latestDialog().contains(title));
        // Clears the first launch's dialog, so the check after the second launch sees only dialogs
        // shown by that launch.
        ShadowDialog.reset();
        Main next = launch();
        AppHost.run(200);
        assertFalse(latestDialog().contains(title));
        clickDrawer(next, R.string.menu_help);
        AppHost.run(200);
        assertTrue(latestDialog().contains(title));
    }

    @Test
    public void changelogAfterAnUpdateNotOnInstallAndInFullFromTheMenu() throws Exception {
        String news = "Versie 0.23", older = "Versie 0.22";
        // A first launch counts as an install, so none of its dialogs may carry the changelog.
        launch();
        AppHost.run(200);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(texts(dialog.getWindow().getDecorView()).contains(news));
        // The app as an update finds it: the previous version was the last one seen.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals(BaseActivity.VERSION, prefs.getString("PREFS_VERSION_KEY", null));
        // Setting the stored version back to 0.22 makes the next launch look like an update from
        // it. commit writes at once, before that launch reads it.
        prefs.edit().putString("PREFS_VERSION_KEY", "0.22").commit();
        Main main = launch();
        AppHost.run(200);
        String shown = latestDialog();
        assertTrue(shown, shown.contains(context.getString(R.string.changelog_title)) && shown.contains(news));
        // Only entries newer than the stored version are shown, so the entry for 0.22 itself is
        // left out.
        assertFalse(shown.contains(older));
        ShadowDialog.getLatestDialog().dismiss();
        clickDrawer(main, R.string.menu_changelog);
        // No run is needed here, because the full changelog is already showing when the click
        // returns; it holds every version down to 0.21.
        shown = latestDialog();
        assertTrue(shown, shown.contains(context.getString(R.string.changelog_full_title)) && shown.contains(news)
                && shown.contains(older) && shown.contains("Versie 0.21"));
    }

    @Test
    public void backAfterAReplacedScreenReturnsToTheOneBeforeIt() throws Exception {
        // The first launch only uses up the first start, so the second launch's drawer is closed.
        launch();
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.viewAsMap);
        AppHost.run(500);
        // The map is replaced rather than stacked, so back must skip it and return to the venue
        // list, which is still added.
        main.replaceCurrentFragmentWithNavigation(new Fragment(), "replaced", null, false);
        AppHost.run(500);
        main.onBackPressed();
        AppHost.run(500);
        assertTrue(main.getCurrentFragment() instanceof VenueList && main.getCurrentFragment().isAdded());
        assertFalse(main.isFinishing());

        // the same in the older navigation of the library
        OldNavigation old = Robolectric.buildActivity(OldNavigation.class).setup().get();
        Fragment first = new Fragment();
        old.showFragmentWithNavigationAsRoot(first, "first", null, null, false);
        old.showFragmentWithNavigation(null, android.R.id.content, new Fragment(), "second", null, null, false);
        // This activity is not driven by AppHost.run, so pending transactions are executed by hand
        // before the next step depends on them.
        old.getSupportFragmentManager().executePendingTransactions();
        old.replaceCurrentFragmentWithNavigation(new Fragment(), "replaced", null, null, false);
        old.getSupportFragmentManager().executePendingTransactions();
        old.onBackPressed();
        assertTrue(first.isAdded());
        assertFalse(old.isFinishing());
    }

    /** An activity on the older navigation; it shows no action bar of its own. */
    public static class OldNavigation extends FragmentActivityWithNavigationOld {
        @Override
        public void updateNavigation(int navigationCount, Fragment currentFragment) {
        }
    }

    @Test
    public void changelogOfOtherSourcesShowsItsTitlesInBold() throws Exception {
        Main main = launch();
        AppHost.run(200);
        // the SharedPreferences constructor names no resource
        new ChangeLogSimple(main, "0.23", PreferenceManager.getDefaultSharedPreferences(main), 0).getFullLogDialog().show();
        // a section that opens with a blank line and ends with a title
        final byte[] log = "$2.0\n\n%Nieuw\n* punt\n%Kop\n".getBytes("UTF-8");
        // The wrapper below needs Resources that share Main's assets, metrics and configuration
        // but return log for any raw resource id.
        final Resources base = main.getResources();
        Context context = new ContextWrapper(main) {
            final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    return new ByteArrayInputStream(log);
                }
            };

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // R.raw.changelog is passed, but the wrapper hands over log in its place; the dialog for
        // version 2.0 is shown.
        new ChangeLogSimple(context, R.raw.changelog, "2.0").getLogDialog(0).show();
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "punt", View.FIND_VIEWS_WITH_TEXT);
        Spanned text = (Spanned) ((TextView) found.get(0)).getText();
        List<String> bold = new ArrayList<>();
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class))
            bold.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        // Both section titles are bold, in text order, including the title that closes the
        // section.
        assertEquals("[Nieuw, Kop]", bold.toString());
    }
}
