/*
 * Holds all beer, venue, rating, availability, set and user data in memory, fed by one sync
 * subscription per prefix, and serves it to the UI as observables that deliver again whenever the
 * data changes. Sync callbacks land on one HandlerThread, where SyncObserver decodes entries into
 * the raw maps. Once every prefix has been stable at least once, publish merges those maps into
 * new shared snapshots and runs every registered query again. Queries register on that thread and
 * are observed on the main handler. User edits arrive as EventBus events; each is written to sync
 * and also applied to the local user entries at once, followed by another publish.
 */
package nl.dralarex.bierapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.zenmelin.common.BSets;
import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.common.SafeHandler;
import com.zenmelin.image.ImageCache;
import com.zenmelin.network.RawReader;
import com.zenmelin.network.RawWriter;
import com.zenmelin.rx.RxInlineSetObserver;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxSubscriber;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValueObserver;
import com.zenmelin.sync.Sync;
import com.zenmelin.sync.SyncDefault;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The app's data: venues, beers, the user's own data and the advisor, kept from the sync entries
 * of the prefixes below. All state lives on the background thread; each delivery to a subscriber
 * is computed there as its own instance, so callers may sort or filter it in place.
 *
 * Payloads that only this class reads and writes (RawWriter/RawReader):
 * general-rating/&lt;beerId&gt;: 5 integers, the number of 1..5 star ratings, then the time of the
 * last rating; available-at/&lt;beerId&gt;: integer array of venue ids; set/&lt;name&gt;: integer array
 * of beer ids in order ("popular": most popular first); user/rating/&lt;beerId&gt;: integer rating
 * 1..10 (half stars); user/note/&lt;beerId&gt;: string; user/wishlist/&lt;beerId&gt;: integer 1. Removing
 * a rating, note or wishlist mark deletes its entry.
 */
public class BeerDataInterface {
    /**
     * Name of the background thread and prefix of every sync subscriber name.
     */
    private static final String TAG = "BeerDataInterface";
    /**
     * One sync subscription is made per prefix; pending starts at this count.
     */
    static final String[] PREFIXES = {"beer", "venue", "venue-stock", "general-rating", "available-at", "set", "user"};
    /**
     * Part of every beer photo's cache name (see imageFilename); a different value gives every
     * beer photo a new cache name.
     */
    static final String IMAGE_VERSION_BEER = "0";
    static final String IMAGE_VERSION_VENUE = "0";
    /** A user rating from this value up (three stars) makes a beer one the user likes. */
    static final int LIKED_RATING = 6;
    /** General ratings a beer needs to count for the top list. */
    static final int MIN_RATINGS_FOR_TOP = 3;

    /**
     * Created lazily by from and also read by the static sort, which copes with it being null.
     */
    private static BeerDataInterface singleton;

    /**
     * The application context, so the singleton holds on to no activity.
     */
    private final Context cxt;
    private final Sync sync;
    /**
     * All decoded maps, snapshots and deliveries are read and changed only from this handler's
     * thread.
     */
    private final Handler background;
    private final Handler mainHandler;

    // decoded entries, changed on the background thread only
    private final SparseArray<BeerData> beerData = new SparseArray<>();
    private final SparseArray<VenueData> venueData = new SparseArray<>();
    private final SparseArray<VenueData.VenueStock> stocks = new SparseArray<>();
    /**
     * Per beer id, six integers: the counts of 1 to 5 star ratings, then the time of the last
     * rating.
     */
    private final SparseArray<int[]> generalRatings = new SparseArray<>();
    /**
     * Per beer id, the ids of the venues that have it.
     */
    private final SparseArray<int[]> availableAt = new SparseArray<>();
    /**
     * Per set name, such as "popular", the ordered beer ids.
     */
    private final HashMap<String, int[]> sets = new HashMap<>();
    /**
     * Every other entry, which comes from the user prefix, by its full sync id; these are decoded
     * only in publish.
     */
    private final TreeMap<String, Sync.Entry> userEntries = new TreeMap<>();
    /**
     * The number of prefixes that have not yet reported stable; publish does nothing until it
     * reaches 0.
     */
    private int pending = PREFIXES.length;
    /**
     * One per live subscription; an entry leaves on unsubscribe, or when deliver finds its
     * subscriber gone.
     */
    private final ArrayList<Delivery<?>> deliveries = new ArrayList<>();

    // rebuilt at each stable point and never changed afterwards, so deliveries can share them
    private SparseArray<BeerData> beers = new SparseArray<>();
    private SparseArray<VenueData> venues = new SparseArray<>();
    private UserData user = new UserData();
    /**
     * Beer id to its position in the "popular" set, 0 being the most popular.
     */
    private SparseIntArray popular = new SparseIntArray();
    /**
     * Built lazily by advisor() from the current beers and reset by each publish, because its
     * groups depend on them.
     */
    private BSets.Search<Integer, Beer> advisor;

    /**
     * Each constant carries a display label; comparator decides the order that each one gives.
     */
    public enum Sort {
        DEFAULT("Standaard"),
        ORIGIN("Land"),
        BEER_CLASS("Soort"),
        ALCOHOL("Alcoholpercentage"),
        RATING("Mijn waardering"),
        BREWERY("Brouwerij"),
        NUMBER_OF_VENUES("Aantal cafés"),
        GENERAL_RATING("Algemene waardering"),
        GENERAL_RATING_TIMESTAMP("Laatst gewaardeerd"),
        POPULARITY("Populariteit"),
        TIME_OF_RATING("Tijdstip van waardering"),
        TIME_OF_WISHLISTING("Tijdstip op verlanglijst");

