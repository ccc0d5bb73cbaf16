/*
 * Shows the detail screen for one venue (a café): its photos, name, description, contact links,
 * grouped opening hours, news items, address, an optional map and a row of advised beers. The
 * venue id and an initial VenueData come from the fragment arguments. In onStart, subscriptions to
 * the user, the venue and the advised beers are opened, and onStop closes them. Each emission
 * stores its value in a field and calls update(), which redraws the whole view from venueData and
 * user. The map is built lazily when the user toggles it, and the fragment forwards its lifecycle
 * calls to that MapView.
 */
package nl.dralarex.bierapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmelin.common.BSets;
import com.zenmelin.common.Compat;
import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.common.FragmentActivityWithTitle;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.common.Util;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValueObserver;
import com.zenmelin.view.Rotate;
import com.zenmelin.view.ScrollViewExtra;
import com.zenmelin.view.ViewPagerExtra;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * The fragment implements ShowTitle so the hosting activity can ask it for a title and a backdrop
 * image. As OnMapReadyCallback, it draws the venue marker each time the map finishes loading.
 */
@SuppressLint("NewApi")
public class Venue extends Fragment implements ShowTitle, OnMapReadyCallback {
    /**
     * Used as the prefix of every subscription name registered in onStart.
     */
    public static final String TAG = "Venue";
    public static final boolean DEBUG = false;

    /**
     * A single switch that enables map gestures, requests a transparent region for the map toggle
     * and enables map handling in the scroll view.
     */
    private static final boolean MAP_INTERACTION_ALLOWED = true;
    /**
     * Weekday labels in Monday-first order. Opening-hours entry i is labelled with daysArray[i],
     * so the venue's opening-hours array must also start on Monday.
     */
    static String[] daysArray = new String[] {
            "Maandag",
            "Dinsdag",
            "Woensdag",
            "Donderdag",
            "Vrijdag",
            "Zaterdag",
            "Zondag"
    };

    /**
     * Taken from the "venue" argument in onCreate and replaced on every venue emission. It is null
     * until one of those supplies it, and update() keeps the view invisible while it is null.
     */
    @Nullable
    VenueData venueData;
    /**
     * This adapter field is not touched anywhere in this class.
     */
    @Nullable
    ArrayAdapter<Option> adapter;
    MapView map;
    /**
     * Read from the "venueId" argument, so it is 0 when the argument is absent. It keys the
     * starred-venue preference and the transition names.
     */
    int venueId;
    /**
     * The latest user from the user subscription, or null before the first emission. It is passed
     * to the wishlist and new-beer counts.
     */
    private UserData user;
    private TextView mapText;
    private ViewGroup mapToggle;
    private ViewGroup mapContainer;
    /**
     * Whether this venue's id is in the "starredVenues" preference set. It is read in onCreate and
     * flipped by the favorite menu item.
     */
    private boolean starred;
    /**
     * Each subscription is opened in onStart and released and nulled in onStop, so updates arrive
     * only while the fragment is started.
     */
    private RxSubscription venueSubscription;
    private RxSubscription userSubscription;
    private RxSubscription advisorSubscription;
    private Button wishlistCountTextView;
    private TextView newBeersAtCafeCountTextView;
    private RecyclerView personalAdvisePager;
    private ScrollViewExtra scrollView;

    /**
     * Builds the arguments for the advised-beers query and for the screens it opens: a copy of the
     * fragment arguments plus the unrated-only filter, the advisor flag and hide-query. The copy
     * keeps these extra keys out of the fragment's own arguments. onStart and both click handlers
     * use this method, so the list, the detail screen and the query share the same filter.
     */
    public Bundle getBeerBundle() {
        Bundle args = getArguments();
        Bundle bundle = args != null ? new Bundle(args) : new Bundle();
        bundle.putString("filter", BeerDataInterface.Filter.ONLY_UNRATED.toString());
        bundle.putBoolean("advisor", true);
        bundle.putBoolean("hide-query", true);
        return bundle;
    }

