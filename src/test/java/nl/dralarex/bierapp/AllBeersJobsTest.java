package nl.dralarex.bierapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.common.FragmentActivityWithDrawer;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * All beers, from the drawer of the launcher screen, against the sync server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AllBeersJobsTest {
    /** Picks a drawer item of the app's launcher screen; returns the intent it starts. */
    static Intent drawer(int itemId) {
        Context cxt = RuntimeEnvironment.getApplication();
        Activity main = AppHost.start(Main.class, cxt.getPackageManager().getLaunchIntentForPackage(cxt.getPackageName()));
        ListView list = ((FragmentActivityWithDrawer) main).getDrawerList();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == itemId) list.performItemClick(null, i, itemId);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The names on the cards of a beer pager, as far as they are laid out. */
    static List<String> cards(Activity activity, int pager) {
        RecyclerView view = activity.findViewById(pager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++)
            names.add(((TextView) view.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        return names;
    }

    @Test
    public void allBeersShowTheirListsAndOpenTheBeer() throws Exception {
        SyncServer server = AppHost.startServer();
        try {
            Intent open = drawer(R.id.allBeers);
            AllBeersActivity all = AppHost.start(AllBeersActivity.class, open);
            AppHost.run(3000);
            assertEquals(AllBeersActivity.class.getName(), open.getComponent().getClassName());
            // top rated: the best mean of at least three ratings; featured: flagged by the server
            assertEquals("[Pod Mostem Baltic Porter, Wolkje Tripel, Vlijtige Mier Stout]", cards(all, R.id.top_rated_beers).toString());
            assertEquals("[Wolkje Tripel, Trois Cailloux Saison, Wolkje Wit]", cards(all, R.id.featured_beers).toString());
            assertEquals("[Wolkje Wit, Wolkje Tripel, Vlijtige Mier Stout]", cards(all, R.id.recent_rated_beers).toString());
            assertEquals("[Wolkje Tripel, Vlijtige Mier Stout, Wolkje Wit]", cards(all, R.id.most_popular_beers).toString());
            // each pager scrolls with the page, the recently rated one too
            for (int pager : new int[]{R.id.top_rated_beers, R.id.featured_beers, R.id.recent_rated_beers, R.id.most_popular_beers})
                assertFalse(((RecyclerView) all.findViewById(pager)).isNestedScrollingEnabled());

            RecyclerView top = all.findViewById(R.id.top_rated_beers);
            top.getChildAt(0).performClick();
            Intent beer = shadowOf(all).getNextStartedActivity();
            assertEquals(BeerbookActivity.class.getName(), beer.getComponent().getClassName());
            assertEquals(11, beer.getIntExtra("beerID", 0));
            assertEquals("GENERAL_RATING", beer.getStringExtra("sort"));

            shadowOf(all).clickMenuItem(R.id.allBeersList);
            AppHost.run(1000);
            // the full list: the beer book over all beers
            Beerbook list = (Beerbook) all.getSupportFragmentManager().findFragmentByTag("all-beers-list");
            assertTrue(list.isVisible());
            assertTrue(list.getChildFragmentManager().findFragmentByTag("main") instanceof BeerList);
        } finally {
            server.stop();
        }
    }

    /** All beers started without extras, so with no arguments: the full list opens all the same. */
    @Test
    public void allBeersWithoutExtrasOpenTheFullList() throws Exception {
        SyncServer server = AppHost.startServer();
        try {
            AllBeersActivity all = AppHost.start(AllBeersActivity.class, new Intent(RuntimeEnvironment.getApplication(), AllBeersActivity.class));
            shadowOf(all).clickMenuItem(R.id.allBeersList);
            AppHost.run(1000);
            Beerbook list = (Beerbook) all.getSupportFragmentManager().findFragmentByTag("all-beers-list");
            assertTrue(list.getChildFragmentManager().findFragmentByTag("main") instanceof BeerList);
        } finally {
            server.stop();
        }
    }
}