        public final String description;

        Sort(String description) {
            this.description = description;
        }
    }

    public enum Filter {
        PERSONAL, WISHLIST, ONLY_RATED, ONLY_UNRATED, ONLY_WITH_REMARKS, AT_LEAST_GENERAL_RATED_FOR_TOP, GENERAL_FEATURED;

        /**
         * PERSONAL keeps the user's own beers and every beer with any user data; ONLY_WITH_REMARKS
         * needs a non-empty text; the last case covers GENERAL_FEATURED.
         */
        boolean accepts(Beer beer) {
            UserData.UserBeer userBeer = beer.userBeer;
            switch (this) {
                case PERSONAL:
                    return beer.beerData.myBeer || !userBeer.isEmpty();
                case WISHLIST:
                    return userBeer.isOnWishlist();
                case ONLY_RATED:
                    return userBeer.isRated();
                case ONLY_UNRATED:
                    return !userBeer.isRated();
                case ONLY_WITH_REMARKS:
                    return userBeer.getRemarks() != null && userBeer.getRemarks().length() > 0;
                case AT_LEAST_GENERAL_RATED_FOR_TOP:
                    return beer.beerData.getGeneralRatingCount() >= MIN_RATINGS_FOR_TOP;
                default:
                    return beer.beerData.isGeneralFeatured();
            }
        }
    }

    /**
     * A list of beers together with the snapshots it was computed from; the list itself belongs to
     * this result, so filtering and sorting it touch no other subscriber's data.
     */
    public static class BeerResult {
        ArrayList<Beer> beers;
        VenueData venue;
        UserData user;
        SparseIntArray popular;

        BeerResult(ArrayList<Beer> beers, VenueData venue, UserData user, SparseIntArray popular) {
            this.beers = beers;
            this.venue = venue;
            this.user = user;
            this.popular = popular;
        }

        /**
         * Copies the list but shares the snapshots, so sorting the copy leaves the original's
         * order as it was.
         */
        public BeerResult(BeerResult copy) {
            this(new ArrayList<>(copy.beers), copy.venue, copy.user, copy.popular);
        }

        public ArrayList<Beer> getBeers() {
            return beers;
        }

        public VenueData getVenue() {
            return venue;
        }

        public UserData getUser() {
            return user;
        }

        /**
         * Returns a new result; a null filter keeps every beer.
         */
        public BeerResult filter(Filter filter) {
            ArrayList<Beer> kept = new ArrayList<>();
            for (Beer beer : beers) {
                if (filter == null || filter.accepts(beer)) kept.add(beer);
            }
            // The kept beers go into a new list; the venue, user and popularity snapshots are
            // shared with this result.
            return new BeerResult(kept, venue, user, popular);
        }

        /**
         * Sorts in place.
         */
        public void sort(Sort sort) {
            // A null sort leaves the current order.
            if (sort != null) Collections.sort(beers, comparator(sort, popular));
        }

        public boolean isEmpty() {
            return beers.isEmpty();
        }
    }

    public static class VenueResult {
        ArrayList<VenueData> venues;

        VenueResult(ArrayList<VenueData> venues) {
            this.venues = venues;
        }

        public ArrayList<VenueData> getVenues() {
            return venues;
        }

        /**
         * Sorts in place by name.
         */
        public void sort() {
            // Uses VenueData's natural ordering.
            Collections.sort(venues);
        }
    }

    /**
     * Advised beers, best first, with their scores scaled to 0-100 between the lowest (getMin)
     * and the highest (getMax) raw score; the query holds the beers advised on.
     */
    public static class AdviseResult {
        ArrayList<BSets.Result<Integer, Beer>> beers = new ArrayList<>();
        ArrayList<BSets.Result<Integer, Beer>> query = new ArrayList<>();
        /**
         * Beer id to scaled score, only for advised beers that went through scale.
         */
        SparseIntArray scores = new SparseIntArray();
        double min, max;
        UserData user;
        VenueData venue;

        AdviseResult(UserData user, VenueData venue) {
            this.user = user;
            this.venue = venue;
        }

        public ArrayList<BSets.Result<Integer, Beer>> getBeers() {
            return beers;
        }

        public ArrayList<BSets.Result<Integer, Beer>> getQuery() {
            return query;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        public UserData getUser() {
            return user;
        }

        public VenueData getVenue() {
            return venue;
        }

        /**
         * 0-100 for an advised beer, -1 for any other.
         */
        public int getScore(int beerId) {
            return scores.get(beerId, -1);
        }

        int scale(double score) {
            // For example, with min 3 and max 9 a raw score of 6 gives (3 / 6) × 100 = 50; the
            // cast truncates. When every raw score is equal, or none came from the search, each
            // beer gets 100.
            return max > min ? (int) ((score - min) / (max - min) * 100.0) : 100;
        }
    }

    /**
     * Synchronized so that two threads calling at the same time cannot create two instances, each
     * with its own thread and subscriptions.
     */
    public static synchronized BeerDataInterface from(Context cxt) {
        if (singleton == null) {
            singleton = new BeerDataInterface(cxt.getApplicationContext());
        }
        return singleton;
    }