    /**
     * Runs after getMapAsync in ensureMapState, which may happen many times. Each run reapplies UI
     * settings and redraws the single venue marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Once a map has loaded, the map label and toggle are shown.
        mapsAvailable = true;
        if (mapText != null)
            mapText.setVisibility(mapsAvailable ? View.VISIBLE : View.GONE);
        if (mapToggle != null)
            mapToggle.setVisibility(mapsAvailable ? View.VISIBLE : View.GONE);

        UiSettings ui = googleMap.getUiSettings();
        // The my-location button is offered only when fine location permission is already granted.
        ui.setMyLocationButtonEnabled(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        ui.setCompassEnabled(true);
        ui.setAllGesturesEnabled(MAP_INTERACTION_ALLOWED);
        ui.setZoomControlsEnabled(true);

        // The permission check is evaluated second, so it is skipped when the map is hidden.
        // Enabling my-location without the permission would make the map throw a
        // SecurityException.
        googleMap.setMyLocationEnabled(showMap && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // Removes the marker from any earlier callback, so repeated getMapAsync calls leave
        // exactly one marker.
        googleMap.clear();

        if (venueData != null) {
            LatLng latLng = new LatLng(venueData.getLatitude(), venueData.getLongitude());
            // Centres on the venue at zoom level 14, then adds the beer marker and opens its info
            // window straight away.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
            googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_beer))
                    .position(latLng)
                    .title(venueData.getName())).showInfoWindow();
        }
    }

    /**
     * Reads the venue id and the initial venue data from the arguments, and looks up the starred
     * state before any menu is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (getArguments() != null) {
            venueId = getArguments().getInt("venueId");
            venueData = getArguments().getParcelable("venue");
        }

        // Starred venues are stored as decimal id strings in the "starredVenues" set of the
        // private "prefs" file. For example, venue 42 is starred when the set contains "42".
        starred = Compat.getStringSet(getActivity().getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE), "starredVenues", new HashSet<String>()).contains(Integer.toString(venueId));
    }

    /**
     * Inflates the layout and wires the click handlers once. All data-dependent content is filled
     * later by update(), which runs from onActivityCreated and from the subscriptions.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.venue, container, false);
        // The transition name includes the id, for example "card-content-venue-42", so it matches
        // a shared element carrying the same name.
        ViewCompat.setTransitionName(view, "card-content-venue-" + venueId);

        View beerbook = view.findViewById(R.id.our_beerbook);
        wishlistCountTextView = (Button) view.findViewById(R.id.wishlistCount);
        newBeersAtCafeCountTextView = (TextView) view.findViewById(R.id.newBeersAtCafeCount);

        if (beerbook != null)
            beerbook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each Beerbook button forwards the fragment arguments and adds its own flag.
                    // The beer book disables the advisor, the wishlist count adds the WISHLIST
                    // filter, and the advisor button disables browsing.
                    Intent i = new Intent(getActivity(), BeerbookActivity.class);
                    i.putExtras(getArguments());
                    i.putExtra("disableAdvisor", true);
                    MainUtil.startActivity(getActivity(), i, false, null, null);
                }
            });

        if (wishlistCountTextView != null)
            wishlistCountTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), BeerbookActivity.class);
                    i.putExtras(getArguments());
                    i.putExtra("filter", BeerDataInterface.Filter.WISHLIST.toString());
                    i.putExtra("disableAdvisor", true);
                    MainUtil.startActivity(getActivity(), i, false, null, null);
                }
            });

        // Same launch as the beer book, but with browsing disabled instead of the advisor.
        Button advisor = (Button) view.findViewById(R.id.our_advisor);
        if (advisor != null) {
            advisor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), BeerbookActivity.class);
                    i.putExtras(getArguments());
                    i.putExtra("disableBrowsing", true);
                    MainUtil.startActivity(getActivity(), i, false, null, null);
                }
            });
        }

        // The label and toggle stay hidden in the layout until onMapReady or ensureMapState shows
        // them.
        mapText = (TextView) view.findViewById(R.id.mapText);
        mapToggle = (ViewGroup) view.findViewById(R.id.mapToggle);
        if (mapToggle != null) {
            if (MAP_INTERACTION_ALLOWED)
                mapToggle.requestTransparentRegion(mapToggle);
        }
        mapContainer = (ViewGroup) view.findViewById(R.id.mapContainer);

        if (mapText != null) {
            mapText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks that arrive after the fragment has detached are ignored, because
                    // toggleMap builds views with the activity.
                    if (getActivity() == null)
                        return;
                    toggleMap();
                }
            });
        }

        personalAdvisePager = (RecyclerView) view.findViewById(R.id.personal_advise_pager);
        if (personalAdvisePager != null) {
            MainUtil.setupBeerPager(personalAdvisePager);
            // The advice header opens the full list using the same arguments the advised-beers
            // query was made with.
            view.findViewById(R.id.personal_advise_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = getBeerBundle();
                    MainUtil.showBeerList(getActivity(), false, bundle);
                }
            });
        }

        scrollView = (ScrollViewExtra) view.findViewById(R.id.container);
        if (scrollView instanceof ScrollViewExtra) {
            // Over-scroll effects are turned off, and the scroll view is told whether the embedded
            // map may handle gestures.
            scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scrollView.setMapEnabled(MAP_INTERACTION_ALLOWED);
        }

        return view;
    }

    /**
     * update() needs both getActivity() and getView(), which are first available here, so this is
     * the earliest point the view can be filled from the argument data.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        update();
    }

    /**
     * Called from onActivityCreated and from every subscription emission. It redraws against the
     * current view.
     */
    private void update() {
        update(getView());
    }

