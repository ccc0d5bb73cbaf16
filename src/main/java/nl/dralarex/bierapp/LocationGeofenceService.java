/*
 * Registers geofences for venues through LocationHelper and turns enter transitions into
 * notifications about beers at that venue. onCreate subscribes to venue and user data. Each stable
 * venue result runs update, which re-registers the fences from preferences and resets the
 * notification state. An enter adds venue ids to triggerIds, and displayGeofences calls showVenue
 * for each id not yet in shownIds; showVenue posts one notification per venue, tagged with the
 * venue id. An exit cancels the notification. A dismissal comes back as a delete intent and blocks
 * the venue until an update runs more than six hours later.
 */
package nl.dralarex.bierapp;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenmelin.common.BSets;
import com.zenmelin.common.Util;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxObserver;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValueObserver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

/**
 * The service is both subscriber and value observer for the venue stream, like the user stream's
 * inline observer below.
 */
public class LocationGeofenceService extends IntentService implements RxObserver<RxValueObserver<BeerDataInterface.VenueResult>>, RxValueObserver<BeerDataInterface.VenueResult> {
    private static final String TAG = "LocationGeofenceService";
    /**
     * Request code for the delete PendingIntent. The data URI set on that intent, not this code,
     * tells the venues apart.
     */
    private static final int REQUEST_CODE_DELETE_NOTIFICATION = -1;
    private static final String DELETE_NOTIFICATION="DELETE_INTENT";
    private static final int MAX_BEER_DETAILS_NOTIFICATIONS = 3;
    private static final boolean DEBUG = false;
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public LocationGeofenceService() {
        super("LocationGeofenceService");
    }

    /**
     * Lets a local client that binds to the service get the running instance itself.
     */
    public class LocationGeofenceServiceBinder extends Binder {
        LocationGeofenceService getService() {
            return LocationGeofenceService.this;
        }
    }

    private final IBinder mBinder = new LocationGeofenceServiceBinder();
    /**
     * Geofence events are posted to the main looper, so triggerIds and shownIds are changed on the
     * main thread.
     */
    static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Venue ids whose fence was entered and not yet left.
     */
    Set<Integer> triggerIds = new HashSet<>();
    /**
     * Venue ids with a notification currently posted; they are not notified again until exit or
     * update.
     */
    Set<Integer> shownIds = new HashSet<>();
    /**
     * Venue id mapped to the time its notification was swiped away; these venues get no new
     * notification.
     */
    Map<Integer,Date> dismissedIds = new HashMap<>();
    BeerDataInterface db;
    LocationHelper locationHelper;
    private RxSubscription venuesSubscription;
    private BeerDataInterface.VenueResult venues;

    @Override
    public void onExecute(RxSubscription subscription, RxObserver.Event<RxValueObserver<BeerDataInterface.VenueResult>> event) {
        event.execute(subscription,this);
    }

    /**
     * Becomes true after the first stable venue result. Later results no longer restore the
     * earlier triggers.
     */
    private boolean venuesStable;

    @Override
    public void onStable(RxSubscription subscription) {
        // Every stable venue result rebuilds the fences and resets the notification state. The
        // first keeps the enters that came before it, such as the one that started this service.
        Set<Integer> early = new HashSet<>(triggerIds);
        update();
        if (!venuesStable) {
            venuesStable = true;
            triggerIds.addAll(early);
            displayGeofences();
        }
    }

    @Override
    public void onNext(BeerDataInterface.VenueResult venues) {
        // Only stored here; the fences and notifications are rebuilt in onStable.
        this.venues = venues;
    }

    @Override
    public void onComplete(RxSubscription subscription) {
    }

    @Override
    public void onError(RxSubscription subscription, Throwable error) {
    }

    private RxSubscription userSubscription;
    private UserData user;

    /**
     * Resets the trigger and notification state, prunes old dismissals, then registers fences
     * again according to the preferences.
     */
    private void update() {
        triggerIds.clear();
        for (int id : shownIds) {
            // Cancels each posted notification, so after a data or preference change only new
            // enter events bring notifications back.
            cancelNotification(this, id);
        }
        shownIds.clear();
        // The cutoff is 6*3600*1000 = 21,600,000 ms back. A dismissal from seven hours ago is
        // removed, one from five hours ago stays.
        Date dismissTimeout = new Date(System.currentTimeMillis()-6*3600*1000);
        Iterator<Map.Entry<Integer, Date>> iter = dismissedIds.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Date> entry = iter.next();
            if (entry.getValue().before(dismissTimeout)) {
                iter.remove();
            }
        }

