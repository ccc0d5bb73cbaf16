/*
 * Tests the venue screen, the venue's beer book, the advisor and the beer screen, reached the way
 * a user reaches them: from Main's venue list, a search link, the search, a notification or a
 * button. The first @Before starts a shared static server and commits one extra venue, venue/6,
 * which later tests rely on, and @AfterClass stops the server. Screens are started through
 * AppHost, and the intents they start are caught with next. Tests poll with until for asynchronous
 * loads, so state such as ratings, the chosen sort, follows and the help choice carries over
 * between screens. The nested Pages class and the last test exercise the pager base class
 * directly.
 */
package nl.dralarex.bierapp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SectionIndexer;

import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;
import com.zenmelin.fragment.FragmentPagerFragment;
import com.zenmelin.syncserver.SyncServer;
import com.zenmelin.view.Rotate;
import com.zenmelin.view.ViewPagerExtra;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static nl.dralarex.bierapp.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A venue's screen, its beer book, the advisor and a beer's screen, from where the user starts
 * them, on the catalogue of the sync server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueJobsTest {
    /**
     * The name is used both as input, to find the card and in the search link, and as the expected
     * text on screen.
     */
    private static final String MOUTPAARD = "Proeflokaal Het Moutpaard";
    private static SyncServer server;
    private Context app;

    @Before
    public void catalogue() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Returns early once the server exists, so the extra venue is committed only once for the
        // whole class.
        if (server != null) return;
        server = AppHost.startServer();
        // a new venue whose stock has not come yet
        RawWriter venue = new RawWriter();
        // The record is written in order: eight strings (name, photo file and six empty ones), two
        // unsigned 32-bit numbers, three address strings, then two zero numbers. It is committed
        // as "venue/6".
        for (String text : new String[]{"Café Nieuw", "nil.jpg", "", "", "", "", "", ""}) venue.writeString(text.getBytes());
        venue.writeUnsignedInt32(520910000).writeUnsignedInt32(51210000);
        for (String text : new String[]{"Utrecht", "Nieuwegracht 1", "3512 LA"}) venue.writeString(text.getBytes());
        server.commit("venue/6", "venue", venue.writeUnsignedInt32(0).writeUnsignedInt32(0).build());
    }

    @AfterClass
    public static void stop() {
        if (server != null) server.stop();
    }

    /** The intent a venue's card in Main's venue list starts, as Android hands it on. */
    private Intent fromVenueList(String name) throws Exception {
        Main main = AppHost.start(Main.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.venues);
        // Waits until the list holds six venues, venue/6 included.
        until(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 6);
        // A RecyclerView has children only for laid-out positions, so the last card at position 5
        // is scrolled into view before the loop looks for it.
        cards.scrollToPosition(5);
        AppHost.run(100);
        for (int i = 0; i < cards.getChildCount(); i++)
            if (texts(cards.getChildAt(i)).contains(name)) cards.getChildAt(i).performClick();
        // The intent is returned after parcelling, so the venue extra has to survive a parcel the
        // way it would when Android delivers it.
        return parcelled(next(main));
    }

    private VenueActivity venue(Intent intent) throws Exception {
        VenueActivity venue = AppHost.start(VenueActivity.class, intent);
        // Waits until the venue screen's container is shown before the caller reads its views.
        until(() -> venue.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        return venue;
    }

    private BeerbookActivity beerbook(Intent intent) throws Exception {
        BeerbookActivity book = AppHost.start(BeerbookActivity.class, intent);
        // Waits until the list exists and holds at least one row, because the list view is made
        // only after the book loads.
        until(() -> list(book) != null && list(book).getAdapter().getCount() > 0);
        return book;
    }

    private static ListView list(BeerbookActivity book) {
        return onScreen(book, android.R.id.list);
    }

    @Test
    public void venueScreenFromListSearchLinkAndNotification() throws Exception {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        // Registers an activity for the dial intent with this number, so the call button's intent
        // has something to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:030-2769012")), dialer);

        Intent fromList = fromVenueList(MOUTPAARD);
        // the user likes the stout, so the venue advises beers like it
        UserData.UserBeer.SetRating(4, 8);
        // A view link whose path ends in "venue-2" and whose query is the venue name; the search
        // screen starts the venue screen from it.
        SearchActivity search = AppHost.start(SearchActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://nl.dralarex.bierapp/search/venue-2?" + MOUTPAARD)));
        Intent fromLink = next(search);
        until(() -> onScreen(search, R.id.search) != null);
        ((SearchView) onScreen(search, R.id.search)).setQuery("mout", false);
        until(() -> onScreen(search, android.R.id.list) != null);
        ListView rows = onScreen(search, android.R.id.list);
        shadowOf(rows).performItemClick(0);
        Intent fromSearch = next(search);
        // Sends the wishlist notification for the venue taken from the list's intent, with an
        // empty beer list and 1 as the last argument.
        LocationGeofenceService.sendNotificationWishlistBeers(app, (VenueData) fromList.getParcelableExtra("venue"), new ArrayList<Beer>(), 1);
        PendingIntent tap = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).contentIntent;
        // The notification's PendingIntent keeps the intents it would start, and the last of them
        // is the screen that ends up on top.
        Intent[] stack = shadowOf(tap).getSavedIntents();
        // All four routes must open a venue screen that shows the same name.
        for (Intent intent : Arrays.asList(fromList, fromLink, fromSearch, stack[stack.length - 1]))
            assertEquals(MOUTPAARD, text(venue(intent), R.id.venueName));

        VenueActivity venue = venue(fromList);
        // The address is shown as street, then city.
        assertEquals("Moutkade 21, Utrecht", text(venue, R.id.address));
        assertTrue(text(venue, R.id.opening_hours_left).startsWith("Maandag en Dinsdag\nWoensdag en Donderdag\nVrijdag"));
        // Days go in the left column and hours in the right, matched line by line, so "Maandag en
        // Dinsdag" lines up with "gesloten".
        assertTrue(text(venue, R.id.opening_hours_right).startsWith("gesloten\n15:00 - 00:00\n15:00 - 01:00"));
        assertEquals(Arrays.asList("Meet the brewer", "Donderdag vertelt Brouwerij De Vlijtige Mier over hun stout."), texts(venue.findViewById(R.id.news)));
        // the venue's beers new to the user: all but the rated stout
        until(() -> venue.findViewById(R.id.newBeersAtCafeCount).getVisibility() == View.VISIBLE);
        // The venue's book lists five beers and one of them has been rated, so 4 are new.
        assertEquals("4", text(venue, R.id.newBeersAtCafeCount));
        RecyclerView advice = (RecyclerView) venue.findViewById(R.id.personal_advise_pager);
        // Waits for both the advice adapter and the photo, so the first advice card is laid out
        // before it is read.
        until(() -> advice.getAdapter() != null && ((ImageView) venue.findViewById(R.id.venuePhoto)).getDrawable() != null);
        // the venue's unrated beers, most like the stout first
        assertEquals("Vlijtige Mier IPA", text(advice.getChildAt(0), android.R.id.title));

        venue.findViewById(R.id.our_beerbook).performClick();
        // Each button starts one intent, and next(venue) returns it for the check that follows.
        assertEquals(2, next(venue).getIntExtra("venueId", 0));
        venue.findViewById(R.id.our_advisor).performClick();
        assertTrue(next(venue).getBooleanExtra("disableBrowsing", false));
        venue.findViewById(R.id.call).performClick();
        assertEquals("tel:030-2769012", next(venue).getDataString());
        venue.findViewById(R.id.website).performClick();
        assertEquals("https://moutpaard.example", next(venue).getDataString());
        venue.findViewById(R.id.navigate).performClick();
        // The pattern accepts any further digits after the first three decimals of each number, so
        // the check does not depend on how the stored numbers round.
        assertTrue(next(venue).getDataString().matches("http://maps.google.com/maps\\?daddr=52\\.089\\d*,5\\.123\\d* \\(" + MOUTPAARD + "\\)"));
        shadowOf(venue).clickMenuItem(R.id.share);
        // Sharing starts a chooser, and the share intent itself sits in its EXTRA_INTENT.
        Intent share = next(venue).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ik zit in " + MOUTPAARD + "."));

        shadowOf(venue).clickMenuItem(R.id.favorite);
        assertEquals("Je volgt dit café", ShadowToast.getTextOfLatestToast());
        // followed, also on the venue's next visit
        shadowOf(venue(fromLink)).clickMenuItem(R.id.favorite);
        assertEquals("Je volgt dit café niet meer", ShadowToast.getTextOfLatestToast());
    }

    /** VenueData.writeToParcel needs lastUpdated, which a venue without stock gets from its entry. */
    @Test
    public void venueWithoutStockOpensFromTheList() throws Exception {
        VenueActivity venue = venue(fromVenueList("Café Nieuw"));
        // The address comes from the three strings committed for venue/6: street "Nieuwegracht 1",
        // then city "Utrecht".
        assertEquals("Nieuwegracht 1, Utrecht", text(venue, R.id.address));
    }

    @Test
    public void beerBookSortedAsPickedAlsoInOtherLists() throws Exception {
        VenueActivity venue = venue(new Intent(app, VenueActivity.class).putExtra("venueId", 2).putExtra("venueName", MOUTPAARD));
        // The rating 8 for beer 4 shows as 4 stars in that beer's row (row 3), because the value
        // is counted in half stars: 8 / 2 = 4.
        UserData.UserBeer.SetRating(4, 8);
        venue.findViewById(R.id.our_beerbook).performClick();
        BeerbookActivity book = beerbook(next(venue));
        ListView list = list(book);
        assertEquals(Arrays.asList("Tijdelijk: Pod Mostem Baltic Porter", "Van de tap: Hopvale Pale Ale", "Vlijtige Mier IPA",
                "Vlijtige Mier Stout", "T: Trois Cailloux Dubbel"), rows(list));
        // the user's rating in half stars
        assertEquals(4f, ((RatingBar) list.getAdapter().getView(3, null, list).findViewById(R.id.rating)).getRating(), 0);

        shadowOf(book).clickMenuItem(R.id.sort);
        AppHost.run(200);
        // Picks entry 3 of the sort dialog, as both position and id. The sort button then shows
        // its label, and the rows are prefixed with their alcohol and run from low to high.
        dialog().getListView().performItemClick(null, 3, 3);
        assertEquals("Alcoholpercentage", text(book, R.id.sort));
        assertEquals(Arrays.asList("5.0 %: Hopvale Pale Ale", "6.5 %: Vlijtige Mier IPA", "7.2 %: Vlijtige Mier Stout",
                "7.5 %: Trois Cailloux Dubbel", "9.0 %: Pod Mostem Baltic Porter"), rows(list));

        // another venue's beer book comes sorted the same; a sort picked there reaches the open list
        BeerbookActivity other = beerbook(new Intent(app, BeerbookActivity.class).putExtra("venueId", 4).putExtra("disableAdvisor", true));
        assertEquals(Arrays.asList("4.9 %: Hopfenhof Pils", "5.0 %: Hopvale Pale Ale", "Wolkje Wit", "5.3 %: Hopfenhof Weizen"), rows(list(other)));
        shadowOf(other).clickMenuItem(R.id.sort);
        AppHost.run(200);
        // Entry 5 is picked in the other book, yet the check runs on the first book's list, which
        // is still open and re-sorts as well.
        dialog().getListView().performItemClick(null, 5, 5);
        assertEquals("Brouwerij", text(book, R.id.sort));
        assertEquals("Brasserie des Trois Cailloux: Trois Cailloux Dubbel", rows(list).get(0));
    }

    @Test
    public void advisorOnPickedBeersWithHelp() throws Exception {
        VenueActivity venue = venue(new Intent(app, VenueActivity.class).putExtra("venueId", 3));
        venue.findViewById(R.id.our_advisor).performClick();
        // The advisor intent is kept so the same advisor can be opened again at the end of the
        // test.
        Intent advisor = next(venue);
        BeerbookActivity book = beerbook(advisor);
        // the help comes at once; the user asks not to see it again
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Niet meer tonen"));
        // Ticking the box before confirming stores the choice, and it is checked when the advisor
        // opens again.
        dialog().findViewById(R.id.checkbox).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = list(book);
        assertEquals(Arrays.asList("Van de tap: Pod Mostem Baltic Porter", "Trois Cailloux Dubbel", "Wolkje Tripel",
                "T: Trois Cailloux Saison", "V: Vlijtige Mier Stout", "W: Wolkje Blond"), rows(list));
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        AppHost.run(200);
        // Two rows are tapped, and the screen counts them as "2 gekozen".
        assertTrue(texts(book.getWindow().getDecorView()).contains("2 gekozen"));
        shadowOf(book).clickMenuItem(R.id.advise);
        AppHost.run(300);

        ListView result = list(book);
        List<String> names = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (int i = 0; i < result.getAdapter().getCount(); i++) {
            View row = result.getAdapter().getView(i, null, result);
            names.add(text(row, android.R.id.text1));
            ProgressBar score = (ProgressBar) row.findViewById(R.id.score);
            // A row gets -1 when its score bar is not visible, which sets picked beers apart from
            // a score of 0.
            scores.add(score.getVisibility() == View.VISIBLE ? score.getProgress() : -1);
        }
        // the picked beers first without a score, then the venue's others, best match first
        assertEquals(Arrays.asList("Wolkje Tripel", "Pod Mostem Baltic Porter", "Wolkje Blond", "Vlijtige Mier Stout",
                "Trois Cailloux Dubbel", "Trois Cailloux Saison"), names);
        // The two picked beers come first without a score. The others follow from 100 down to 0.
        assertEquals(Arrays.asList(-1, -1, 100, 46, 6, 0), scores);

        // an advised beer's screen shows its match
        shadowOf(result).performItemClick(2);
        AppHost.run(300);
        assertTrue(texts(book.getWindow().getDecorView()).contains("100% match"));

        BeerbookActivity again = beerbook(advisor);
        // dialog() may still return the first help dialog, so the check accepts either null or a
        // dialog that is not showing.
        assertTrue(dialog() == null || !dialog().isShowing());
        shadowOf(again).clickMenuItem(R.id.context_help);
        AppHost.run(200);
        // The help menu item shows the help again even after "do not show again" was ticked.
        assertTrue(dialog().isShowing());
    }

    @Test
    public void ratingWithRemarksShownAtOnceAndSynced() throws Exception {
        BeerbookActivity beer = AppHost.start(BeerbookActivity.class, new Intent(app, BeerbookActivity.class)
                .putExtra("beerID", 1).putExtra("disableAdvisor", true));
        View page = page(beer);
        page.findViewById(R.id.ratingButton).performClick();
        AppHost.run(200);
        // without an account the app offers one; the user takes an anonymous one
        beer.findViewById(R.id.snackbar_action).performClick();
        AppHost.run(200);
        // The negative button of the first dialog and then the positive button of the second lead
        // to an anonymous account, which the wait below confirms.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(200);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> account(app) != null);
        String account = account(app);

        page.findViewById(R.id.ratingButton).performClick();
        AppHost.run(200);
        ((RatingBar) dialog().findViewById(R.id.rating)).setRating(3.5f);
        ((EditText) dialog().findViewById(R.id.remarks)).setText("Fris, met citrus");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        assertEquals(3.5f, ((RatingBar) page.findViewById(R.id.rating)).getRating(), 0);
        assertEquals("Fris, met citrus", text(page, R.id.remarks));
        until(() -> server.payloadOf(account, "user/rating/1") != null && server.payloadOf(account, "user/note/1") != null);
        // 3.5 stars are stored as 7, the count of half stars (3.5 × 2).
        assertEquals(7, new RawReader(server.payloadOf(account, "user/rating/1")).readInteger());
        assertEquals("Fris, met citrus", new RawReader(server.payloadOf(account, "user/note/1")).readString());

        // deleting takes rating and remarks away, on screen and on the server
        page.findViewById(R.id.my_rating).performClick();
        AppHost.run(200);
        // The neutral button of the rating dialog deletes both the rating and the note. The test
        // waits for both server records to go, and the rating view is then gone.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> server.payloadOf(account, "user/rating/1") == null && server.payloadOf(account, "user/note/1") == null);
        assertEquals(View.GONE, page.findViewById(R.id.my_rating).getVisibility());
    }

    @Test
    public void beerScreenSwipesThroughTheBeerBook() throws Exception {
        BeerbookActivity book = beerbook(new Intent(app, BeerbookActivity.class).putExtra("venueId", 2)
                .putExtra("venueName", MOUTPAARD).putExtra("disableAdvisor", true));
        shadowOf(list(book)).performItemClick(0);
        BeerbookActivity beer = AppHost.start(BeerbookActivity.class, next(book));
        ViewPager pager = (ViewPager) beer.findViewById(com.zenmelin.common.R.id.viewPager);
        // The pager holds one page per row of the venue's beer book, which has five beers.
        until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
        View page = page(beer);
        assertEquals("Pod Mostem Baltic Porter", text(page, R.id.title));
        assertEquals("Browar Pod Mostem", text(page, R.id.brewery));
        assertEquals("9.0% alcohol", text(page, R.id.alcoholText));
        // The star counts 0, 0, 2, 5 and 9 add up to 16 ratings, and the average is (3·2 + 4·5 +
        // 5·9) / 16 = 71 / 16 = 4.4375, shown as 4.44.
        assertEquals("4.44\n16 beoordelingen", text(page, R.id.general_rating_text));
        assertEquals(Arrays.asList("0x", "0x", "2x", "5x", "9x"), Arrays.asList(text(page, R.id.count1), text(page, R.id.count2),
                text(page, R.id.count3), text(page, R.id.count4), text(page, R.id.count5)));
        until(() -> ((ViewPager) page.findViewById(R.id.related)).getAdapter() != null);
        assertEquals(3, ((ViewPager) page.findViewById(R.id.related)).getAdapter().getCount());
        // The map text counts the venues where the beer is available, which here is 3.
        assertEquals("Verkrijgbaar in (3)", text(page, R.id.mapText));
        shadowOf(beer).clickMenuItem(R.id.share);
        Intent share = next(beer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ik raad Pod Mostem Baltic Porter in " + MOUTPAARD + " aan"));

        pager.setCurrentItem(1, false);
        AppHost.run(300);
        // The page is looked up again because after the swipe the current page is a different
        // view.
        assertEquals("Hopvale Pale Ale", text(page(beer), R.id.title));
    }

    /** A link to a venue whose data has not come: sharing it starts nothing. */
    @Test
    public void shareBeforeTheVenueHasLoaded() throws Exception {
        // Venue 7 has no data, so the screen stays without content.
        VenueActivity venue = AppHost.start(VenueActivity.class, new Intent(app, VenueActivity.class).putExtra("venueId", 7));
        AppHost.run(500);
        shadowOf(venue).clickMenuItem(R.id.share);
        // Share starts no intent, so next finds none.
        assertEquals(null, next(venue));
    }

    /** The user's own beer with its brewery written in parentheses, in the beer book sorted by brewery. */
    @Test
    public void beerBookSortedByABreweryInParentheses() throws Exception {
        BeerbookActivity book = beerbook(new Intent(app, BeerbookActivity.class).putExtra("sort", "BREWERY").putExtra("disableAdvisor", true));
        ListView list = list(book);
        // Posts an own beer whose brewery is written in parentheses. Once it arrives the list
        // grows to 13 rows, and the beer sorts first.
        MainUtil.getEventBus().post(new AddBeerDialog.MyBeerChanged(900001, "Huisbier", "(zelf gebrouwen)", "Blond", 5.0, 0, null));
        try {
            until(() -> list.getAdapter().getCount() == 13);
            assertEquals("(zelf gebrouwen): Huisbier", rows(list).get(0));
            // The section index uses the whole parenthesised brewery name as its first section.
            assertEquals("(zelf gebrouwen)", ((SectionIndexer) list.getAdapter()).getSections()[0]);
        } finally {
            // Removes the beer again even when an assertion fails, so the later tests of the class
            // do not see it.
            MainUtil.getEventBus().post(new AddBeerDialog.MyBeerRemove(900001));
            AppHost.run(500);
        }
    }

    /** The beer screen stopped while a sort is picked in another list, then closed: no beers reach it after. */
    @Test
    public void closedBeerScreenTakesNoMoreBeers() throws Exception {
        ActivityController<BeerbookActivity> screen = AppHost.launch(BeerbookActivity.class, new Intent(app, BeerbookActivity.class)
                .putExtra("venueId", 2).putExtra("beerID", 4).putExtra("disableAdvisor", true));
        page(screen.get());
        BeerSwipe swipe = (BeerSwipe) screen.get().getSupportFragmentManager().findFragmentByTag("root")
                .getChildFragmentManager().findFragmentByTag("root-details");
        // The screen is stopped before the sort changes, so the update for the new sort arrives
        // while it is stopped. The screen is destroyed only after that.
        screen.pause().stop();
        MainUtil.Prefs.setSort(screen.get(), BeerDataInterface.Sort.ALCOHOL);
        AppHost.run(500);
        screen.destroy();
        // The list held at destruction is kept, and a change to the remarks of beer 3 then gives
        // the closed screen a reason to load again.
        ArrayList<Beer> shown = swipe.beers;
        UserData.UserBeer.SetRemarks(3, "Fris");
        AppHost.run(1000);
        UserData.UserBeer.SetRemarks(3, null);
        // The same list object must still be in place, which means no new list was given to the
        // closed screen.
        assertTrue(shown == swipe.beers);
    }

    /** A beer screen's kind of pager, with a page per id. */
    public static class Pages extends FragmentPagerFragment<Long> {
        /**
         * Items to apply when the view is made again, which is how the last test gives the rebuilt
         * pager its pages.
         */
        ArrayList<Long> onView;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Applied after super.onViewCreated so that the pager view exists when the items are
            // set.
            if (onView != null) setItems(onView);
        }

        @Override
        public Fragment getFragmentFor(Long item) {
            Fragment page = new Fragment();
            page.setArguments(new Bundle());
            // A null item gets the id -1, matching the current id the pager reports when it has no
            // pages.
            page.getArguments().putLong("id", item == null ? -1L : item);
            return page;
        }

        @Override
        public void updateFragmentFor(Fragment fragment, Long item) {
        }

        @Override
        public long getItemId(Long item) {
            return item;
        }

        @Override
        public Long getItem(Fragment f) {
            // Reads back the id stored when the page was made, so an item maps to the same page
            // and back.
            return f.getArguments().getLong("id");
        }
    }

    @Test
    public void pagerKeepsWhatIsSetEarlyAndAllowsNoPages() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        Pages pages = new Pages();
        fm.beginTransaction().add(android.R.id.content, pages).commitNow();
        // The current item is set before any items exist. The pager keeps it and lands on id 3
        // once the list is set.
        pages.setCurrentItem(3L, false);
        pages.setItems(new ArrayList<>(Arrays.asList(1L, 2L, 3L)));
        assertEquals(3L, pages.getCurrentId());
        pages.setItems(new ArrayList<Long>());
        // An empty item list leaves no current page, reported as -1.
        assertEquals(-1L, pages.getCurrentId());
        // back to the pager: its view is made again and gets its pages as it is made
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        pages.onView = new ArrayList<>(Arrays.asList(4L, 5L));
        // Popping the back stack makes the pager's view again, and onViewCreated gives it the two
        // stored ids.
        fm.popBackStackImmediate();
        assertEquals(2, pages.getViewPager().getAdapter().getCount());

        // a venue's photo pager without photos keeps turning
        ViewPagerExtra photos = new ViewPagerExtra(host);
        host.setContentView(photos);
        // Starts turning the photo pager before it has an adapter, and the adapter it gets then
        // has zero pages.
        Rotate.rotate(photos, 0);
        photos.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Idling the main looper runs whatever turning steps were posted in that time. The test
        // passes as long as none of them throws with an empty adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }
}
