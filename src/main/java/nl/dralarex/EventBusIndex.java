/*
 * Registers the EventBus subscriber methods of the app's classes up front, so the bus can look up
 * each class's onEvent handlers in a map instead of scanning its methods. The static block builds
 * one SimpleSubscriberInfo per subscriber class and stores it through putIndex, keyed by that
 * class. getSubscriberInfo is the lookup EventBus calls when an object registers. Each entry gives
 * the handler's event type and, where set, its thread mode, priority and sticky flag.
 */
package nl.dralarex;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import nl.dralarex.bierapp.MainUtil;

import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by subscriber class; filled once in the static initializer and only read after that.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The two-argument SubscriberMethodInfo takes the library defaults: POSTING thread,
        // priority 0, not sticky. The true passed to SimpleSubscriberInfo tells EventBus to check
        // superclasses as well.
        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.LocationGeofenceService.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", MainUtil.Prefs.PreferencesUpdated.class),
        }));

        // Sticky is true here, so VenueMap gets the most recently posted sticky Location as soon
        // as it registers, not only later posts.
        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.VenueMap.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", Location.class, ThreadMode.POSTING, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.VenueList.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", Location.class, ThreadMode.POSTING, 0, true),
        }));

        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.MainApplication.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", SubscriberExceptionEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.BeerSwipe.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", MainUtil.Prefs.SortChanged.class),
        }));

        // Priority 100 makes these six handlers run before default-priority (0) subscribers of the
        // same event on the posting thread.
        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.BeerDataInterface.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", nl.dralarex.bierapp.UserData.UserBeer.BeerRatingChanged.class, ThreadMode.POSTING, 100, false),
                new SubscriberMethodInfo("onEvent", nl.dralarex.bierapp.UserData.UserBeer.BeerRemarksChanged.class, ThreadMode.POSTING, 100, false),
                new SubscriberMethodInfo("onEvent", nl.dralarex.bierapp.AddBeerDialog.MyBeerChanged.class, ThreadMode.POSTING, 100, false),
                new SubscriberMethodInfo("onEvent", nl.dralarex.bierapp.AddBeerDialog.MyBeerRemove.class, ThreadMode.POSTING, 100, false),
                new SubscriberMethodInfo("onEvent", nl.dralarex.bierapp.UserData.UserBeer.BeerWishlistChanged.class, ThreadMode.POSTING, 100, false),
                new SubscriberMethodInfo("onEvent", nl.dralarex.bierapp.UserData.UserDataChanged.class, ThreadMode.POSTING, 100, false),
        }));

        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.BeerDetails.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", Location.class),
        }));

        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.BaseActivity.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", NoSubscriberEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(nl.dralarex.bierapp.BeerList.class, true, new SubscriberMethodInfo[] {
                new SubscriberMethodInfo("onEvent", MainUtil.Prefs.SortChanged.class, ThreadMode.POSTING, 0, true),
        }));

    }

    /**
     * A second entry for the same subscriber class would replace the first in the map.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