    /**
     * The thread must be started before its looper is taken. The sync subscriptions observe on the
     * background handler, so every SyncObserver callback runs on that thread; registering with the
     * event bus enables the onEvent handlers below.
     */
    private BeerDataInterface(Context cxt) {
        this.cxt = cxt;
        sync = Sync.from(cxt);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        background = new SafeHandler(thread.getLooper());
        mainHandler = new Handler(cxt.getMainLooper());
        for (String prefix : PREFIXES) {
            // The subscriber name TAG::prefix is different for each prefix.
            sync.subscribe(prefix).observeOn(background).subscribe(TAG + "::" + prefix, new SyncObserver());
        }
        MainUtil.getEventBus().register(this);
    }

    public Handler backgroundHandler() {
        return background;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Keeps one sync prefix's entries; the first onStable of every prefix makes the data loaded.
     */
    private class SyncObserver extends RxInlineSetObserver<Sync.Entry, Sync.EntryId> {
        /**
         * Only the first onStable of a prefix lowers pending, so repeated stable points cannot
         * count a prefix twice.
         */
        boolean stable = false;

        @Override
        public void onNext(Sync.Entry entry) {
            // Entries go by their type; any type not listed, which covers the user prefix, is kept
            // whole and decoded in publish.
            switch (entry.type) {
                case BeerData.SYNC_TYPE:
                    // A later entry for the same beer id replaces the earlier one.
                    BeerData beer = BeerData.fromSyncEntry(entry, cxt);
                    beerData.put(beer.id, beer);
                    break;
                case VenueData.SYNC_TYPE:
                    VenueData venue = VenueData.fromSyncEntry(entry, cxt);
                    // A venue entry that decodes to null is left out.
                    if (venue != null) {
                        // until its stock arrives, a venue is as recent as its own entry
                        venue.lastUpdated = new Date(entry.modTime * 1000L);
                        venueData.put(venue.id, venue);
                    }
                    break;
                case VenueData.VenueStock.SYNC_TYPE:
                    VenueData.VenueStock stock = VenueData.VenueStock.fromSyncEntry(entry);
                    // Keyed by the venue id the stock belongs to, so publish can find it from the
                    // venue.
                    stocks.put(stock.venueId, stock);
                    break;
                case "general-rating":
                    RawReader reader = new RawReader(entry.payload);
                    // The five star counts go in indexes 0 to 4, the time of the last rating in
                    // index 5.
                    int[] rating = new int[6];
                    for (int i = 0; i < rating.length; i++) rating[i] = reader.readInteger();
                    // The beer id is the last part of the entry id.
                    generalRatings.put(Integer.valueOf(entry.getLastId()), rating);
                    break;
                case "available-at":
                    availableAt.put(Integer.valueOf(entry.getLastId()), new RawReader(entry.payload).readIntegerArray());
                    break;
                case "set":
                    // Sets are keyed by their name, not by a number.
                    sets.put(entry.getLastId(), new RawReader(entry.payload).readIntegerArray());
                    break;
                default:
                    userEntries.put(entry.id, entry);
            }
        }

        /**
         * Goes by the id's prefix, since a repeated local delete reports no type.
         */
        @Override
        public void onDelete(Sync.EntryId id) {
            String last = id.getLastId();
            // The first id part is the prefix; user entries fall to the default and are removed by
            // their full id, the same key onNext stored them under.
            switch (id.getIds()[0]) {
                case "beer":
                    beerData.remove(number(last));
                    break;
                case "venue":
                    venueData.remove(number(last));
                    break;
                case "venue-stock":
                    stocks.remove(number(last));
                    break;
                case "general-rating":
                    generalRatings.remove(number(last));
                    break;
                case "available-at":
                    availableAt.remove(number(last));
                    break;
                case "set":
                    sets.remove(last);
                    break;
                default:
                    userEntries.remove(id.id);
            }
        }

        /**
         * The number after the last '-', as in "venue-stock/venue-12".
         */
        int number(String last) {
            // For example "venue-12" gives 12; a plain "12" has no '-', so lastIndexOf returns -1
            // and the whole string is parsed. A part that is not a number throws
            // NumberFormatException.
            return Integer.valueOf(last.substring(last.lastIndexOf('-') + 1));
        }

        @Override
        public void onStable(RxSubscription subscription) {
            // Later stable points, after further changes, still lead to a publish.
            if (!stable) {
                stable = true;
                pending--;
            }
            publish();
        }
    }

    /**
     * Rebuilds what deliveries share and hands every subscriber its new value, once all prefixes
     * have loaded.
     */
    private void publish() {
        // Until every prefix has loaded there is no snapshot; queries registered before then wait
        // for the publish that brings pending to 0.
        if (pending > 0) return;
        // A new UserData each time, so a value already delivered is never changed.
        UserData user = new UserData();
        for (Sync.Entry entry : userEntries.values()) {
            String[] ids = entry.getIds();
            // A user id is user/type/beerId; the profile's id has only two parts, so it gets 0.
            int id = ids.length > 2 ? Integer.valueOf(ids[2]) : 0;
            RawReader reader = new RawReader(entry.payload);
            switch (entry.type) {
                case "rating":
                    // The rating is stored as a byte on the half-star scale of 1 to 10.
                    user.setRating(id, (byte) reader.readInteger(), entry.modTime);
                    break;
                case "note":
                    user.setRemarks(id, reader.readString(), entry.modTime);
                    break;
                case "wishlist":
                    user.setWishlist(id, true, entry.modTime);
                    break;
                case "mybeer":
                    // An own beer's payload is handed over undecoded.
                    user.setMyBeer(id, entry.payload, entry.modTime);
                    break;
                case "profile":
                    user.setProfile(entry.payload, entry.modTime);
                    break;
            }
        }
        SparseArray<BeerData> beers = new SparseArray<>();
        for (int i = 0; i < beerData.size(); i++) {
            // Cloned so that snapshots delivered earlier keep their values while the decoded entry
            // stays as it was.
            BeerData beer = beerData.valueAt(i).clone();
            int[] rating = generalRatings.get(beer.id);
            // New zero counts each time, which is what a beer without general ratings keeps.
            beer.generalRatingCounts = new short[5];
            if (rating != null) {
                int sum = 0;
                for (int star = 0; star < 5; star++) {
                    beer.generalRatingCounts[star] = (short) rating[star];
                    // The star-weighted sum: a count at index star stands for star + 1 stars.
                    sum += (star + 1) * rating[star];
                }
                beer.calculateGeneralRatingCount();
                // on the same half-star scale as the user's rating
                beer.generalRating = beer.generalRatingCount > 0 ? 2.0f * sum / beer.generalRatingCount : 0;
                beer.generalLastRated = rating[5];
            }
            int[] at = availableAt.get(beer.id);
            // A beer without an availability entry counts 0 venues.
            beer.numberOfVenues = at != null ? at.length : 0;
            beers.put(beer.id, beer);
        }
        SparseArray<VenueData> venues = new SparseArray<>();
        for (int i = 0; i < venueData.size(); i++) {
            VenueData venue = venueData.valueAt(i).clone();
            VenueData.VenueStock stock = stocks.get(venue.id);
            if (stock != null) {
                // When a stock exists, its beers and its update time replace those set from the
                // venue entry in onNext.
                venue.beers = stock.venueBeers;
                venue.lastUpdated = stock.lastUpdated;
            }
            venues.put(venue.id, venue);
        }
        SparseIntArray popular = new SparseIntArray();
        int[] order = sets.get("popular");
        // For example, a set [42, 7] maps 42 to 0 and 7 to 1; beers not in the set are ranked last
        // by the comparator.
        for (int i = 0; order != null && i < order.length; i++) popular.put(order[i], i);
        // All snapshots are replaced together on this thread, and the advisor is dropped so it is
        // rebuilt from the new beers.
        this.user = user;
        this.beers = beers;
        this.venues = venues;
        this.popular = popular;
        this.advisor = null;
        // Loops over a copy because deliver may remove its own entry from deliveries.
        for (Delivery<?> delivery : new ArrayList<>(deliveries)) delivery.deliver();
    }

    /**
     * What a subscriber gets, computed on the background thread; null is not delivered.
     */
    private interface Query<T> {
        /**
         * Runs on the background thread against the current snapshots; returning null means there
         * is nothing to deliver yet.
         */
        T compute();
    }

    private class Delivery<T> {
        final RxSubscriber<RxValueObserver<T>> subscriber;
        final Query<T> query;

        Delivery(RxSubscriber<RxValueObserver<T>> subscriber, Query<T> query) {
            this.subscriber = subscriber;
            this.query = query;
        }

        /**
         * Each call computes a new value, hands it to the subscriber as one next event, then marks
         * the subscriber stable.
         */
        void deliver() {
            // A subscriber that has gone away is dropped here instead of being computed for.
            if (subscriber.isUnsubscribed()) {
                deliveries.remove(this);
                return;
            }
            T value = query.compute();
            if (value != null) {
                subscriber.onExecute(new RxValueObserver.EventNext<>(value));
                subscriber.onStable();
            }
        }
    }

    /**
     * Registration is posted to the background thread, so deliveries is only touched there. If the
     * data has already loaded the first value is delivered at once, otherwise the next publish
     * delivers it. observeOn(mainHandler) passes the values to observers on the main thread.
     */
    private <T> RxObservable<RxValueObserver<T>, Object> observe(final Query<T> query) {
        return RxObservable.Create(new RxObservable.OnSubscribe<RxValueObserver<T>, Object>() {
            @Override
            public void subscribed(final RxSubscriber<RxValueObserver<T>> subscriber, Object extra) {
                background.post(new Runnable() {
                    @Override
                    public void run() {
                        Delivery<T> delivery = new Delivery<>(subscriber, query);
                        deliveries.add(delivery);
                        if (pending == 0) delivery.deliver();
                    }
                });
            }

            @Override
            public void unsubscribed(final RxSubscriber<RxValueObserver<T>> subscriber, Object extra) {
                background.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Delivery<?> delivery : new ArrayList<>(deliveries)) {
                            // The cast compares references across the generic types; every
                            // delivery of that subscriber is removed.
                            if ((Object) delivery.subscriber == subscriber) deliveries.remove(delivery);
                        }
                    }
                });
            }
        }).observeOn(mainHandler);
    }

    private Beer beer(BeerData beerData, VenueData.VenueBeer venueBeer) {
        // When the user has no data for the beer, an empty UserBeer with that id stands in, so
        // filters, sorts and searches never meet a null userBeer.
        UserData.UserBeer userBeer = user.getUserBeer(beerData.id, false);
        return new Beer(beerData, userBeer != null ? userBeer : new UserData.UserBeer(beerData.id), venueBeer);
    }

    /**
     * The beers a venue pours, or, without a venue, every beer and the user's own beers.
     */
    private ArrayList<Beer> beerList(Integer venueId) {
        ArrayList<Beer> list = new ArrayList<>();
        if (venueId != null) {
            VenueData venue = venues.get(venueId);
            // An unknown venue gives an empty list; beers in a venue's stock that are missing from
            // the beer snapshot are left out.
            for (int i = 0; venue != null && i < venue.beers.size(); i++) {
                BeerData beerData = beers.get(venue.beers.keyAt(i));
                if (beerData != null) list.add(beer(beerData, venue.beers.valueAt(i)));
            }
        } else {
            for (int i = 0; i < beers.size(); i++) list.add(beer(beers.valueAt(i), null));
            // The user's own beers are only added to the list of all beers, never to a venue's
            // list.
            for (int i = 0; i < user.mybeers.size(); i++) {
                Beer myBeer = user.mybeers.valueAt(i);
                list.add(new Beer(myBeer.beerData, myBeer.userBeer, null));
            }
        }
        return list;
    }

    private BeerResult beerResult(Integer venueId, Filter filter) {
        // The venue is null without an id and when the id is unknown.
        return new BeerResult(beerList(venueId), venueId != null ? venues.get(venueId) : null, user, popular).filter(filter);
    }

    private static Integer venueId(Bundle args) {
        // containsKey is needed because getInt would give 0 for a missing key; null stands for all
        // beers.
        return args != null && args.containsKey("venueId") ? args.getInt("venueId") : null;
    }

    private static Filter filter(Bundle args) {
        String filter = args != null ? args.getString("filter") : null;
        // A missing or empty name means no filter; a name that is not a Filter constant makes
        // valueOf throw IllegalArgumentException.
        return filter == null || filter.length() == 0 ? null : Filter.valueOf(filter);
    }

    public RxObservable<RxValueObserver<BeerResult>, Object> getAllBeers(final Filter filter) {
        return observe(new Query<BeerResult>() {
            @Override
            public BeerResult compute() {
                return beerResult(null, filter);
            }
        });
    }

    public RxObservable<RxValueObserver<BeerResult>, Object> getBeersInVenue(final int venueId, final Filter filter) {
        return observe(new Query<BeerResult>() {
            @Override
            public BeerResult compute() {
                return beerResult(venueId, filter);
            }
        });
    }

    /**
     * Beers of the venue in "venueId" (or all beers), through "filter", sorted by "sort".
     */
    public RxObservable<RxValueObserver<BeerResult>, Object> getBeers(final Bundle args) {
        // The sort name is read once, when the observable is made; the venue and the filter are
        // read from the same bundle at every computation.
        final String sort = args != null ? args.getString("sort") : null;
        return observe(new Query<BeerResult>() {
            @Override
            public BeerResult compute() {
                BeerResult result = beerResult(venueId(args), filter(args));
                if (sort != null && sort.length() > 0) result.sort(Sort.valueOf(sort));
                return result;
            }
        });
    }

    /**
     * Beers whose data or whose remarks hold the (lower case) query.
     */
    public RxObservable<RxValueObserver<BeerResult>, Object> getSearchBeer(final String query) {
        return observe(new Query<BeerResult>() {
            @Override
            public BeerResult compute() {
                ArrayList<Beer> found = new ArrayList<>();
                for (Beer beer : beerList(null)) {
                    // A beer matches on its own data or on the user's data for it.
                    if (beer.beerData.search(query) || beer.userBeer.search(query)) found.add(beer);
                }
                return new BeerResult(found, null, user, popular);
            }
        });
    }

    /**
     * All data is kept in memory from the start, so there is nothing to prepare.
     */
    public void prepareSearchBeer() {
    }

    public RxObservable<RxValueObserver<VenueResult>, Object> getVenues() {
        return observe(new Query<VenueResult>() {
            @Override
            public VenueResult compute() {
                ArrayList<VenueData> list = new ArrayList<>();
                // Venues in the snapshot's key order; VenueResult.sort orders them.
                for (int i = 0; i < venues.size(); i++) list.add(venues.valueAt(i));
                return new VenueResult(list);
            }
        });
    }

    public RxObservable<RxValueObserver<VenueResult>, Object> getVenuesHavingBeer(final int beerId) {
        return observe(new Query<VenueResult>() {
            @Override
            public VenueResult compute() {
                ArrayList<VenueData> list = new ArrayList<>();
                int[] at = availableAt.get(beerId);
                // Venues follow the order of the beer's availability list; ids with no venue in
                // the snapshot are left out.
                for (int i = 0; at != null && i < at.length; i++) {
                    VenueData venue = venues.get(at[i]);
                    if (venue != null) list.add(venue);
                }
                return new VenueResult(list);
            }
        });
    }

    /**
     * Null without a "venueId"; nothing is delivered while that venue is unknown.
     */
    public RxObservable<RxValueObserver<VenueData>, Object> getVenue(Bundle args) {
        final Integer venueId = venueId(args);
        // Without a venue id no observable is made at all.
        if (venueId == null) return null;
        return observe(new Query<VenueData>() {
            @Override
            public VenueData compute() {
                // While the venue is unknown this is null, so nothing is delivered until a publish
                // brings it.
                return venues.get(venueId);
            }
        });
    }

    public RxObservable<RxValueObserver<UserData>, Object> getUser() {
        return observe(new Query<UserData>() {
            @Override
            public UserData compute() {
                return user;
            }
        });
    }

    /**
     * Advises on the beers in "adviseOn", or without it on the beers the user likes.
     */
    public RxObservable<RxValueObserver<AdviseResult>, Object> getAdvisedBeers(Bundle args, int limit) {
        long[] adviseOn = args != null ? args.getLongArray("adviseOn") : null;
        ArrayList<Integer> query = null;
        if (adviseOn != null) {
            query = new ArrayList<>();
            // The long ids are cast to int beer ids.
            for (long id : adviseOn) query.add((int) id);
        }
        return getAdvisedBeers(args, query, limit);
    }

    /**
     * At most limit beers of the venue in "venueId" (or of all beers) that pass "filter", most
     * like the query beers first. The query beers themselves are left out, unless
     * "adviseOnInclude"; then they keep their score, or with "adviseOnHasScore" false they come
     * first without one.
     */
    public RxObservable<RxValueObserver<AdviseResult>, Object> getAdvisedBeers(final Bundle args, final List<Integer> query, final int limit) {
        return observe(new Query<AdviseResult>() {
            @Override
            public AdviseResult compute() {
                Integer venueId = venueId(args);
                Filter filter = filter(args);
                AdviseResult result = new AdviseResult(user, venueId != null ? venues.get(venueId) : null);
                // byId holds every beer of the list, so query beers can be found, while among
                // holds only those the filter accepts, the candidates for advice.
                SparseArray<Beer> byId = new SparseArray<>();
                TreeSet<Integer> among = new TreeSet<>();
                for (Beer beer : beerList(venueId)) {
                    byId.put(beer.beerData.id, beer);
                    if (filter == null || filter.accepts(beer)) among.add(beer.beerData.id);
                }
                // Without an explicit query the advice is based on the beers the user rated at
                // least LIKED_RATING.
                List<Integer> on = query != null ? query : liked();
                for (Integer id : on) {
                    Beer beer = byId.get(id);
                    // A query beer outside the venue's list is still shown in the query when the
                    // beer snapshot has it.
                    if (beer == null && beers.get(id) != null) beer = beer(beers.get(id), null);
                    if (beer != null) result.query.add(new BSets.Result<>(0, id, beer));
                }
                // With nothing to advise on, the result has no advised beers and min and max stay
                // 0.
                if (on.isEmpty()) return result;
                boolean include = args != null && args.getBoolean("adviseOnInclude", false);
                boolean hasScore = args == null || args.getBoolean("adviseOnHasScore", true);
                ArrayList<BSets.Result<Integer, Beer>> list = new ArrayList<>();
                // Query beers already carry their data, so the loop further down does not scale
                // them and they keep no score.
                if (include && !hasScore) {
                    for (BSets.Result<Integer, Beer> r : result.query) {
                        if (among.contains(r.object)) list.add(r);
                    }
                }
                // Index of the first search result; min and max are taken from the search results
                // only.
                int scored = list.size();
                // The whole candidate set is searched with no limit; limit is applied afterwards,
                // once the query beers have been dealt with.
                for (BSets.Result<Integer, Beer> r : advisor().search(on, null, among, Integer.MAX_VALUE)) {
                    // A query beer in the search results is kept only when it is both included and
                    // scored.
                    if (!on.contains(r.object) || (include && hasScore)) list.add(r);
                }
                // the search gives the highest score first
                if (list.size() > scored) {
                    // For example, search scores 9, 5 and 3 give max 9 and min 3, so 5 scales to
                    // 33.
                    result.max = list.get(scored).score;
                    result.min = list.get(list.size() - 1).score;
                }
                // Only the first limit entries are returned; query beers placed first count
                // towards that limit.
                for (BSets.Result<Integer, Beer> r : list.subList(0, Math.min(limit, list.size()))) {
                    if (r.data == null) {
                        int score = result.scale(r.score);
                        Beer beer = byId.get(r.object);
                        // The match score goes on a copy of the user's data, so the shared
                        // UserData snapshot is not changed.
                        UserData.UserBeer userBeer = new UserData.UserBeer(beer.userBeer);
                        userBeer.match = score;
                        r.data = new Beer(beer.beerData, userBeer, beer.venueBeer);
                        result.scores.put(r.object, score);
                    }
                    result.beers.add(r);
                }
                return result;
            }
        });
    }

    private ArrayList<Integer> liked() {
        ArrayList<Integer> liked = new ArrayList<>();
        for (int i = 0; i < user.beers.size(); i++) {
            // A beer counts as liked from a user rating of LIKED_RATING, three stars, upwards.
            if (user.beers.valueAt(i).getRating() >= LIKED_RATING) liked.add(user.beers.keyAt(i));
        }
        return liked;
    }

    /**
     * Groups the beers by style, brewery, country and whole percent of alcohol.
     */
    private BSets.Search<Integer, Beer> advisor() {
        // Built at most once per snapshot; publish sets it back to null.
        if (advisor == null) {
            HashMap<String, TreeSet<Integer>> groups = new HashMap<>();
            for (int i = 0; i < beers.size(); i++) {
                BeerData beer = beers.valueAt(i);
                group(groups, "class:", beer.getBeerClass(), beer.id);
                group(groups, "brewery:", beer.getBrewery(), beer.id);
                group(groups, "country:", beer.getCountryCode(), beer.id);
                // Alcohol is grouped by whole percent, so 5.9 and 5.1 both go in "alcohol:5";
                // beers with no alcohol above 0 get no such group.
                if (beer.getAlcohol() > 0) group(groups, "alcohol:", Integer.toString((int) beer.getAlcohol()), beer.id);
            }
            BSets.Index<Integer, Beer> index = new BSets.Index<>();
            // Only the sets of beer ids go into the index; the group names serve only to gather
            // them.
            for (TreeSet<Integer> group : groups.values()) index.addGroup(group);
            advisor = index.process();
        }
        return advisor;
    }

    private static void group(HashMap<String, TreeSet<Integer>> groups, String kind, String value, int beerId) {
        // A missing or empty value makes no group, so beers without, say, a brewery are not linked
        // to each other through it.
        if (value == null || value.length() == 0) return;
        TreeSet<Integer> group = groups.get(kind + value);
        if (group == null) groups.put(kind + value, group = new TreeSet<>());
        group.add(beerId);
    }

    public static void sort(BeerListAdapter adapter, Sort sort) {
        // Without a singleton the popularity map is empty, so under POPULARITY every beer ties at
        // Integer.MAX_VALUE and the sort name decides.
        if (sort != null) adapter.sort(comparator(sort, singleton != null ? singleton.popular : new SparseIntArray()));
    }

    private static int compare(int a, int b) {
        // The same result as Integer.compare.
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Orders by the sort, then by sort name.
     */
    static Comparator<Beer> comparator(final Sort sort, final SparseIntArray popular) {
        return new Comparator<Beer>() {
            @Override
            public int compare(Beer a, Beer b) {
                int c = compareBy(a, b);
                // Beers with equal keys are ordered by sort name, ignoring case.
                return c != 0 ? c : a.beerData.getSortName().compareToIgnoreCase(b.beerData.getSortName());
            }

            int compareBy(Beer a, Beer b) {
                BeerData x = a.beerData, y = b.beerData;
                switch (sort) {
                    case ORIGIN:
                        return x.getOrigin().compareToIgnoreCase(y.getOrigin());
                    case BEER_CLASS:
                        return x.getBeerClass().compareToIgnoreCase(y.getBeerClass());
                    case ALCOHOL:
                        return Float.compare(x.getAlcohol(), y.getAlcohol());
                    case RATING:
                        // Arguments are swapped (b before a) for a descending order, highest
                        // first; the same holds below for venue count, general rating and the
                        // timestamps.
                        return BeerDataInterface.compare(b.userBeer.getRating(), a.userBeer.getRating());
                    case BREWERY:
                        return x.getBrewery().compareToIgnoreCase(y.getBrewery());
                    case NUMBER_OF_VENUES:
                        return BeerDataInterface.compare(y.getNumberOfVenues(), x.getNumberOfVenues());
                    case GENERAL_RATING:
                        return Float.compare(y.getGeneralRating(), x.getGeneralRating());
                    case GENERAL_RATING_TIMESTAMP:
                        return BeerDataInterface.compare(y.getLastGeneralRatingTimestamp(), x.getLastGeneralRatingTimestamp());
                    case POPULARITY:
                        // Ascending by rank, so the most popular beer, at 0, comes first and beers
                        // outside the set come last.
                        return BeerDataInterface.compare(popular.get(x.id, Integer.MAX_VALUE), popular.get(y.id, Integer.MAX_VALUE));
                    case TIME_OF_RATING:
                        return BeerDataInterface.compare(b.userBeer.getRatingTimestamp(), a.userBeer.getRatingTimestamp());
                    case TIME_OF_WISHLISTING:
                        return BeerDataInterface.compare(b.userBeer.getWishlistTimestamp(), a.userBeer.getWishlistTimestamp());
                    default:
                        // as BeerList's sections: wishlist, temporary, on tap, then the name
                        int c = flag(b.userBeer.isOnWishlist()) - flag(a.userBeer.isOnWishlist());
                        if (c == 0 && a.venueBeer != null && b.venueBeer != null) {
                            c = flag(b.venueBeer.isTemporary()) - flag(a.venueBeer.isTemporary());
                            if (c == 0) c = flag(b.venueBeer.isDraft()) - flag(a.venueBeer.isDraft());
                        }
                        return c;
                }
            }
        };
    }

    // photos

    public String getImageVersionBeer() {
        return IMAGE_VERSION_BEER;
    }

    public String getImageVersionVenue() {
        return IMAGE_VERSION_VENUE;
    }

    /**
     * The image cache's name for a photo, for example "beer-123.0.jpg" for "123.jpg"; null without
     * a photo.
     */
    public String getImageFilenameOfBeer(String photo) {
        return imageFilename(BeerData.BEER_IMAGE_PREFIX, photo, IMAGE_VERSION_BEER);
    }

    public String getImageFilenameOfVenue(String photo) {
        return imageFilename(VenueData.VENUE_IMAGE_PREFIX, photo, IMAGE_VERSION_VENUE);
    }

    private static String imageFilename(String prefix, String photo, String version) {
        // A name of four characters or fewer cannot carry the four-character extension that is
        // stripped, so it counts as no photo.
        if (photo == null || photo.length() <= 4) return null;
        // For example, with prefix "beer-", "123.jpg" loses its last four characters and becomes
        // "beer-123.0.jpg".
        return prefix + photo.substring(0, photo.length() - 4) + "." + version + ".jpg";
    }

    /**
     * Loads the beer's photo (or the given one) from sync into the view; a beer without a photo
     * leaves the view empty.
     */
    public static void loadPhoto(FragmentActivityBase activity, ImageCache cache, BeerData beer, String photo, ImageView imageView,
                                 boolean animateNow, boolean animateLater, int width, int height) {
        BeerDataInterface data = from(activity);
        // Without an explicit photo the beer's own photo is used.
        if (photo == null) photo = beer.getPhoto();
        load(activity, cache, beer.getPhotoURL(photo, data), beer.getImageCacheNameOf(photo, data), imageView, animateNow, animateLater, width, height);
    }

    public static void loadPhotoOfVenue(FragmentActivityBase activity, VenueData venue, String photo, ImageView imageView,
                                        boolean animateNow, boolean animateLater) {
        loadPhotoOfVenue(activity, venue, photo, imageView, animateNow, animateLater, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public static void loadPhotoOfVenue(FragmentActivityBase activity, VenueData venue, String photo, ImageView imageView,
                                        boolean animateNow, boolean animateLater, int width, int height) {
        BeerDataInterface data = from(activity);
        if (photo == null) photo = venue.getPhoto();
        // A null cache makes load fall back to ImageCache.from.
        load(activity, null, venue.getPhotoURL(photo, data), venue.getImageCacheNameOf(photo, data), imageView, animateNow, animateLater, width, height);
    }

    private static void load(Context cxt, ImageCache cache, String url, String code, ImageView imageView,
                             boolean animateNow, boolean animateLater, int width, int height) {
        // Without a URL the view is cleared rather than left showing an earlier image.
        if (url == null) {
            ImageCache.resetCache(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        SyncDefault.from(cxt).loadImage(cache != null ? cache : ImageCache.from(cxt), url, code, imageView,
                animateNow, animateLater, null, width, height, false);
    }

    // the user's changes: each is applied here at once and written to sync for the server

    @Subscribe(priority = 100)
    public void onEvent(UserData.UserBeer.BeerRatingChanged event) {
        // Priority 100 makes these handlers run before lower-priority subscribers of the same
        // event. A rating of 0 or less deletes the entry; otherwise it is stored as one unsigned
        // 32-bit integer.
        write("rating", event.id, event.newRating > 0 ? new RawWriter(4).writeUnsignedInt32(event.newRating).build() : null);
    }

    @Subscribe(priority = 100)
    public void onEvent(UserData.UserBeer.BeerRemarksChanged event) {
        // A null or empty remark deletes the note.
        write("note", event.id, event.newRemarks != null && event.newRemarks.length() > 0
                ? new RawWriter().writeString(bytes(event.newRemarks)).build() : null);
    }

    @Subscribe(priority = 100)
    public void onEvent(UserData.UserBeer.BeerWishlistChanged event) {
        // Unmarking deletes the entry; marking stores 1.
        write("wishlist", event.item.beerId, event.enabled ? new RawWriter(4).writeUnsignedInt32(1).build() : null);
    }

    /**
     * Id 0 is a new own beer; it gets the current time in seconds as its id.
     */
    @Subscribe(priority = 100)
    public void onEvent(AddBeerDialog.MyBeerChanged event) {
        // Alcohol is stored in hundredths, rounded, so 5.5 becomes 550.
        write("mybeer", event.id != 0 ? event.id : (int) (System.currentTimeMillis() / 1000), new RawWriter()
                .writeString(bytes(event.name))
                .writeString(bytes(event.brewery))
                .writeString(bytes(event.type))
                .writeUnsignedInt32((int) Math.round(event.alcohol * 100))
                .writeUnsignedInt32(event.rating)
                .writeString(bytes(event.remarks))
                .build());
    }

    @Subscribe(priority = 100)
    public void onEvent(AddBeerDialog.MyBeerRemove event) {
        // A null payload deletes the own beer's entry.
        write("mybeer", event.id, null);
    }

    @Subscribe(priority = 100)
    public void onEvent(UserData.UserDataChanged event) {
        // The profile's id has no beer id part, so publish reads it with id 0.
        write(Sync.makeId("user", "profile"), "profile", new RawWriter()
                .writeString(bytes(event.name))
                .writeString(bytes(event.city))
                .writeString(bytes(event.country))
                .build());
    }

    private static byte[] bytes(CharSequence text) {
        // The platform's default charset is used for the bytes.
        return text != null ? text.toString().getBytes() : null;
    }

    private void write(String type, int beerId, byte[] payload) {
        // The id takes the form user/type/beerId, the same layout publish splits apart.
        write(Sync.makeId("user", type, Integer.toString(beerId)), type, payload);
    }

    /**
     * A null payload deletes the entry.
     */
    private void write(final String id, String type, byte[] payload) {
        // Without a payload there is no entry, and the id is deleted instead.
        final Sync.Entry entry = payload == null ? null : new Sync.Entry(id, type, Sync.Store.DEFAULT, payload,
                Sync.hash(payload), Sync.Entry.CURRENT_TIME, Sync.Entry.ONLY_ON_CLIENT);
        if (entry != null) {
            sync.put(entry);
        } else {
            sync.delete(id);
        }
        // Flushed after every change.
        sync.flush();
        // The local user entries are changed and published at once on the background thread, so
        // subscribers see the edit without waiting for sync to report it back.
        background.post(new Runnable() {
            @Override
            public void run() {
                if (entry != null) {
                    userEntries.put(id, entry);
                } else {
                    userEntries.remove(id);
                }
                publish();
            }
        });
    }
}
