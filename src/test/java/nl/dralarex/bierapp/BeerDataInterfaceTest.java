/*
 * Checks what BeerDataInterface gives the screens once Sync has received a small catalogue of
 * beers, venues, stock and ratings. Before each test receiveCatalogue builds the entries with
 * RawWriter helpers and feeds them to Sync on its data handler, then settle idles the data
 * handler, the background handler of BeerDataInterface and the main looper so the entries reach
 * the derived data. get subscribes to an observable, settles, and returns the last stable value,
 * so each test reads lists, advice or user data synchronously. The remaining tests push a rating
 * and an own beer through the app and read them back, and import lines into the old beer database.
 */
package nl.dralarex.bierapp;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValueObserver;
import com.zenmelin.sync.Sync;
import com.zenmelin.sync.SyncDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data the screens get, from entries as the sync server delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class BeerDataInterfaceTest {
    /**
     * Set anew in receiveCatalogue before each test.
     */
    private Context cxt;
    private BeerDataInterface data;

    /**
     * Writes each text as a string field and returns the same writer, so calls can be chained.
     */
    private static RawWriter strings(RawWriter w, String... texts) {
        for (String text : texts) w.writeString(text.getBytes());
        return w;
    }

    /**
     * The values as consecutive unsigned 32-bit ints, in the order given.
     */
    private static byte[] ints(int... values) {
        RawWriter w = new RawWriter();
        for (int value : values) w.writeUnsignedInt32(value);
        return w.build();
    }

    /**
     * Entries go to the default store with a hash of their own payload, and time used for both
     * time fields.
     */
    private static Sync.Entry entry(String id, String type, byte[] payload, int time) {
        return new Sync.Entry(id, type, Sync.Store.DEFAULT, payload, Sync.hash(payload), time, time);
    }

    /**
     * The name goes in two fields and alcohol is written times 100, so 8 becomes 800; three more
     * strings and a zero close the payload.
     */
    private static Sync.Entry beer(int id, String name, String brewery, String country, String style, int alcohol) {
        RawWriter w = strings(new RawWriter(), name, "", brewery, name, country, "", style).writeUnsignedInt32(alcohol * 100);
        return entry("beer/" + id, "beer", strings(w, "", "", "nil.jpg").writeUnsignedInt32(0).build(), 1000);
    }

    /**
     * Every venue gets the same two fixed ints, the city Amsterdam and zeros; only id and name
     * differ.
     */
    private static Sync.Entry venue(int id, String name) {
        RawWriter w = strings(new RawWriter(), name, "", "", "", "", "", "", "").writeUnsignedInt32(523702000).writeUnsignedInt32(48952000);
        return entry("venue/" + id, "venue", strings(w, "Amsterdam", "", "").writeUnsignedInt32(0).writeUnsignedInt32(0).build(), 1000);
    }

    /**
     * Three rounds, because work one looper posts to another may land after that looper was idled
     * in the same round; the order follows data from Sync to the background handler to the main
     * thread.
     */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Sync.from(cxt).getDataHandler().getLooper()).idle();
            shadowOf(data.backgroundHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The last value the observable delivered. */
    private <T> T get(RxObservable<RxValueObserver<T>, Object> observable) {
        final List<T> got = new ArrayList<>();
        // Only values delivered through onStable are recorded.
        RxSubscription subscription = observable.subscribe("test", new RxInlineValueObserver<T>() {
            @Override
            public void onStable(RxSubscription subscription, T value) {
                got.add(value);
            }
        });
        settle();
        subscription.unsubscribe();
        // Throws when nothing stable arrived during settle.
        return got.get(got.size() - 1);
    }

    private static List<Integer> ids(List<Beer> beers) {
        List<Integer> ids = new ArrayList<>();
        for (Beer beer : beers) ids.add(beer.beerData.getId());
        return ids;
    }

    @Before
    public void receiveCatalogue() {
        cxt = RuntimeEnvironment.getApplication();
        data = BeerDataInterface.from(cxt);
        final Sync sync = Sync.from(cxt);
        // Beers and venues carry time 1000, stock and availability 5000, and the ratings 2000,
        // 3000 and 4000.
        final List<Sync.Entry> entries = Arrays.asList(
                beer(1, "Tripel A", "A", "BE", "Tripel", 8),
                beer(2, "Tripel B", "B", "BE", "Tripel", 8),
                beer(3, "Stout A", "A", "IE", "Stout", 5),
                beer(4, "Pils C", "C", "NL", "Pils", 5),
                venue(10, "Proeflokaal"),
                venue(11, "Kroeg"),
                // beer 1 on tap, beer 2 for a while
                entry("venue-stock/venue-10", "venue-stock", ints(2, 12, 1, 1, 0, 12, 2, 0, 1), 5000),
                entry("available-at/1", "available-at", ints(1, 10), 5000),
                entry("general-rating/1", "general-rating", ints(0, 0, 0, 0, 4, 2000), 2000),
                entry("general-rating/2", "general-rating", ints(0, 0, 3, 0, 0, 3000), 3000),
                entry("general-rating/3", "general-rating", ints(0, 0, 0, 0, 1, 4000), 4000));
        // The entries must be received on Sync's data handler, so they are posted there and run by
        // settle below.
        sync.getDataHandler().post(new Runnable() {
            @Override
            public void run() {
                for (Sync.Entry entry : entries) sync.updateEntryReceived(entry);
                // Called once after all entries, so the derived data is built from the whole
                // catalogue.
                sync.onStable();
            }
        });
        settle();
    }

    @Test
    public void venuesComeWithTheirStock() {
        List<VenueData> venues = get(data.getVenues()).getVenues();
        assertEquals(2, venues.size());
        // lastUpdated is the stock entry's time in seconds: 5000 becomes Date(5000000 ms).
        assertEquals(new Date(5000 * 1000L), venues.get(0).lastUpdated);
        assertTrue(venues.get(0).getAvailability(2).isTemporary());
        // Kroeg has no stock entry, so it has no beers.
        assertEquals(0, venues.get(1).beers.size());
        // Found through the available-at/1 entry, which names venue 10.
        assertEquals(10, get(data.getVenuesHavingBeer(1)).getVenues().get(0).getId());
        Bundle args = new Bundle();
        args.putInt("venueId", 10);
        args.putString("sort", "DEFAULT");
        // the default order puts temporary beers before those on tap
        assertEquals(Arrays.asList(2, 1), ids(get(data.getBeers(args)).getBeers()));
    }

    @Test
    public void topListIsFilteredAndSortedByGeneralRating() {
        Bundle args = new Bundle();
        args.putString("filter", BeerDataInterface.Filter.AT_LEAST_GENERAL_RATED_FOR_TOP.toString());
        args.putString("sort", BeerDataInterface.Sort.GENERAL_RATING.toString());
        List<Beer> top = get(data.getBeers(args)).getBeers();
        // beer 3 has a single rating
        assertEquals(Arrays.asList(1, 2), ids(top));
        assertEquals(10f, top.get(0).beerData.getGeneralRating(), 0.001f);
        // The one venue comes from available-at/1.
        assertEquals(1, top.get(0).beerData.getNumberOfVenues());
    }

    @Test
    public void advisorOrdersAndScoresByLikeness() {
        Bundle args = new Bundle();
        args.putLongArray("adviseOn", new long[]{1});
        // Integer.MAX_VALUE as the limit, so no beer is cut from the advice.
        BeerDataInterface.AdviseResult advice = get(data.getAdvisedBeers(args, Integer.MAX_VALUE));
        List<Beer> beers = new ArrayList<>();
        for (com.zenmelin.common.BSets.Result<Integer, Beer> result : advice.getBeers()) beers.add(result.data);
        // 2 shares style, country and strength with 1; 3 its brewery; 4 nothing
        assertEquals(Arrays.asList(2, 3, 4), ids(beers));
        // Scores run from 100 for beer 2 to 0 for beer 4, and that score is also copied into the
        // beer's userBeer.match.
        assertEquals(100, advice.getScore(2));
        assertEquals(100, beers.get(0).userBeer.match);
        assertEquals(0, advice.getScore(4));
        // The queried beer itself gets -1.
        assertEquals(-1, advice.getScore(1));
        assertEquals(1, (int) advice.getQuery().get(0).object);
    }

    @Test
    public void ratingBecomesPendingSyncEntry() {
        // The rating is set statically and reaches the sync database only after settle runs the
        // handlers.
        UserData.UserBeer.SetRating(3, 8);
        settle();
        SyncDatabase db = SyncDatabase.get(cxt);
        // The rating waits as a commit entry under user/rating/3, its payload holding the rating
        // as one integer.
        Sync.Entry pending = db.getCommitEntry(db.getReadableDatabase(), "user/rating/3");
        assertEquals(8, new RawReader(pending.payload).readInteger());
        assertEquals(8, get(data.getUser()).getUserBeer(3, false).getRating());
        // Of the four beers only the rated one passes ONLY_RATED.
        assertEquals(Arrays.asList(3), ids(get(data.getAllBeers(BeerDataInterface.Filter.ONLY_RATED)).getBeers()));
    }

    @Test
    public void ownBeerKeepsItsTagThroughAParcel() {
        // The own beer enters through the event bus, not through a sync entry.
        MainUtil.getEventBus().post(new AddBeerDialog.MyBeerChanged(77, "Keukenbier", "Thuis", "Saison", 6.5, 0, ""));
        settle();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(get(data.getUser()).mybeers.get(77), 0);
        // The parcel is rewound before reading, or readParcelable would start after the written
        // data.
        parcel.setDataPosition(0);
        Beer passed = parcel.readParcelable(Beer.class.getClassLoader());
        // The own-beer flag must survive writing and reading the parcel.
        assertTrue(passed.beerData.myBeer);
    }

    /** The old beer database's import: one beer a line, fields by '|', the id-to-name pairs collected. */
    @Test
    public void beerDatabaseImportsEachFullLine() {
        String fields = "|Tripel|Tripel A||A|BE|Tripel||top|8|1|fruitig|0.3|0.2|||||1|||8.5|0|1|";
        String lines = "1" + fields + "srv-1\n" + "2" + fields.replace("Tripel A", "Tripel B") + "\n";
        BeerDatabase db = new BeerDatabase(cxt, "beer-import");
        TreeMap<Integer, String> names = new TreeMap<>();
        // Reading the stream fills the table and collects each beer's id with its name in names.
        db.fillBeers(new ByteArrayInputStream(lines.getBytes()), names);
        // beer 2 has no server id yet
        assertEquals("{1=Tripel A, 2=Tripel B}", names.toString());
        // Both lines become rows in the beer table.
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), BeerDatabase.BEER_TABLE));
    }
}
