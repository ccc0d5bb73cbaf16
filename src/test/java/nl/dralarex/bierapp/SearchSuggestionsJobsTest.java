/*
 * Queries SearchProvider the way the system does for suggestions, using attributes read from the
 * app's searchable XML. Each query runs on its own thread while the test thread keeps draining the
 * main looper, because the provider waits for the main thread. Each cursor row is flattened to
 * "text1|text2|data id". Picking a suggestion is imitated by starting SearchActivity with the
 * searchable's intent action, and with its intent data plus the encoded id; the test then reads
 * the intent the activity starts. The second test checks that a cached photo's file and its URI
 * share one path.
 */
package nl.dralarex.bierapp;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.zenmelin.image.ImageCache;
import com.zenmelin.syncserver.SyncServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's search suggestions: the searchable's provider is queried as the system does, and a
 * picked suggestion goes to SearchActivity as its VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionsJobsTest {
    private final Context cxt = RuntimeEnvironment.getApplication();

    /** An attribute of the app's searchable, as the system reads it. */
    private String searchable(String name) throws Exception {
        // Skips to the first start tag, the root element, and reads that element's attributes
        // only; an absent name gives null.
        XmlResourceParser xml = cxt.getResources().getXml(R.xml.searchable);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        for (int i = 0; i < xml.getAttributeCount(); i++)
            if (xml.getAttributeName(i).equals(name)) return xml.getAttributeValue(i);
        return null;
    }

    /** Rows "text1|text2|data id", reading every column as the suggestion list does. */
    private List<String> suggest(String typed) throws Exception {
        // The typed text goes only in the path (authority/SUGGEST_URI_PATH_QUERY/typed), and no
        // selection arguments are passed.
        return query(new Uri.Builder().scheme("content").authority(searchable("searchSuggestAuthority"))
                .appendPath(SearchManager.SUGGEST_URI_PATH_QUERY).appendPath(typed).build(), null);
    }

    /** The rows as suggest gives them, for a query with the given selection arguments. */
    private List<String> query(final Uri uri, final String[] args) throws Exception {
        final List<String> rows = new ArrayList<>();
        // An array so the inner Runnable can record a failure; it is rethrown on the test thread
        // as an AssertionError.
        final Throwable[] failed = new Throwable[1];
        // the provider waits for the main thread, as a binder thread would
        Thread query = new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the cursor; a null cursor raises an exception that is
                // caught and recorded.
                try (Cursor c = cxt.getContentResolver().query(uri, null, null, args, null)) {
                    while (c.moveToNext()) {
                        // The icon is read and discarded, so a failure in building the icon column
                        // fails the query.
                        c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1));
                        rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
                                + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)) + "|"
                                + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
                    }
                } catch (Throwable e) {
                    failed[0] = e;
                }
            }
        });
        query.start();
        // Drains the main looper, then waits up to 20 ms for the thread; this repeats until the
        // query ends, with no overall time limit.
        while (query.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            query.join(20);
        }
        if (failed[0] != null) throw new AssertionError(failed[0]);
        return rows;
    }

    private Intent pick(String dataId) throws Exception {
        Intent view = new Intent(searchable("searchSuggestIntentAction"),
                Uri.parse(searchable("searchSuggestIntentData") + "/" + Uri.encode(dataId)));
        return shadowOf(AppHost.start(SearchActivity.class, view)).getNextStartedActivity();
    }

    @Test
    public void suggestionsForVenuesAndBeersOpenThem() throws Exception {
        // a phone with memory for icons: the icon column is filled
        shadowOf((ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
        // Registers the provider so the content resolver reaches it through the searchable's
        // authority.
        Robolectric.setupContentProvider(SearchProvider.class);
        SyncServer server = AppHost.startServer();
        try {
            AppHost.start(Main.class, new Intent(Intent.ACTION_MAIN));
            // Main runs for 3000 ms on the app's clock before any suggestion is asked for.
            AppHost.run(3000);
            assertEquals("[Bierhuis De Zwarte Kuiper|Utrecht|venue-3]", suggest("Kuiper").toString());
            // beer 11 has no photo
            assertEquals("[Nordlys Porter|Bryggeri Nordlys|beer-10, Pod Mostem Baltic Porter|Browar Pod Mostem|beer-11]",
                    suggest("porter").toString());
            // A single letter gives no rows, although longer text starting with it does.
            assertEquals("[]", suggest("p").toString());

            Intent venue = pick("venue-3");
            assertEquals(VenueActivity.class.getName(), venue.getComponent().getClassName());
            // The number after "venue-" in the data id becomes the venueId extra: 3.
            assertEquals(3, venue.getIntExtra("venueId", 0));
            Intent beer = pick("beer-11");
            assertEquals(BeerbookActivity.class.getName(), beer.getComponent().getClassName());
            assertEquals(11, beer.getIntExtra("beerID", 0));

            // a word search: the fixed path, the words as its argument
            Uri words = new Uri.Builder().scheme("content").authority(searchable("searchSuggestAuthority")).appendPath("beerbook").build();
            // The fixed "beerbook" path with the words as a selection argument returns the same
            // rows as the path query for "porter".
            assertEquals("[Nordlys Porter|Bryggeri Nordlys|beer-10, Pod Mostem Baltic Porter|Browar Pod Mostem|beer-11]",
                    query(words, new String[]{"porter"}).toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void suggestionIconPointsAtTheCachedPhoto() {
        // getFile and getUri give the same path for the same key and cache dir.
        File photo = ImageCache.ImageSpecURL.getFile(cxt.getCacheDir(), "beer-10");
        assertEquals(photo.getPath(), ImageCache.ImageSpecURL.getUri(cxt.getCacheDir(), "beer-10").getPath());
    }
}