        Resources resources = getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean geofencingOn;
        try {
            geofencingOn = resources.getBoolean(R.bool.geofencing);
        } catch (Resources.NotFoundException e) {
            geofencingOn = true;
        }
        // Same resolution as the fences use elsewhere: the resource default (true if it is
        // missing), overridden by the "geofencing" preference.
        geofencingOn = prefs.getBoolean("geofencing",geofencingOn);
        if (!geofencingOn) {
            // Off: the fences registered before are removed, so no transitions arrive.
            locationHelper.setGeofences(null, 0);
            return;
        }

        try {
            // Range in meters parsed from the string preference. A bad value or missing venues
            // throw here, and the exception is swallowed, which leaves the fences as
            // LocationHelper had them.
            int range = Integer.parseInt(prefs.getString("geofencing_range", getResources().getString(R.string.geofencing_range)));
            locationHelper.setGeofences(venues.getVenues(),range);
        } catch (Exception e) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The data source, location helper and event bus are set up before subscribing, because
        // the first callbacks may call update or displayGeofences.
        db = BeerDataInterface.from(this);
        locationHelper = LocationHelper.get(this);
        MainUtil.getEventBus().register(this);
        venuesSubscription = db.getVenues().subscribe(TAG+"::venues",this);
        // A stable user value can unlock triggers that showVenue had to skip while the user was
        // still missing.
        userSubscription = db.getUser().subscribe(TAG+"::user", new RxInlineValueObserver<UserData>() {
            @Override
            public void onStable(RxSubscription subscription, UserData user) {
                LocationGeofenceService.this.user = user;
                displayGeofences();
            }
        });
    }

    /**
     * Overriding onStart skips IntentService's worker queue: each intent is handled at once on the
     * calling thread, and no stopSelf follows, so the service and its subscriptions stay alive
     * between events.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        onHandleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate: it leaves the event bus and ends both subscriptions.
        MainUtil.getEventBus().unregister(this);
        if (venuesSubscription != null) {
            venuesSubscription.unsubscribe();
            venuesSubscription = null;
        }
        if (userSubscription != null) {
            userSubscription.unsubscribe();
            userSubscription = null;
        }
    }

    /**
     * Handles dismissed notifications and geofence transitions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The delete intent from a swiped notification records the dismissal time. The -1 default
        // ignores intents without a venueId.
        if (DELETE_NOTIFICATION.equals(intent.getAction())) {
            int venueId = intent.getIntExtra("venueId", -1);
            if (venueId >= 0) {
                dismissedIds.put(venueId, new Date());
            }
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Events that carry an error are dropped without changing any state.
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Fence request ids are read as venue ids, which is why they are parsed as integers below.
        final List<Geofence> triggerList = geofencingEvent.getTriggeringGeofences();

        // Only enter and exit transitions are handled; any other transition type is ignored.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // Adds the entered venues and then tries to notify for all pending triggers, including
            // earlier ones still waiting for data.
            Runnable r = new Runnable() {
                public void run() {
                    for (Geofence geofence : triggerList) {
                        Integer triggerId = Integer.valueOf(geofence.getRequestId());
                        triggerIds.add(triggerId);
                    }
                    displayGeofences();
                }
            };
            handler.post(r);

        } else  if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Clears each exited venue from both sets and cancels its notification, so a later
            // enter can notify again.
            Runnable r = new Runnable() {
                public void run() {
                    for (Geofence geofence : triggerList) {
                        Integer triggerId = Integer.valueOf(geofence.getRequestId());
                        triggerIds.remove(triggerId);
                        // if it was shown, remove it from the shown set and the notification as well
                        shownIds.remove(triggerId);
                        cancelNotification(LocationGeofenceService.this, triggerId);
                    }
                }
            };
            handler.post(r);
        }

    }

    private void displayGeofences() {
        // Calls showVenue for each trigger that has no notification yet. The look-ups are
        // asynchronous, so shownIds is only set in their callbacks.
        for (int venueId : triggerIds) {
            if (shownIds.contains(venueId)) continue;
            showVenue(this,venueId);
        }
    }

    public void showVenue(final Context cxt, final int venueId) {
        // Without the venue result and the user nothing can be looked up. The trigger stays pending
        // until both are there, or a later enter event calls displayGeofences again.
        if (venues == null || user == null) return;
        BeerDataInterface db = BeerDataInterface.from(cxt);
        VenueData theVenue = null;
        // Linear search of the current venue list by id. An id without a matching venue is dropped
        // for now.
        for (VenueData v : venues.getVenues()) {
            if (v.getId() == venueId) {
                theVenue = v;
                break;
            }
        }
        if (theVenue == null) return;

        final VenueData venue = theVenue;

        // This count decides the kind of notification: wishlist beers when it is positive, advised
        // unrated beers otherwise.
        final int wishlistCount = venue.getNumberOfBeersOnWishlist(user);
        if (wishlistCount > 0) {
            // User has beers in that Bar that are on his wishlist
            db.getBeersInVenue(theVenue.getId(), BeerDataInterface.Filter.WISHLIST).subscribe(TAG+"::beersInVenue", new RxInlineValueObserver<BeerDataInterface.BeerResult>(){
                @Override
                public void onStable(RxSubscription subscription, BeerDataInterface.BeerResult result) {
                    // One result is all this look-up needs; the next enter subscribes anew.
                    subscription.unsubscribe();
                    // Sorts by general rating before the names are joined into the text.
                    result.sort(BeerDataInterface.Sort.GENERAL_RATING);
                    // Checked again in the callback, because between the query and its result the
                    // venue may have been left, notified or dismissed.
                    if (triggerIds.contains(venueId) && !shownIds.contains(venueId) && !dismissedIds.containsKey(venueId)) {
                        sendNotificationWishlistBeers(cxt, venue, result.getBeers(), wishlistCount);
                        shownIds.add(venueId);
                    }
                }
            });
        } else {
            // User has no beers in that venue that are on his wishlist
            Bundle bundle = new Bundle();
            // The advice is limited to unrated beers at this venue.
            bundle.putString("filter",BeerDataInterface.Filter.ONLY_UNRATED.toString());
            bundle.putInt("venueId",venue.getId());
            RxObservable<RxValueObserver<BeerDataInterface.AdviseResult>,Object> observable = db.getAdvisedBeers(bundle,3);
            // Without an observable there is no notification, and the trigger stays pending.
            if (observable == null) return;
            observable.subscribe(TAG+"::advisedBeers",new RxInlineValueObserver<BeerDataInterface.AdviseResult>() {
                @Override
                public void onStable(RxSubscription subscription, BeerDataInterface.AdviseResult result) {
                    // One result is all this look-up needs; the next enter subscribes anew.
                    subscription.unsubscribe();
                    // Same re-check as in the wishlist branch before anything is posted.
                    if (triggerIds.contains(venueId) && !shownIds.contains(venueId) && !dismissedIds.containsKey(venueId)) {
                        sendNotificationAdvised(cxt, venue, result.getBeers());
                        shownIds.add(venueId);
                    }
                }
            });
        }
    }

    /**
     * Builds and posts the wishlist notification, which opens the venue screen when tapped.
     */
    public static void sendNotificationWishlistBeers(Context cxt, VenueData venue, ArrayList<Beer> beers, int nbeersOnWishlist)
    {
        // The short text joins "name (brewery)" with ", ". For example, two beers give "A (X), B
        // (Y)". The long text below uses ",\n" so each beer gets its own line.
        String beerlist = TextUtils.join(", ", Util.map(beers, new Util.MapFunction<Beer, String>() {
            @Override
            @NonNull
            public final String map(Beer value) {
                return (value.beerData.getName() + " ("+value.beerData.getBrewery()+")");
            }
        }));
        String beerlistLong = TextUtils.join(",\n", Util.map(beers, new Util.MapFunction<Beer, String>() {
            @Override
            @NonNull
            public final String map(Beer value) {
                return (value.beerData.getName() + " ("+value.beerData.getBrewery()+")");
            }
        }));

        // get title and messages
        String title = cxt.getResources().getQuantityString(R.plurals.geofence_notifications_body_wishlist, nbeersOnWishlist, venue.getName(), nbeersOnWishlist);
        // The plural form is chosen by the wishlist count, which is also shown as the notification
        // number, not by the size of the beer list.
        String ticker = cxt.getResources().getQuantityString(R.plurals.geofence_notifications_body_wishlist_ticker, nbeersOnWishlist, venue.getName(), nbeersOnWishlist);
        // The venue id string is both the group and the notification tag, which lets
        // cancelNotification find the notification by venue id.
        String group = String.valueOf(venue.getId());
        // Create intent
        int requestCode = 0;
        Intent resultIntent = new Intent(cxt.getApplicationContext(), VenueActivity.class);
        resultIntent.putExtra("venueId", venue.getId());
        // The venue-specific data URI keeps the content intents of different venues apart.
        Uri uri = Uri.parse("content://nl.dralarex.bierapp/search/venue-"+venue.getId());
        resultIntent.setData(uri);
        resultIntent.setAction(Intent.ACTION_VIEW);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(cxt);
        // The parent stack makes Back from the venue screen lead to its parent activity instead of
        // leaving the app.
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestCode, 0);

        sendNotification(NotificationManagerCompat.from(cxt), cxt, venue, title, ticker, beerlist, beerlistLong, group, 0, resultPendingIntent, true, null, nbeersOnWishlist);
    }

    public static void sendNotificationAdvised(Context cxt, VenueData venue, ArrayList<BSets.Result<Integer,Beer>> beers) {
        // Returns without posting when the advice is empty.
        if (beers == null || beers.size() == 0) return;
        String beerlist = TextUtils.join(", ", Util.map(beers, new Util.MapFunction<BSets.Result<Integer,Beer>, String>() {
            @Override
            @NonNull
            public final String map(BSets.Result<Integer,Beer> value) {
                return (value.data.beerData.getName() + " ("+value.data.beerData.getBrewery()+")");
            }
        }));
        String beerlistLong = TextUtils.join(",\n", Util.map(beers, new Util.MapFunction<BSets.Result<Integer,Beer>, String>() {
            @Override
            @NonNull
            public final String map(BSets.Result<Integer,Beer> value) {
                return (value.data.beerData.getName() + " ("+value.data.beerData.getBrewery()+")");
            }
        }));

        // The ticker names only the first advised beer.
        Beer beer = beers.get(0).data;
        String beername = beer.beerData.getName();
        beername += " ("+beer.beerData.getBrewery()+")";
        String title = cxt.getString(R.string.geofence_notifications_body_no_wishlist, venue.getName());
        String ticker = cxt.getString(R.string.geofence_notifications_body_no_wishlist_ticker, venue.getName())+": "+beername;
        String group = String.valueOf(venue.getId());
        // Create intent
        int requestCode = 0;
        Intent resultIntent = new Intent(cxt.getApplicationContext(), VenueActivity.class);
        resultIntent.putExtra("venueId", venue.getId());
        Uri uri = Uri.parse("content://nl.dralarex.bierapp/search/venue-"+venue.getId());
        resultIntent.setData(uri);
        resultIntent.setAction(Intent.ACTION_VIEW);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(cxt);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestCode, 0);

        // The count of 0 means no number is shown for advice notifications.
        sendNotification(NotificationManagerCompat.from(cxt),cxt, venue, title, ticker, beerlist, beerlistLong, group, 0, resultPendingIntent, true, null, 0);
    }

    /**
     * Posts one notification for a single beer, with id equal to the beer id and the venue as
     * group. It shows alcohol, class and origin, and adds wearable pages for taste and
     * description.
     */
    private static void sendDetailNotification(NotificationManagerCompat notificationManager, Context ctx, VenueData venue, String title, String ticker, String group, final Beer beerData) {
        String beerName = beerData.beerData.getName();
        beerName += " ("+beerData.beerData.getBrewery()+")";
        String description = beerName+"\n"+beerData.beerData.getAlcohol()+"%, "+beerData.beerData.getBeerClass()+", "+ beerData.beerData.getOrigin();

        ArrayList<Notification> notifications = new ArrayList<Notification>();
        {
            // A page is added only when its text is non-empty, so there can be zero, one or two
            // pages.
            if (beerData.beerData.getTaste().length()>0) {
                NotificationCompat.BigTextStyle taste = new NotificationCompat.BigTextStyle().bigText(beerData.beerData.getTaste());
                Notification notification = new NotificationCompat.Builder(ctx).setStyle(taste).setContentTitle(beerName).build();
                notifications.add(notification);
            }
            if (beerData.beerData.getDescription().length()>0) {
                NotificationCompat.BigTextStyle desc = new NotificationCompat.BigTextStyle().bigText(beerData.beerData.getDescription());
                Notification notification = new NotificationCompat.Builder(ctx).setStyle(desc).setContentTitle(beerName).build();
                notifications.add(notification);
            }
        }

        // create intent
        Intent resultIntent = new Intent(ctx.getApplicationContext(), BeerbookActivity.class);
        Uri uri = Uri.parse("content://nl.dralarex.bierapp/search/beer-"+beerData.beerData.getId());
        resultIntent.setData(uri);
        resultIntent.setAction(Intent.ACTION_VIEW);

        resultIntent.putExtra("venue", venue);
        resultIntent.putExtra("beerID", beerData.beerData.getId());
        resultIntent.putExtra("beer",beerData);
        // SINGLE_TOP reuses a beer screen already on top of the stack instead of starting another
        // one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // FLAG_UPDATE_CURRENT puts this beer's extras into any matching existing PendingIntent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        sendNotification(notificationManager, ctx, venue, title, ticker, beerName, description, group, beerData.beerData.getId(), resultPendingIntent, false, notifications, 0);
    }

    /**
     * Shared builder for all notifications: it auto-cancels on tap, reports swipes back through
     * the delete intent, and posts under tag = group with the given id.
     */
    private static void sendNotification(NotificationManagerCompat notificationManager, Context cxt, VenueData venue, String title, String ticker, String shortMessage, String bigMessage, String group, int id, PendingIntent intent, boolean showGroupSummary, List<Notification> wearPages, int count) {
        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(cxt);
        Intent deleteIntent = new Intent(cxt,LocationGeofenceService.class);
        deleteIntent.setAction(DELETE_NOTIFICATION);
        // The data URI differs per venue, so each venue's notification gets its own delete
        // PendingIntent with its own venueId instead of the first venue's.
        deleteIntent.setData(Uri.parse("content://nl.dralarex.bierapp/search/venue-"+venue.getId()));
        // Read back in onHandleIntent to record the dismissal.
        deleteIntent.putExtra("venueId",venue.getId());
        mBuilder.
                setSmallIcon(R.drawable.icon_notification).
                setAutoCancel(true).
                setDeleteIntent(PendingIntent.getService(cxt,REQUEST_CODE_DELETE_NOTIFICATION,deleteIntent,0)).
                setNumber(count).
                setContentTitle(venue.getName()).
                setContentText(title+": "+shortMessage).
                setContentIntent(intent).
                setTicker(ticker).
                setGroup(group).
                setGroupSummary(showGroupSummary).
                setStyle(new NotificationCompat.BigTextStyle().bigText(title+":\n"+bigMessage)).
                setColor(ContextCompat.getColor(cxt, R.color.primary));

        // Wearable pages are added only when the caller supplies them.
        if (wearPages != null) {
            NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender().addPages(wearPages);
            mBuilder.extend(extender);
        }
        // Posting again with the same tag and id replaces the earlier notification instead of
        // adding one.
        notificationManager.notify(group, id, mBuilder.build());
    }

    /**
     * Cancels only the notification with tag = venue id and id 0, which is the venue summary;
     * detail notifications posted with a beer id stay.
     */
    public static void cancelNotification(Context context, int triggerId) {
        String group = String.valueOf(triggerId);
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancel(group, 0);
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancelAll();
    }


    /**
     * A preference change rebuilds the fences and clears the notification state, just like a new
     * venue result.
     */
    @Subscribe
    public void onEvent(MainUtil.Prefs.PreferencesUpdated update) {
        update();
    }
}