    /**
     * Rebuilds every data-bound part of the view from venueData and user. It is safe to repeat
     * because each section sets text, visibility or adapters again instead of adding to them. The
     * news section clears its children first.
     */
    private void update(View view) {
        // Emissions can arrive after the view or activity is gone, and in that case nothing is
        // drawn.
        if (getActivity() == null || getView() == null)
            return;

        // Keeps the map section in step with showMap and refreshes the activity title, which reads
        // venueData through showTitle.
        ensureMapState();
        ((FragmentActivityWithTitle) getActivity()).updateTitleNavigation();
        // The whole view stays invisible, but keeps its space, until venue data exists.
        view.setVisibility(venueData != null ? View.VISIBLE : View.INVISIBLE);
        if (venueData == null)
            return;
        if (wishlistCountTextView != null) {
            // The wishlist button appears only for a positive count, computed against the current
            // user, which may still be null.
            int wishlistCount = (venueData != null) ? venueData.getNumberOfBeersOnWishlist(user) : 0;
            wishlistCountTextView.setVisibility(wishlistCount > 0 ? View.VISIBLE : View.GONE);
            wishlistCountTextView.setText(getString(R.string.wishlist_on, wishlistCount));
        }

        if (newBeersAtCafeCountTextView != null) {
            int count = (venueData != null) ? venueData.getNumberOfNewBeers(user) : 0;
            newBeersAtCafeCountTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            newBeersAtCafeCountTextView.setText(Integer.toString(count));
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.venuePhoto);
        if (imageView != null) {
            // Loads the main venue photo into the header image, passing Integer.MAX_VALUE for both
            // size arguments.
            BeerDataInterface.loadPhotoOfVenue((FragmentActivityBase) getActivity(), venueData, null, imageView, false, true, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        final ViewPagerExtra photos = (ViewPagerExtra) view.findViewById(R.id.venuePhotos);
        if (photos != null) {
            final String[] photoUrls = venueData.getPhotos();
            Resources res = getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            // Takes the shorter screen side in dp, whatever the orientation. For example, 1080 px
            // at density 3 gives 360 dp, and 1600 px at density 2 gives 800 dp.
            final int widthDp = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
            // Two photos sit side by side only on screens at least 500 dp wide and only when there
            // are at least two photos. With 800 dp and 3 photos this gives 2; with 360 dp it gives
            // 1.
            final int visiblePages = widthDp >= 500 && photoUrls.length > 1 ? 2 : 1;
            // The count passed to rotate is photos + 1 − visible pages. For example, 3 photos with
            // 2 visible pages gives 2, and 3 photos with 1 visible page gives 3.
            Rotate.rotate(photos, photoUrls.length + 1 - visiblePages);
            photos.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return photoUrls.length;
                }

                @Override
                public float getPageWidth(int position) {
                    // Each page takes a fraction of the pager width: 0.5 with two visible pages,
                    // 1.0 with one.
                    return 1.0f / visiblePages;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // Each page is a fresh center-cropped ImageView for the photo URL at that
                    // position. It is added to the container and returned as the page key, which
                    // isViewFromObject compares by identity.
                    String url = photoUrls[position];
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    container.addView(imageView);
                    BeerDataInterface.loadPhotoOfVenue((FragmentActivityBase) getActivity(), venueData, url, imageView, false, true);
                    return imageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View) object);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });
        }

        TextView textView = (TextView) view.findViewById(R.id.venueName);
        if (textView != null)
            textView.setText(venueData.getName());
        TextView aboutVenue = (TextView) view.findViewById(R.id.about_venue);
        if (aboutVenue != null)
            aboutVenue.setText(venueData.getDescription());

        View call = view.findViewById(R.id.call);
        if (call != null) {
            // The call button needs both a non-empty phone number and at least one activity that
            // can handle a tel: ACTION_DIAL intent. Otherwise it is hidden.
            final String content = venueData.getPhoneNumber();
            boolean hasPhoneNumber = content != null && content.length() > 0;
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + content));
            PackageManager manager = getActivity().getPackageManager();
            List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
            boolean hasPhoneAppCapabilities = infos != null && infos.size() != 0;
            call.setVisibility(hasPhoneAppCapabilities && hasPhoneNumber ? View.VISIBLE : View.GONE);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no dialer resolves when clicked, the click simply does nothing.
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + content));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // no target for this intent
                    }
                }
            });
        }

        View website = view.findViewById(R.id.website);
        if (website != null) {
            // Website and Facebook addresses are lower-cased before being opened with ACTION_VIEW.
            // The Twitter address is used as given.
            final String content = venueData.getWebsite().toLowerCase();
            website.setVisibility(content != null && content.length() > 0 ? View.VISIBLE : View.GONE);
            website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(content));
                    startActivity(intent);
                }
            });
        }

        View facebook = view.findViewById(R.id.facebook);
        if (facebook != null) {
            final String content = venueData.getFacebook().toLowerCase();
            facebook.setVisibility(content != null && content.length() > 0 ? View.VISIBLE : View.GONE);
            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(content));
                    startActivity(intent);
                }
            });
        }

        View twitter = view.findViewById(R.id.twitter);
        if (twitter != null) {
            final String content = venueData.getTwitter();
            twitter.setVisibility(content != null && content.length() > 0 ? View.VISIBLE : View.GONE);
            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(content));
                    startActivity(intent);
                }
            });
        }

        // The action row is shown when any of the four link fields is non-empty, independently of
        // whether a single button was hidden by its own check.
        boolean hasLinks = venueData.getTwitter().length() > 0 ||
                venueData.getFacebook().length() > 0 ||
                venueData.getWebsite().length() > 0 ||
                venueData.getPhoneNumber().length() > 0;

        View actionContainer = view.findViewById(R.id.action_container);
        if (actionContainer != null) {
            actionContainer.setVisibility(hasLinks ? View.VISIBLE : View.GONE);
        }

        View openingHoursContainer = view.findViewById(R.id.opening_hours_container);
        if (openingHoursContainer != null) {
            // Hours are shown only when there are exactly seven entries, one per Monday-first
            // weekday.
            boolean hasOpeningHours =
                    venueData.getOpeningHours() != null &&
                    venueData.getOpeningHours().length == 7;
            openingHoursContainer.setVisibility(hasOpeningHours ? View.VISIBLE : View.GONE);

            if (hasOpeningHours) {
                TextView openingHoursLeft = (TextView) view.findViewById(R.id.opening_hours_left);
                TextView openingHoursRight = (TextView) view.findViewById(R.id.opening_hours_right);
                if (openingHoursLeft != null && openingHoursRight != null) {
                    ArrayList<String> hours = new ArrayList<>(), days = new ArrayList<>();
                    Calendar calendar = Calendar.getInstance();
                    // Moves the clock back eight hours before picking the weekday, so from
                    // midnight until 08:00 the previous day counts as today. At 02:00 on a
                    // Saturday the shifted time is 18:00 Friday, so Friday is highlighted.
                    calendar.setTimeInMillis(calendar.getTimeInMillis() - 8 * 60 * 60 * 1000);
                    // Maps Calendar's DAY_OF_WEEK (Sunday 1 through Saturday 7) onto the
                    // Monday-first index. Monday gives (2+7−2)%7 = 0, and Sunday gives (1+7−2)%7 =
                    // 6.
                    int today = (calendar.get(Calendar.DAY_OF_WEEK) + 7 - Calendar.MONDAY) % 7;

                    // previous holds the raw hours string of the current run, and previousStart
                    // holds the index of its first day. Grouping therefore compares unformatted
                    // strings.
                    String previous = null;
                    int previousStart = -1;
                    String[] openingHoursArray = venueData.getOpeningHours();
                    for (int index = 0; index < openingHoursArray.length; ++index) {
                        String current = openingHoursArray[index];
                        // Consecutive days with identical strings are merged into one row. For
                        // Monday to Wednesday all "16-01": Monday adds a row, Tuesday relabels it
                        // "Maandag en Dinsdag", and Wednesday relabels it "Maandag t/m Woensdag".
                        // The single hours row stays.
                        if (current.equals(previous)) {
                            // The run's previous day label is dropped and rebuilt with the
                            // extended range below, while its hours row is kept.
                            days.remove(days.size() - 1);

                            // When today falls anywhere in the merged run, the run's hours row is
                            // replaced with a bold copy and the range label is bold too. The run
                            // is highlighted even if today was not its first day.
                            if (previousStart <= today && today <= index) {
                                // highlight the range containing today
                                hours.remove(hours.size() - 1);
                                current = openingHoursArray[index];
                                if (current.length() == 0)
                                    current += getResources().getString(R.string.venue_closed);
                                else {
                                    current = current.replace("-", " - ");
                                    if (current.endsWith(" - "))
                                        current = current + getResources().getString(R.string.venue_close);
                                }
                                hours.add("<b>" + current + "</b>");
                                // " en " joins exactly two days, when the run is the start day
                                // plus the next; longer runs use " t/m ".
                                days.add("<b>" + daysArray[previousStart] + (index - 1 == previousStart ? " en " : " t/m ") + daysArray[index] + "</b>");
                            } else
                                days.add(daysArray[previousStart] + (index - 1 == previousStart ? " en " : " t/m ") + daysArray[index]);
                        } else {
                            // Starts a new run. An empty string becomes the closed text, "-" gets
                            // spaces around it, and a trailing dash gets the closing-time text
                            // appended. For example, "16-" becomes "16 - " followed by that text.
                            previous = openingHoursArray[index];
                            current = openingHoursArray[index];
                            if (current.length() == 0)
                                current = current + getResources().getString(R.string.venue_closed);
                            else {
                                current = current.replace("-", " - ");
                                if (current.endsWith(" - "))
                                    current = current + getResources().getString(R.string.venue_close);
                            }
                            // A single day that is today is shown in bold. If later days join its
                            // run, the merge branch re-bolds the label.
                            if (index == today) {
                                hours.add("<b>" + current + "</b>");
                                days.add("<b>" + daysArray[index] + "</b>");
                            }
                            else {
                                hours.add(current);
                                days.add(daysArray[index]);
                            }
                            // Records where this run began so later identical days can extend it.
                            previousStart = index;
                        }
                    }
                    // Rows are joined with <br> and parsed as HTML so the <b> tags of today's row
                    // become bold spans.
                    Spanned left = Html.fromHtml(TextUtils.join("<br>", days));
                    Spanned right = Html.fromHtml(TextUtils.join("<br>", hours));
                    openingHoursLeft.setVisibility(left != null && left.length() > 0 ? View.VISIBLE : View.GONE);
                    openingHoursLeft.setText(left);
                    openingHoursRight.setVisibility(right != null && right.length() > 0 ? View.VISIBLE : View.GONE);
                    openingHoursRight.setText(right);
                }
            }
        }

        ViewGroup news = (ViewGroup) view.findViewById(R.id.news);
        if (news != null) {
            // Cleared first because update() runs on every emission. Otherwise news items would
            // pile up.
            news.removeAllViews();
            if (venueData.getNewsItems() != null) {
                for (VenueData.News item : venueData.getNewsItems()) {
                    // Null and inactive items are skipped. Events and plain news use different
                    // layouts but fill the same title and content fields.
                    if (item == null || !item.active())
                        continue;
                    View v = getLayoutInflater(null).inflate(item.event ? R.layout.event : R.layout.news, news, false);
                    TextView tv = (TextView) v.findViewById(R.id.title);
                    if (tv != null)
                        tv.setText(item.title);
                    tv = (TextView) v.findViewById(R.id.content);
                    if (tv != null)
                        tv.setText(item.content);
                    news.addView(v);
                }
            }
        }

        TextView address = (TextView) view.findViewById(R.id.address);
        if (address != null  && venueData != null) {
            address.setText(venueData.getStreet() + ", " + venueData.getCity());
        }
        Button navigate = (Button) view.findViewById(R.id.navigate);
        if (navigate != null && venueData != null) {
            navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a maps directions URL whose destination is the venue's
                    // latitude,longitude followed by its name in parentheses.
                    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?daddr=" + venueData.getLatitude() + "," + venueData.getLongitude() + " (" + venueData.getName() + ")"));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Set to true in onMapReady, after which the map label and toggle are made visible there.
     */
    private boolean mapsAvailable = false;

    /**
     * Syncs the map section with showMap. It is called from update, toggleMap and
     * onViewStateRestored, so it must stay cheap and repeatable.
     */
    private void ensureMapState() {
        // It does nothing until onCreateView has found both the container and the toggle.
        if (mapContainer == null || mapToggle == null)
            return;
        int visibility = showMap ? View.VISIBLE : View.GONE;
        mapToggle.setVisibility(visibility);
        mapText.setCompoundDrawablesWithIntrinsicBounds(0, 0, showMap ? R.drawable.navigation_collapse : R.drawable.navigation_expand, 0);
        if (showMap) {
            // The MapView is created once per view and kept while it is hidden. onDestroyView
            // nulls it, so a recreated view gets a new one.
            if (map == null) {
                map = MainUtil.createDetailMap(getActivity());
                // A MapView must receive onCreate before use. If the fragment is already resumed,
                // onResume here catches up on the resume that the fragment's own onResume could
                // not forward.
                map.onCreate(null);
                if (isResumed())
                    map.onResume();
                mapContainer.addView(map);
                // The scroll view is told the map's id so it can recognise the map view.
                scrollView.setMapId(R.id.detailMap);
            }
            // Requested every time the map is shown, so onMapReady redraws the marker with the
            // current venueData.
            map.getMapAsync(this);
        }
    }

    /**
     * Flips the visibility flag and applies it. The flag is saved in onSaveInstanceState.
     */
    private void toggleMap() {
        showMap = !showMap;
        ensureMapState();
    }

    /**
     * Plain holder grouping a title, tag, icon resource id, launch string and argument bundle, set
     * once by the constructor.
     */
    static class Option {
        String title;
        String tag;
        int icon;
        String launch;
        Bundle args;

        Option(String title, String tag, int icon, String launch, Bundle args) {
            this.title = title;
            this.icon = icon;
            this.tag = tag;
            this.launch = launch;
            this.args = args;
        }
    }

    /**
     * Whether the map section is expanded. It is restored from the "showMap" key in
     * onViewStateRestored.
     */
    boolean showMap = false;
    private ShareActionProvider mShareActionProvider;

    /**
     * Hands the provider the current share intent, which is null before venue data exists.
     */
    void updateShareIntent() {
        if (mShareActionProvider != null)
            mShareActionProvider.setShareIntent(getShareIntent());
    }

    /**
     * Builds a plain-text ACTION_SEND intent whose message includes the venue name. It returns
     * null while venueData is null, and both the provider and the share menu handler accept that.
     */
    @Nullable
    Intent getShareIntent() {
        if (venueData == null)
            return null;
        // create the send intent
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Ik zit in " + venueData.getName() + ". Kom je ook? Via de BierApp. Download op http://www.tapguide.example #tapguide");

        return shareIntent;
    }

    /**
     * Inflates the venue menu and connects the share item's action provider before setting its
     * intent.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.venue, menu);

        MenuItem share = menu.findItem(R.id.share);
        if (share != null)
            mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(share);

        updateShareIntent();
    }

    /**
     * Runs again after supportInvalidateOptionsMenu, so the favorite item always mirrors starred.
     * It is hidden for negative venue ids and shows a filled or outlined heart.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem favorite = menu.findItem(R.id.favorite);
        if (favorite != null) {
            favorite.setVisible(venueId >= 0);
            favorite.setChecked(starred);
            favorite.setIcon(favorite.isChecked() ? R.drawable.ic_favorite_white_48dp : R.drawable.ic_favorite_border_white_48dp);
        }
    }

    /**
     * Handles the favorite and share items and consumes them by returning true. Other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.favorite) {
            starred = !starred;
            SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // The stored set is copied into a new HashSet before being changed, so the set read
            // from preferences is never modified in place.
            HashSet<String> starredVenues = new HashSet<>(Compat.getStringSet(prefs, "starredVenues", new HashSet<String>()));
            if (starred) starredVenues.add(Integer.toString(venueId));
            else starredVenues.remove(Integer.toString(venueId));
            // commit() writes the updated set synchronously before the menu is refreshed and the
            // toast is shown.
            Compat.putStringSet(prefs.edit(), "starredVenues", starredVenues).commit();
            // Triggers onPrepareOptionsMenu so the heart icon switches immediately.
            getActivity().supportInvalidateOptionsMenu();
            Toast.makeText(getContext(), starred ? R.string.following_venue : R.string.following_venue_cancel, Toast.LENGTH_LONG).show();
            return true;
        }
        // This item consumes the click even when there is nothing to share.
        if (item.getItemId() == R.id.share) {
            // Without venue data there is nothing to share yet.
            Intent shareIntent = getShareIntent();
            if (shareIntent != null)
                startActivity(Intent.createChooser(shareIntent, "Deel dit cafe met"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards resume to the MapView, which needs the host's lifecycle calls.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (map != null)
            map.onResume();
    }

    /**
     * Opens the three subscriptions. Each earlier subscription is released first, so calling
     * onStart twice never leaves duplicate observers.
     */
    @Override
    public void onStart() {
        super.onStart();

        BeerDataInterface center = BeerDataInterface.from(getActivity());

        if (userSubscription != null) {
            userSubscription.unsubscribe();
        }

        // Every stable user value is stored and triggers a full redraw, because the wishlist and
        // new-beer counts depend on the user.
        userSubscription = center.getUser().subscribe(TAG + "::getUser", new RxInlineValueObserver<UserData>() {
            @Override
            public void onStable(RxSubscription subscription, UserData data) {
                user = data;
                Venue.this.update();
            }
        });

        if (venueSubscription != null)
            venueSubscription.unsubscribe();

        // The venue is looked up from the fragment arguments. If there is no observable, venueData
        // stays as whatever the arguments supplied.
        RxObservable<RxValueObserver<VenueData>, Object> observable = center.getVenue(getArguments());
        if (observable != null)
            venueSubscription = observable.subscribe(TAG + "::getVenue", new RxInlineValueObserver<VenueData>() {
                @Override
                public void onStable(RxSubscription subscription, VenueData data) {
                    venueData = data;
                    Venue.this.update();
                }
            });

        if (advisorSubscription != null)
            advisorSubscription.unsubscribe();
        // Nulled explicitly so it stays null when no advised-beers observable is returned.
        advisorSubscription = null;

        // Queries advised beers with the same bundle the header and item clicks use, passing
        // Integer.MAX_VALUE as the second argument.
        RxObservable<RxValueObserver<BeerDataInterface.AdviseResult>, Object> advisedObservable = BeerDataInterface.from(getActivity()).getAdvisedBeers(getBeerBundle(), Integer.MAX_VALUE);
        if (advisedObservable != null) {
            advisorSubscription = advisedObservable.subscribe(TAG + "::getAdvisedBeers", new RxInlineValueObserver<BeerDataInterface.AdviseResult>() {
                @Override
                public void onStable(RxSubscription subscription, BeerDataInterface.AdviseResult result) {
                    // Unwraps each result's Beer and shows the list in the advice pager together
                    // with the result's user.
                    MainUtil.displayBeerPager(Util.map(result.getBeers(), new Util.MapFunction<BSets.Result<Integer, Beer>, Beer>() {
                        @NonNull
                        @Override
                        public Beer map(BSets.Result<Integer, Beer> from) {
                            return from.data;
                        }
                    }), result.getUser(), personalAdvisePager, (FragmentActivityBase) getActivity(), new MainUtil.BeerPagerClick() {
                        @Override
                        public void onClick(Beer beer, View view) {
                            Bundle bundle = getBeerBundle();
                            // Opens the tapped beer, using the tapped view as a shared element
                            // named "viewpager".
                            MainUtil.showBeer(getActivity(), false, beer, bundle, new Pair[]{Pair.create(view, "viewpager")});
                        }
                    });
                }
            });
        }
    }

    /**
     * Forwards pause to the MapView, if one has been created.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (map != null)
            map.onPause();
    }

    /**
     * Releases and nulls all three subscriptions, the counterpart of onStart, so no emission
     * redraws a stopped fragment.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (userSubscription != null) {
            userSubscription.unsubscribe();
            userSubscription = null;
        }

        if (venueSubscription != null) {
            venueSubscription.unsubscribe();
            venueSubscription = null;
        }

        if (advisorSubscription != null) {
            advisorSubscription.unsubscribe();
            advisorSubscription = null;
        }
    }

    /**
     * Destroys the MapView along with the view and drops the reference, so ensureMapState builds a
     * new one for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (map != null) {
            map.onDestroy();
            map = null;
        }
    }

    /**
     * Saves only the map toggle state. All other content is rebuilt from the arguments and the
     * subscriptions.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("showMap", showMap);
    }

    /**
     * Restores showMap, defaulting to collapsed, and applies it to the new view.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
            showMap = savedInstanceState.getBoolean("showMap", false);
        ensureMapState();
    }

    /**
     * Supplies the title, or null before venue data exists, and a backdrop. The builder's existing
     * backdrop is reused when present, otherwise a new ImageView is made.
     */
    @Override
    public void showTitle(ShowTitle.TitleBuilder builder) {
        builder.setTitle(venueData != null ? venueData.getName() : null);

        ImageView backdrop = builder.getBackdrop() != null ? (ImageView) builder.getBackdrop() : new ImageView(builder.getContext());
        // The transition name "image-venue-" plus the id, for example "image-venue-42", links the
        // backdrop to a matching shared element.
        ViewCompat.setTransitionName(backdrop, "image-venue-" + venueId);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (venueData != null)
            BeerDataInterface.loadPhotoOfVenue((FragmentActivityBase) getActivity(), venueData, null, backdrop, false, false, Integer.MAX_VALUE, Integer.MAX_VALUE);
        builder.setBackdrop(backdrop);
    }

    @Override
    public void destroyTitle(View view) {

    }

    /**
     * Passes low-memory callbacks on to the MapView.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (map != null)
            map.onLowMemory();
    }
}
