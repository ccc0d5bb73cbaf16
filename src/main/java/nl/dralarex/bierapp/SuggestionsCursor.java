/*
 * Serves search suggestions as a cursor over an in-memory list of venues and beers that match a
 * query. search normalizes the query, posts two data subscriptions to the main thread and blocks
 * on this object's monitor until both filtered lists arrive. Each arrival merges the lists in
 * update, which wakes the waiting search. Reads then go through onMove, which selects the current
 * item, and the typed getters, which map the five suggestion columns onto it. Memory limits
 * checked in the constructor decide whether icons are offered, and close ends both subscriptions
 * on the main thread.
 */
package nl.dralarex.bierapp;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.database.AbstractCursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.util.Log;

import com.zenmelin.image.ImageCache;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;

public class SuggestionsCursor extends AbstractCursor {
    private static final String TAG = "SuggestionsCursor";

    /**
     * The getters and getType pick fields by index: 0 id, 1 name, 2 second name, 3 icon, 4 intent
     * data key.
     */
    static String[] columns = {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1,        /* should be a URI that correctly works cross process boundaries */
        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
    };


    /**
     * Keeps only letters, digits and whitespace after NFKD, so accents split off as separate marks
     * are dropped; ø has no decomposed form and is mapped by hand, so "Ørval's" becomes "Orvals".
     */
    public static String decompose(String str) {

        str = Normalizer.normalize(str, Normalizer.Form.NFKD);
        StringBuilder ret = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == 'ø') c = 'o';
            else if (c == 'Ø') c = 'O';
            if (Character.isLetter(c) || Character.isDigit(c) || Character.isWhitespace(c)) {
                ret.append(c);
            }
        }
        return ret.toString();
    }

    private final Context cxt;
    private final Handler handler;
    private final BeerDataInterface beerDataInterface;

    SuggestionsCursor(Context cxt, BeerDataInterface beerDataInterface) {
        // The application context is held so the cursor does not keep an activity alive.
        this.cxt = cxt.getApplicationContext();
        this.beerDataInterface = beerDataInterface;
        // Subscription work and its callbacks all run through this main-thread handler, so the
        // subscription fields are only touched on that thread.
        this.handler = new Handler(Looper.getMainLooper());

        // memoryClass is in megabytes and maxMemory in bytes, so the latter is divided down before
        // taking the smaller; a class of 128 with a 64 MB heap limit gives 64, which is below 96
        // and turns icons off.
        int memoryClass = ((ActivityManager)cxt.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        memoryClass = (int)Math.min(memoryClass, maxMemory);
        showIcons = memoryClass >= 96;
    }

    /**
     * Filtering stops only once a list has grown past this, so each list can hold up to 101
     * entries.
     */
    private static final int MAX_SEARCH_SUGGESTIONS = 100;

    private RxSubscription venuesSubscription;
    private RxSubscription beersSubscription;

    /**
     * Venues first, then beers; rebuilt by update under this object's lock.
     */
    ArrayList<SearchItem> results = new ArrayList<SearchItem>();

    /**
     * Null while a search is pending; search waits until both are set.
     */
    ArrayList<VenueData> venues;
    ArrayList<BeerData> beers;

    boolean showIcons;

    @Override
    public synchronized int getCount() {
        if (results == null) return 0;
        return results.size();
    }

    public String[] getColumnNames() {
        return columns;
    }

    /**
     * Row chosen by the last successful onMove; the getters read it without locking.
     */
    private SearchItem current;

    public synchronized boolean onMove(int oldPosition, int newPosition) {
        // Out-of-range moves return false and leave current as it was.
        if (results == null || newPosition < 0 || newPosition >= results.size()) return false;
        current = results.get(newPosition);
        return true;
    }

    static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

    @Override
    public double getDouble(int column) {
        return 0.0;
    }

    @Override
    public float getFloat(int column) {
        return 0;
    }

    @Override
    public int getInt(int column) {
        // Column 3 returns the same id here as column 0.
        if (column == 0 || column == 3) {
            return current.getId();
        }
        return 0;
    }

    @Override
    public long getLong(int column) {
        return 0;
    }

    @Override
    public short getShort(int column) {
        return 0;
    }

    @Override
    public String getString(int column) {

        if (column == 1) {
            return current.getName();
        } else if (column == 2) {
            return current.getSecondName();
        } else if (column == 3) {
            // An icon URI is returned only when icons are on and the cached file for the last
            // photo already exists; nothing is fetched here, so an uncached image gives null.
            if (!showIcons)
                return null;
            String photos[] = current.getPhotos();
            String imageCacheName = null;
            if (photos != null && photos.length > 0) {
                imageCacheName = current.getImageCacheNameOf(photos[photos.length - 1], beerDataInterface);
            }
            if (imageCacheName != null) {
                File file = ImageCache.ImageSpecURL.getFile(cxt.getCacheDir(), imageCacheName);
                if (file.exists()) {
                    return ImageCache.ImageSpecURL.getUri(cxt.getCacheDir(), imageCacheName).toString();
                }
            }
            return null;
        } else if (column == 4) {
            // The key fills the intent data id column, so a chosen suggestion carries it.
            return current.getKey();
        }

        return null;
    }

    @Override
    public int getType(int column) {
        // Only column 0 is reported as an integer; every other column, the icon included, is a
        // string.
        return (column == 0) ? FIELD_TYPE_INTEGER : FIELD_TYPE_STRING;
    }

    @Override
    public boolean isNull(int column) {
        return false;
    }

    public void search(String query) {

        final String rawQuery = query;
        // The query is lowercased and then decomposed, so "Café" becomes "cafe". rawQuery keeps the
        // raw text for the log.
        query = decompose(query.toLowerCase());

        // The lock is held from clearing both lists to the final log, but wait() releases it,
        // which lets the main-thread callbacks enter their synchronized blocks and fill the lists.
        synchronized(this) {

            beers = null;
            venues = null;

            // A query of one character or less after decomposition skips the lookup; both lists
            // are set empty at once, so the wait loop below does not block.
            if (query != null && query.length() > 1) {
                final String q = query;
                this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "SuggestionCursor: searching for " + q);

                            // Ends the previous search's beer lookup so its result cannot
                            // overwrite the new one.
                            if (beersSubscription != null)
                                beersSubscription.unsubscribe();
                            beersSubscription = beerDataInterface.getAllBeers(null)
                                .subscribeOn(beerDataInterface.backgroundHandler())
                                .observeOn(handler)
                                .subscribe("SuggestionsCursor::getAllBeers",
                                           new RxInlineValueObserver<BeerDataInterface.BeerResult>() {
                                               @Override
                                               public void onStable(RxSubscription subscription, BeerDataInterface.BeerResult result) {

                                                   // Sorted before filtering, so beer suggestions keep
                                                   // the default order and the cap keeps the first
                                                   // matches in that order.
                                                   result.sort(BeerDataInterface.Sort.DEFAULT);
                                                   ArrayList<Beer> beers = result.getBeers();
                                                   ArrayList<BeerData> filtered = new ArrayList<BeerData>();
                                                   for (Beer beer : beers) {
                                                       if (!beer.beerData.search(q)) continue;

                                                       filtered.add(beer.beerData);

                                                       if (filtered.size() > MAX_SEARCH_SUGGESTIONS)
                                                           break;
                                                   }

                                                   // The list, the merge and the wake-up happen
                                                   // together under the lock, so search never sees a
                                                   // half-updated state.
                                                   synchronized(SuggestionsCursor.this) {
                                                       SuggestionsCursor.this.beers = filtered;
                                                       SuggestionsCursor.this.update();
                                                       SuggestionsCursor.this.onChange(true);
                                                   }
                                               }
                                           });

                            if (venuesSubscription != null)
                                venuesSubscription.unsubscribe();

                            venuesSubscription = beerDataInterface.getVenues()
                                .subscribeOn(beerDataInterface.backgroundHandler())
                                .observeOn(handler)
                                .subscribe("SuggestionsCursor::getVenues",
                                           new RxInlineValueObserver<BeerDataInterface.VenueResult>() {
                                               @Override
                                               public void onStable(RxSubscription subscription, BeerDataInterface.VenueResult result) {

                                                   ArrayList<VenueData> venues = result.getVenues();
                                                   ArrayList<VenueData> filtered = new ArrayList<VenueData>();
                                                   for (VenueData venue : venues) {
                                                       if (!venue.search(q)) continue;

                                                       filtered.add(venue);

                                                       if (filtered.size() > MAX_SEARCH_SUGGESTIONS)
                                                           break;
                                                   }

                                                   // Venues, unlike beers, are sorted after filtering,
                                                   // by their natural order.
                                                   Collections.sort(filtered);

                                                   synchronized(SuggestionsCursor.this) {
                                                       SuggestionsCursor.this.venues = filtered;
                                                       SuggestionsCursor.this.update();
                                                       SuggestionsCursor.this.onChange(true);
                                                   }
                                               }
                                           });
                        }
                    });

            } else {
                beers = new ArrayList<BeerData>();
                venues = new ArrayList<VenueData>();
            }

            // block until both result lists have been filled in on the main thread
            while (beers == null || venues == null) {
                try {
                    // An interrupt is swallowed and the loop simply checks both lists again.
                    wait();
                } catch (InterruptedException e) {
                }
            }

            Log.i(TAG, "SuggestionCursor for '" + query + "' ('" + rawQuery + "') resulted in " + beers.size() + " beers");
        }
    }

    /**
     * Merges whichever lists are already set, so after the first callback the cursor shows that
     * half; notifyAll wakes search to check whether both are present.
     */
    private synchronized void update() {
        results.clear();
        if (venues != null) {
            results.addAll(venues);
        }
        if (beers != null) {
            results.addAll(beers);
        }
        notifyAll();
    }

    @Override
    public void close () {
        super.close();
        // Posted to the main thread because that is where the subscriptions are created and
        // replaced.
        this.handler.post(new Runnable() {
                @Override
                public void run() {

                    if (beersSubscription != null) {
                        beersSubscription.unsubscribe();
                        beersSubscription = null;
                    }

                    if (venuesSubscription != null) {
                        venuesSubscription.unsubscribe();
                        venuesSubscription = null;
                    }
                }
            });
    }
}
