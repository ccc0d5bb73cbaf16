/*
 * Starts the sync server, opens the personal page with the drawer's intent, then posts ratings, a
 * remark, a wishlist entry and a profile through UserData and lets the app run so the page shows
 * them. It then reads the page's counters and card lists, and the intents that clicks on cards and
 * headers start. The second test opens the page with a bare intent, checks the sort and filter
 * each section header passes on, and then puts the rating and the wish back. Both tests stop the
 * server in finally, so a failing assertion does not leave it running.
 */
package nl.dralarex.bierapp;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static nl.dralarex.bierapp.AllBeersJobsTest.cards;
import static nl.dralarex.bierapp.AllBeersJobsTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal page, from the drawer, with what the user rated, remarked, wished and filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
    /**
     * Throws ClassCastException when the view with this id is not a TextView, and
     * NullPointerException when the page has no such view.
     */
    private static String text(PersonalActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void personalPageShowsTheUsersBeersAndOpensThem() throws Exception {
        SyncServer server = AppHost.startServer();
        try {
            Intent open = drawer(R.id.personal);
            PersonalActivity page = AppHost.start(PersonalActivity.class, open);
            // The wishlist's empty view must be visible before anything is wished, so the later
            // GONE check shows a change.
            AppHost.run(3000);
            assertEquals(View.VISIBLE, page.findViewById(R.id.wishlist_empty).getVisibility());
            // as the beer screens and the profile preference post them
            UserData.UserBeer.SetRating(2, 9);
            // The pause puts the two ratings in different seconds, so beer 8 is strictly later
            // than beer 2 and the latest-rated order cannot tie.
            Thread.sleep(1100); // ratings are timed in seconds
            UserData.UserBeer.SetRating(8, 3);
            UserData.UserBeer.SetRemarks(4, "Romig");
            new UserData.UserBeer(11).setOnWishlist(true);
            new UserData().setProfile("Anne", "Utrecht", "Nederland");
            AppHost.run(1000);
            assertEquals(View.GONE, page.findViewById(R.id.wishlist_empty).getVisibility());
            assertEquals("Anne Utrecht Nederland", text(page, R.id.full_name_personal) + " "
                    + text(page, R.id.city_personal) + " " + text(page, R.id.country_of_origin_personal));
            // rated, with remarks, on the wishlist
            assertEquals("2 1 1", text(page, R.id.beersRated) + " " + text(page, R.id.beersWithRemark) + " "
                    + text(page, R.id.beersOnWishlist));
            // Latest puts beer 8 before beer 2, because it was rated later; best puts beer 2
            // first, because 9 beats 3; subList keeps the first two cards only.
            assertEquals("[Hopfenhof Pils, Wolkje Tripel]", cards(page, R.id.latest_rated_beers).subList(0, 2).toString());
            assertEquals("[Wolkje Tripel, Hopfenhof Pils]", cards(page, R.id.best_rated_beers).subList(0, 2).toString());
            // like the liked tripel, and not rated yet
            assertEquals("[Wolkje Wit, Wolkje Blond, Vlijtige Mier Stout]", cards(page, R.id.personal_advise).toString());
            assertEquals("[Pod Mostem Baltic Porter]", cards(page, R.id.wishlist).toString());

            ((RecyclerView) page.findViewById(R.id.latest_rated_beers)).getChildAt(0).performClick();
            // getNextStartedActivity pops the intent the click started, so each check below sees
            // only its own click.
            Intent list = shadowOf(page).getNextStartedActivity();
            assertEquals(BeerbookActivity.class.getName(), list.getComponent().getClassName());
            assertEquals("8 TIME_OF_RATING", list.getIntExtra("beerID", 0) + " " + list.getStringExtra("sort"));
            ((RecyclerView) page.findViewById(R.id.personal_advise)).getChildAt(0).performClick();
            list = shadowOf(page).getNextStartedActivity();
            assertEquals("12 ONLY_UNRATED", list.getIntExtra("beerID", 0) + " " + list.getStringExtra("filter"));
            page.findViewById(R.id.wishlist_header).performClick();
            list = shadowOf(page).getNextStartedActivity();
            // The header opens the whole wishlist: no beerID extra, only the WISHLIST filter.
            assertEquals("false WISHLIST", list.hasExtra("beerID") + " " + list.getStringExtra("filter"));
        } finally {
            server.stop();
        }
    }

    /** The page started without extras, so with no arguments: each section's header opens its list. */
    @Test
    public void personalPageWithoutExtrasOpensItsLists() throws Exception {
        SyncServer server = AppHost.startServer();
        // Made outside the try so that finally can clear the same wish.
        UserData.UserBeer wished = new UserData.UserBeer(11);
        try {
            PersonalActivity page = AppHost.start(PersonalActivity.class, new Intent(RuntimeEnvironment.getApplication(), PersonalActivity.class));
            UserData.UserBeer.SetRating(2, 9);
            wished.setOnWishlist(true);
            AppHost.run(3000);
            List<String> opened = new ArrayList<>();
            // Each header is clicked in turn and its intent is popped at once; a null in the
            // result means that extra was not set.
            for (int header : new int[]{R.id.latest_rated_beers_header, R.id.best_rated_beers_header, R.id.personal_advise_header, R.id.wishlist_header}) {
                page.findViewById(header).performClick();
                Intent list = shadowOf(page).getNextStartedActivity();
                opened.add(list.getStringExtra("sort") + " " + list.getStringExtra("filter"));
            }
            assertEquals("[TIME_OF_RATING null, RATING null, DEFAULT ONLY_UNRATED, TIME_OF_WISHLISTING WISHLIST]", opened.toString());
        } finally {
            // the user as the other case finds it: nothing rated or wished
            UserData.UserBeer.SetRating(2, UserData.UserBeer.NO_RATING);
            wished.onWishlist = true;
            wished.setOnWishlist(false);
            // Lets the resets reach the app before the server is stopped.
            AppHost.run(500);
            server.stop();
        }
    }
}
