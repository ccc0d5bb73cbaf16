/*
 * Covers the wishlist and the user's own beers across the beer, venue and search screens, checking
 * both what the screen shows and the payload the server keeps under the user's account. A single
 * static server is started by the first test's @Before, reused by the later tests and stopped once
 * after the class. Each test gets an account through anonymousAccount, acts on views, and then
 * polls with until, because both the screen and the server update asynchronously. stored reads a
 * record by account and id, and null means the record is absent or has been removed.
 */
package nl.dralarex.bierapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenmelin.network.RawReader;
import com.zenmelin.sync.SyncDefault;
import com.zenmelin.syncserver.SyncServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static nl.dralarex.bierapp.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wishlist and the user's own beers, on screen and kept on the sync server's stand-in under
 * the user's (anonymous) account.
 */
@RunWith(RobolectricTestRunner.class)
public class UserBeerJobsTest {
    /**
     * Static, because JUnit makes a new instance for each test; this one server and its stored
     * records outlive them all.
     */
    private static SyncServer server;
    private Context app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only the first test starts the server. Later tests reuse it together with whatever
        // earlier tests stored on it.
        if (server == null) server = AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        if (server != null) server.stop();
    }

    /** The user's anonymous account, made as the app's account dialog makes it. */
    private String anonymousAccount() throws Exception {
        // An account is made only when the status does not already show an anonymous one, so a
        // second test reuses the first account. The wait is needed because the account name
        // appears only once creation has finished.
        if (!syncStatus(app).usingAnonymousAccount()) SyncDefault.from(app).createAnonymousAccount();
        until(() -> account(app) != null);
        return account(app);
    }

    /**
     * Returns the payload the server holds for this account and record id, or null once the record
     * is gone.
     */
    private byte[] stored(String account, String id) {
        return server.payloadOf(account, id);
    }

    /** The list of the beer book the intent opens. */
    private static ListView list(Intent beerbook) throws Exception {
        // The list appears only after the book has loaded, so the method polls for it before
        // returning.
        BeerbookActivity book = AppHost.start(BeerbookActivity.class, beerbook);
        until(() -> onScreen(book, android.R.id.list) != null);
        return onScreen(book, android.R.id.list);
    }

    @Test
    public void wishlistFromTheBeerScreenInListsAndOnVenues() throws Exception {
        BeerbookActivity beer = AppHost.start(BeerbookActivity.class, new Intent(app, BeerbookActivity.class)
                .putExtra("beerID", 4).putExtra("venueId", 2).putExtra("disableAdvisor", true));
        String account = anonymousAccount();
        View page = page(beer);
        page.findViewById(R.id.wishlist_add_button).performClick();
        // The toast is checked right after the click, with no wait, while the swap of the add
        // button for the remove button is waited for.
        assertEquals("Vlijtige Mier Stout staat op je verlanglijst", ShadowToast.getTextOfLatestToast());
        until(() -> page.findViewById(R.id.wishlist_remove_button).getVisibility() == View.VISIBLE);

        VenueActivity venue = AppHost.start(VenueActivity.class, new Intent(app, VenueActivity.class).putExtra("venueId", 2));
        until(() -> venue.findViewById(R.id.wishlistCount).getVisibility() == View.VISIBLE);
        assertEquals("1 op je verlanglijst", text(venue, R.id.wishlistCount));
        venue.findViewById(R.id.wishlistCount).performClick();
        // A tap on the wishlist count opens a list that holds only the one wished beer, taken from
        // the intent the venue started.
        assertEquals(Arrays.asList("Op je verlanglijst: Vlijtige Mier Stout"), rows(list(next(venue))));
        venue.findViewById(R.id.our_beerbook).performClick();
        // This list stays open and is checked again after the removal, which shows that an open
        // list follows wishlist changes.
        ListView list = list(next(venue));
        assertEquals("Op je verlanglijst: Vlijtige Mier Stout", rows(list).get(0));
        // The screen updates first and the record reaches the server later, so the test polls for
        // it.
        until(() -> stored(account, "user/wishlist/4") != null);

        // Removal goes through the beer screen's menu rather than the page button, and the button,
        // the server record and the open list all follow it.
        shadowOf(beer).clickMenuItem(R.id.wishlist);
        assertEquals("Vlijtige Mier Stout is van je verlanglijst af", ShadowToast.getTextOfLatestToast());
        until(() -> page.findViewById(R.id.wishlist_add_button).getVisibility() == View.VISIBLE);
        until(() -> stored(account, "user/wishlist/4") == null);
        // The open venue list no longer puts the beer first, so its first row falls back to a
        // different beer.
        assertEquals("Tijdelijk: Pod Mostem Baltic Porter", rows(list).get(0));
    }

    @Test
    public void ownBeerAddedFromSearchEditedAndRemoved() throws Exception {
        SearchActivity search = AppHost.start(SearchActivity.class, new Intent(app, SearchActivity.class));
        String account = anonymousAccount();
        until(() -> onScreen(search, R.id.search) != null);
        SearchView field = onScreen(search, R.id.search);
        field.setQuery("Keukenbier", false);
        until(() -> onScreen(search, android.R.id.list) != null);
        ListView rows = onScreen(search, android.R.id.list);
        // only the row that adds it
        assertEquals(1, rows.getAdapter().getCount());
        shadowOf(rows).performItemClick(0);
        AppHost.run(200);
        // The typed query comes back in the name field in lower case: "Keukenbier" becomes
        // "keukenbier".
        assertEquals("keukenbier", ((EditText) dialog().findViewById(R.id.name)).getText().toString());
        ((EditText) dialog().findViewById(R.id.brewery)).setText("Thuis");
        ((EditText) dialog().findViewById(R.id.beer_type)).setText("Saison");
        ((EditText) dialog().findViewById(R.id.beer_alcohol)).setText("6.5");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // found by search from now on
        field.setQuery("keukenbi", false);
        // The partial query now finds two rows: the saved beer, which is row 0, and the add row.
        until(() -> rows.getAdapter().getCount() == 2);
        shadowOf(rows).performItemClick(0);
        Intent own = next(search);
        // The record id is built from the beerID extra of the intent that opens the own beer.
        String id = "user/mybeer/" + own.getIntExtra("beerID", 0);
        until(() -> stored(account, id) != null);
        RawReader stored = new RawReader(stored(account, id));
        // The payload is read in the order it is written: name, brewery, type, then alcohol as an
        // integer. The "6.5" typed becomes 650, which is the percentage times 100.
        assertEquals(Arrays.asList("keukenbier", "Thuis", "Saison", 650), Arrays.asList(stored.readString(), stored.readString(),
                stored.readString(), stored.readInteger()));

        BeerbookActivity beer = AppHost.start(BeerbookActivity.class, own);
        View page = page(beer);
        assertEquals("keukenbier", text(page, R.id.title));
        page.findViewById(R.id.edit_button).performClick();
        AppHost.run(200);
        ((EditText) dialog().findViewById(R.id.name)).setText("Keukenbier Extra");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(page, R.id.title).equals("Keukenbier Extra"));
        // The stored record is polled by reading its first string, which is the name.
        until(() -> new RawReader(stored(account, id)).readString().equals("Keukenbier Extra"));

        page.findViewById(R.id.edit_button).performClick();
        AppHost.run(200);
        // The neutral button of the edit dialog deletes the beer. The record disappears, and a
        // search for the name again shows only the add row.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> stored(account, id) == null);
        field.setQuery("keukenbier", false);
        until(() -> rows.getAdapter().getCount() == 1);
    }

    /** A beer on its screen without a user record of it: adding it to the wishlist is kept and shown. */
    @Test
    public void wishlistOfABeerWithoutUserRecord() throws Exception {
        // Beer 7 is opened without a venue.
        BeerbookActivity beer = AppHost.start(BeerbookActivity.class, new Intent(app, BeerbookActivity.class)
                .putExtra("beerID", 7).putExtra("disableAdvisor", true));
        View page = page(beer);
        BeerDetails details = null;
        // Finds the BeerDetails fragment that owns the shown page by walking the nested fragment
        // managers tagged "root" and "root-details".
        for (Fragment fragment : beer.getSupportFragmentManager().findFragmentByTag("root").getChildFragmentManager()
                .findFragmentByTag("root-details").getChildFragmentManager().getFragments())
            if (fragment.getView() == page) details = (BeerDetails) fragment;
        // The item is replaced by a Beer that keeps only the beer data, with null for both other
        // constructor arguments, and setItem gets -1 as its second argument.
        details.setItem(new Beer(details.getItem().beerData, null, null), -1);
        page.findViewById(R.id.wishlist_add_button).performClick();
        assertEquals("Hopfenhof Weizen staat op je verlanglijst", ShadowToast.getTextOfLatestToast());
        until(() -> page.findViewById(R.id.wishlist_remove_button).getVisibility() == View.VISIBLE);
    }
}
