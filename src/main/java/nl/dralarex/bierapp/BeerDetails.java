/*
 * Fragment that shows one beer taken from its "item" and "score" arguments. It shows the photo,
 * names, tags, alcohol and match circles, taste and description, the user's own rating, wishlist
 * buttons, a five-bar histogram of general ratings, a pager of related beers and a map of venues
 * that can be expanded. onCreate reads the arguments, onCreateView inflates the layout and hands
 * it to displayBeer, and setItem swaps the beer and redraws. The map section is driven by the
 * showMap flag through ensureMapState, which toggleMap, Location events from the event bus and
 * state restore all call. Both Rx subscriptions are kept in fields so that redraws, closing the
 * map and onDestroyView can cancel them. The nested RatingDialog edits the user's rating and
 * remarks.
 */
package nl.dralarex.bierapp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmelin.common.BSets;
import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.common.FragmentActivityWithNavigation;
import com.zenmelin.common.Util;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.view.ProgressCircle;
import com.zenmelin.view.ScrollViewExtra;
import com.zenmelin.view.ViewPagerExtra;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import in.nlopez.clustering.Cluster;
import in.nlopez.clustering.Clusterable;
import in.nlopez.clustering.Clusterer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Keeps the shown Beer and its score in fields and also copies them into the arguments bundle, so
 * a recreated fragment and any dialog or follow-up screen given those arguments sees the same
 * beer.
 */
public class BeerDetails extends Fragment {
    /**
     * Recomputed in onCreate from whether the beer came with venueBeer data. It only selects which
     * heading the related-beers section gets.
     */
    boolean relatedInVenue = true;
    /**
     * Created lazily by ensureMapState once the map is expanded and a location is known. It is
     * null while the map is collapsed and after onDestroyView, and lifecycle calls are forwarded
     * only while it is non-null.
     */
    MapView map = null;
    /**
     * Maps each single-venue marker to its venue so an info-window click can open that venue. The
     * clusterer's marker listener fills it, and it is recreated in onMapReady for each new map.
     */
    HashMap<Marker, VenueData> markers;
    /**
     * Maps each cluster marker to its cluster so an info-window click can zoom to the cluster's
     * members. The cluster listener fills it.
     */
    HashMap<Marker, Cluster> clusters;
    /**
     * Set when the user has expanded the map section. It survives recreation through
     * onSaveInstanceState and onViewStateRestored.
     */
    boolean showMap = false;
    /**
     * Groups venues into single and cluster markers on the current map. A new one is built for
     * every new MapView.
     */
    Clusterer<VenueData> clusterer;
    private static final String TAG = "BeerDetails";
    private static final boolean DEBUG = false;
    /**
     * Number of nearest venues, besides the user's own position, that the first camera bounds must
     * contain. With 1, the camera frames the user and the single closest venue.
     */
    private static final int NUMBER_OF_VENUES_CLOSEBY = 1;
    /**
     * Four parallel arrays indexed 0..4 for one to five stars: row container, filled bar, empty
     * space and count label. displayBeer walks them with the same index, so they must keep the
     * same length and order.
     */
    static final int[] starBarContainer = { R.id.one_star, R.id.two_star, R.id.three_star, R.id.four_star, R.id.five_star };
    static final int[] starBarBar = { R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5, };
    static final int[] starBarSpace = { R.id.space1, R.id.space2, R.id.space3, R.id.space4, R.id.space5, };
    static final int[] starBarCount = { R.id.count1, R.id.count2, R.id.count3, R.id.count4, R.id.count5, };
    /**
     * The venues-having-this-beer query behind the map. It is cancelled when the map is closed,
     * when a new map replaces it, and in onDestroyView.
     */
    private RxSubscription venuesCloseBySubscription;

    @Nullable
    protected Beer item;
    /**
     * Is -1 when the arguments carry no score. A negative value hides the score bar.
     */
    private int score;
    private ShareActionProvider mShareActionProvider;
    /**
     * Shared formatter for the date a rating was given.
     */
    private static SimpleDateFormat dateTime = new SimpleDateFormat("EEEE dd MMMM yyyy, HH:mm");
    /**
     * The related-beers query. It is cancelled before every redraw and in onDestroyView, so only
     * the latest beer's results fill the pager.
     */
    private RxSubscription relatedBeersSubscription;

    /**
     * Replaces the shown beer, writes it into the arguments so dialogs and recreation see it, and
     * redraws the current view. Before the view exists, displayBeer returns without work. The
     * options menu is invalidated so the wishlist item follows the new beer. This expects the
     * fragment to already have an arguments bundle.
     */
    public void setItem(@Nullable Beer item, int score) {
        this.item = item;
        this.score = score;
        getArguments().putParcelable("item", item);
        getArguments().putInt("score", score);
        View root = getView();
        displayBeer(root);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        MainUtil.getEventBus().register(this);

        setHasOptionsMenu(true);

        // The item may be null. displayBeer and the menu code then show nothing for it, and score
        // falls back to -1.
        item = getArguments().getParcelable("item");
        score = getArguments().getInt("score", -1);
        // True only when the beer arrived with venue-specific data, which switches the related
        // heading to the in-this-venue text.
        relatedInVenue = (item != null) && (item.venueBeer != null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (map != null) {
            map.onResume();
            MainUtil.enableMyLocation(map, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (map != null) {
            map.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainUtil.getEventBus().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (map != null) {
            MainUtil.enableMyLocation(map, false);
            map.onDestroy();
            if (map.getParent() != null)
                ((ViewGroup)map.getParent()).removeView(map);
            map = null;
        }
        if (venuesCloseBySubscription != null) {
            venuesCloseBySubscription.unsubscribe();
            venuesCloseBySubscription = null;
        }
        if (relatedBeersSubscription != null) {
            relatedBeersSubscription.unsubscribe();
            relatedBeersSubscription = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.beer_details, null);

        root.findViewById(R.id.imageContainer);
        // When the root is the custom scroll view, it is told which child id is the map and that
        // map handling is on.
        if (root instanceof ScrollViewExtra) {
            ScrollViewExtra scrollViewExtra = (ScrollViewExtra) root;
            scrollViewExtra.setMapId(R.id.detailMap);
            scrollViewExtra.setMapEnabled(true);
        }
        displayBeer(root);
        ViewGroup mapCont = (ViewGroup) root.findViewById(R.id.mapContainer);
        if (mapCont != null) {
            mapCont.requestTransparentRegion(mapCont);
        }
        return root;
    }

    /**
     * Looks a resource up by name, type and package. For example "flag_" plus the country code,
     * with "drawable" as the type. Resources.getIdentifier returns 0 when no such resource exists.
     * The -1 here comes only from an exception thrown by the lookup.
     */
    public int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
        try {
            return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception exception) {
            exception.printStackTrace();
            return -1;
        }
    }

    /**
     * Fills every view in root from item and score. Each view is looked up and null-checked on its
     * own, so a layout may leave any of them out. When beerData.myBeer is set, the photo, flag,
     * country, rating button, general rating, related beers and map heading are hidden, and the
     * edit button and hint are shown instead. It also wires the click handlers, starts the
     * related-beers query and ends by refreshing the share intent. It does nothing without an item
     * or a root.
     */
    public void displayBeer(View root) {
        if ((item == null) || (root == null)) {
            return;
        }
        final BeerData beerData = item.beerData;
        final ImageView image = (ImageView) root.findViewById(android.R.id.icon);
        // The transition name is unique per beer id, so a shared-element transition can pair this
        // image with a view carrying the same name.
        ViewCompat.setTransitionName(image, "image-beer-" + beerData.getId());
        final AssetManager assetManager = getActivity().getAssets();

        if (image != null) {
            image.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
        }
        if (!beerData.myBeer) {
            if (image != null) {
                loadImage(item, image, assetManager, false);
            }
        }
        View imageCont = root.findViewById(R.id.imageContainer);
        if (imageCont != null) {
            imageCont.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
        }
        // The score bar is hidden for negative scores, such as the -1 default, while its progress
        // is still set.
        ProgressBar pbar = (ProgressBar) root.findViewById(R.id.score);
        if (pbar != null) {
            pbar.setVisibility(score >= 0 ? View.VISIBLE : View.GONE);
            pbar.setProgress(score);
        }
        TextView tv = (TextView) root.findViewById(R.id.title);
        if (tv != null) {
            tv.setText(beerData.getName());
        }
        tv = (TextView) root.findViewById(R.id.brewery);
        if (tv != null) {
            tv.setText(beerData.getBrewery());
        }
        LinearLayout tags = (LinearLayout) root.findViewById(R.id.tags);
        if (tags != null) {
            // addTags appends child views, and the container is hidden when none were added.
            item.addTags(tags, getActivity(), false);
            tags.setVisibility(tags.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
        tv = (TextView) root.findViewById(R.id.beerClass);
        if (tv != null) {
            tv.setText(beerData.getBeerClass());
        }
        ImageView flag = (ImageView) root.findViewById(R.id.country_icon);
        if (flag != null) {
            flag.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
            // The flag drawable is found by name through getResourceId from "flag_" and the
            // country code.
            flag.setImageResource(getResourceId("flag_" + beerData.getCountryCode(), "drawable", getActivity().getPackageName()));
        }
        View country_wrap = root.findViewById(R.id.country_wrap);
        if (country_wrap != null) {
            country_wrap.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
        }
        tv = (TextView) root.findViewById(R.id.country);
        if (tv != null) {
            tv.setText(beerData.getOrigin());
        }
        tv = (TextView) root.findViewById(R.id.beertype);
        if (tv != null) {
            tv.setText("Type: " + beerData.getBeerClass());
        }
        ProgressCircle pc = (ProgressCircle) root.findViewById(R.id.alcohol);
        if (pc != null) {
            // Scales alcohol so that 15 fills the circle. 7.5 gives 7.5*100/15 = 50, 5.0 gives
            // 33.3, which is truncated to 33, and values above 15 go beyond 100.
            pc.setProgress((int)(beerData.getAlcohol() * 100 / 15));
            pc.setText("");
        }
        tv = (TextView) root.findViewById(R.id.alcoholText);
        if (tv != null) {
            tv.setText(getString(R.string.alcohol, beerData.getAlcohol()));
        }
		View beermatch = root.findViewById(R.id.beermatchContainer);
		// The match section shows only when a user record exists and its match is zero or more.
		// Without a record, the circle and text still get 0 and an empty string.
		if (beermatch != null)
			beermatch.setVisibility(item.userBeer != null && item.userBeer.match >= 0 ? View.VISIBLE : View.GONE);
        pc = (ProgressCircle) root.findViewById(R.id.beermatch);
        if (pc != null) {
            pc.setProgress(item.userBeer == null ? 0 : item.userBeer.match);
            pc.setText("");
        }
        tv = (TextView) root.findViewById(R.id.beermatchText);
        if (tv != null) {
            tv.setText(item.userBeer == null ? "" : getResources().getString(R.string.beermatch, item.userBeer.match));
        }

        // Delimiter, header and text of the taste section share one flag and are all hidden when
        // the taste is null or empty.
        boolean taste = (beerData.getTaste() != null) && (beerData.getTaste().length() > 0);
        View v = root.findViewById(R.id.smaakDelimiter);
        if (v != null) {
            v.setVisibility(taste ? View.VISIBLE : View.GONE);
        }
        v = root.findViewById(R.id.smaakHeader);
        if (v != null) {
            v.setVisibility(taste ? View.VISIBLE : View.GONE);
        }
        tv = (TextView) root.findViewById(R.id.smaak);
        if (tv != null) {
            tv.setText(beerData.getTaste());
            tv.setVisibility(taste ? View.VISIBLE : View.GONE);
        }

        // Same three-part rule for the description section.
        boolean description = (beerData.getDescription() != null) && (beerData.getDescription().length() > 0);
        v = root.findViewById(R.id.omschrijvingDelimiter);
        if (v != null) {
            v.setVisibility(description ? View.VISIBLE : View.GONE);
        }
        v = root.findViewById(R.id.omschrijvingHeader);
        if (v != null) {
            v.setVisibility(description ? View.VISIBLE : View.GONE);
        }
        tv = (TextView) root.findViewById(R.id.omschrijving);
        if (tv != null) {
            tv.setText(beerData.getDescription());
            tv.setVisibility(description ? View.VISIBLE : View.GONE);
        }
        // The user's rating is on a 0..10 scale of half stars, and 0 stands for no record. The
        // rating bar shows half of it, so 7 becomes 3.5 stars.
        final int ratingValue = item.userBeer != null ? item.userBeer.getRating() : 0;
        final String ratingRemarks = item.userBeer != null ? item.userBeer.getRemarks() : null;
        // Opens RatingDialog with this fragment's own arguments, so the dialog reads the same
        // "item". It goes on only when requireAccount returns true. The null activity check covers
        // a click that arrives after detaching.
        final OnClickListener ratingClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity == null)
                    return;
                if (activity.requireAccount()) {
                    RatingDialog ratingDialog = new RatingDialog();
                    ratingDialog.setArguments(getArguments());
                    FragmentActivityWithNavigation.showDialog(getActivity(), ratingDialog);
                }
            }
        };
        // For the user's own beers, this opens AddBeerDialog prefilled with the current name,
        // brewery, type, alcohol and the user's rating and remarks. It uses an empty string and 0
        // when there is no user record.
        final OnClickListener editClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity == null)
                    return;
                if (activity.requireAccount()) {
                    AddBeerDialog.Arguments arg = new AddBeerDialog.Arguments();
                    arg.id = item.beerData.id;
                    arg.name = item.beerData.getName();
                    arg.brewery = item.beerData.getBrewery();
                    arg.type = item.beerData.getBeerClass();
                    arg.alcohol = item.beerData.getAlcohol();
                    arg.rating = item.userBeer != null ? item.userBeer.getRating() : 0;
                    arg.remarks = item.userBeer != null ? item.userBeer.getRemarks() : "";
                    AddBeerDialog dialog = new AddBeerDialog();
                    dialog.setArguments(arg.createBundle());
                    FragmentActivityWithNavigation.showDialog(getActivity(), dialog);
                }
            }
        };

        // Exactly one of the rating button (other beers) and the edit button (own beers) is
        // visible, and each opens its own dialog.
        v = root.findViewById(R.id.ratingButton);
        if (v != null) {
            v.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
            v.setOnClickListener(ratingClick);
        }
        v = root.findViewById(R.id.edit_button);
        if (v != null) {
            v.setVisibility(beerData.myBeer ? View.VISIBLE : View.GONE);
            v.setOnClickListener(editClick);
        }
        // The rating header and the my_rating block appear once the user has given a rating above
        // 0 or written non-empty remarks. Tapping the block opens the editor that fits the kind of
        // beer.
        v = root.findViewById(R.id.ratingHeader);
        if (v != null) {
            v.setVisibility((ratingValue > 0) || ((ratingRemarks != null) && (ratingRemarks.length() > 0)) ? View.VISIBLE : View.GONE);
        }
        v = root.findViewById(R.id.my_rating);
        if (v != null) {
            v.setVisibility((ratingValue > 0) || ((ratingRemarks != null) && (ratingRemarks.length() > 0)) ? View.VISIBLE : View.GONE);
            v.setOnClickListener(beerData.myBeer ? editClick : ratingClick);
        }
        RatingBar ratingBar = (RatingBar) root.findViewById(R.id.rating);
        if (ratingBar != null) {
            ratingBar.setRating(ratingValue / 2.0f);
        }
        tv = (TextView) root.findViewById(R.id.rating_date);
        if (tv != null) {
            tv.setVisibility(ratingValue > 0 ? View.VISIBLE : View.GONE);
            if (ratingValue > 0) {
                // The timestamp is multiplied by 1000 to turn seconds into the milliseconds Date
                // expects. It is read only when ratingValue is above 0, which also means userBeer
                // is non-null.
                tv.setText(dateTime.format(new Date(item.userBeer.getRatingTimestamp() * 1000L)));
            }
        }
        // For beers that are not the user's own, exactly one of add and remove is visible,
        // depending on the wishlist flag. For own beers, both are hidden. Both buttons call
        // toggleWishlist.
        Button button = (Button) root.findViewById(R.id.wishlist_add_button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleWishlist();
                }
            });
            button.setVisibility(!beerData.myBeer && ((item.userBeer == null) || !item.userBeer.isOnWishlist()) ? View.VISIBLE : View.GONE);
        }
        button = (Button) root.findViewById(R.id.wishlist_remove_button);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleWishlist();
                }
            });
            button.setVisibility(!beerData.myBeer && (item.userBeer != null) && item.userBeer.isOnWishlist() ? View.VISIBLE : View.GONE);
        }
        v = root.findViewById(R.id.general_rating_header);
        if (v != null) {
            v.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
        }
        v = root.findViewById(R.id.general_rating);
        if (v != null) {
            v.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
        }
        // The first line holds the general rating halved to a 0..5 star value with up to two
        // decimals, so 7.3 gives "3.65" and 8 gives "4", or "?" when the value is 0 or less. The
        // second line holds the plural count text, and its span is drawn at half size.
        tv = (TextView) root.findViewById(R.id.general_rating_text);
        if (tv != null) {
            final DecimalFormat ratingFormat = new DecimalFormat("#.##");
            String sValue = item.beerData.getGeneralRating() <= 0 ? "?\n" : ratingFormat.format(item.beerData.getGeneralRating() / 2.0f) + "\n";
            final int generalRatingCount = beerData.getGeneralRatingCount();
            final String sRating = getResources().getQuantityString(R.plurals.rated, generalRatingCount, generalRatingCount);
            tv.setText(sValue + sRating, TextView.BufferType.SPANNABLE);
            Spannable spans = (Spannable) tv.getText();
            spans.setSpan(new RelativeSizeSpan(0.5f), 0, 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new RelativeSizeSpan(0.5f), sValue.length(), sValue.length() + sRating.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Each star row's bar gets weight 0.1 + 0.9*count/max, and its spacer gets the remainder,
        // so bar and spacer always sum to 1. With counts {2,4,8,4,0}, max is 8, so 2 gives 0.325,
        // 8 gives 1.0 and 0 gives the 0.1 minimum. When all counts are 0, every bar is 0.1. This
        // needs at least five counts, and each row must contain its bar, spacer and count views.
        int max = 0;
        for (int i = 0; i < 5; i++) {
            max = Math.max(max, item.beerData.generalRatingCounts[i]);
        }
        for (int i = 0; i < 5; i++) {
            ViewGroup container = (ViewGroup) root.findViewById(starBarContainer[i]);
            if (container != null) {
                float weight = max > 0 ? item.beerData.generalRatingCounts[i] / (float) max : 0;
                weight = 0.1f + weight * 0.9f;
                final View bar = container.findViewById(starBarBar[i]);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar.getLayoutParams();
                params.weight = weight;
                bar.setLayoutParams(params);
                final View space = container.findViewById(starBarSpace[i]);
                params = (LinearLayout.LayoutParams) space.getLayoutParams();
                params.weight = 1 - weight;
                space.setLayoutParams(params);
                tv = (TextView) container.findViewById(starBarCount[i]);
                tv.setText(item.beerData.generalRatingCounts[i] + "x");
            }
        }
		
        // The remarks view may be an EditText or a plain TextView, depending on the layout.
        // EditText is itself a TextView, so it has to be tested first. The editable one is only
        // filled when remarks exist, while the plain one is hidden when they are empty.
        v = root.findViewById(R.id.remarks);
        if (v instanceof EditText) {
            EditText editTV = (EditText) v;
            String remarks = item.userBeer != null ? item.userBeer.getRemarks() : null;
            if ((remarks != null) && (remarks.length() > 0))
                editTV.setText(remarks);
        } else if (v instanceof TextView) {
            TextView textTV = (TextView) v;
            String remarks = item.userBeer != null ? item.userBeer.getRemarks() : null;
            if ((remarks != null) && (remarks.length() > 0)) {
                textTV.setText(remarks);
                textTV.setVisibility(View.VISIBLE);
            } else {
                textTV.setVisibility(View.GONE);
            }
        }
        v = root.findViewById(R.id.ownBeerHint);
        if (v != null) {
            v.setVisibility(beerData.myBeer ? View.VISIBLE : View.GONE);
        }
        View relatedHeader = root.findViewById(R.id.relatedHeader);
        if (relatedHeader != null)
            relatedHeader.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
        tv = (TextView) root.findViewById(R.id.relatedText);
        if (tv != null)
            tv.setText(relatedInVenue ? R.string.related_beers_in_this_venue : R.string.related_beers);
        // displayBeer runs again on setItem, so the previous query is cancelled before a new one
        // can fill the pager.
        if (relatedBeersSubscription != null) {
            relatedBeersSubscription.unsubscribe();
            relatedBeersSubscription = null;
        }
        // The query works on a copy of the arguments with adviseOnInclude set to false and the
        // filter removed. It asks for 3 advised beers based on this beer's id.
        Bundle bundle = new Bundle(getArguments());
        bundle.putBoolean("adviseOnInclude", false);
        bundle.remove("filter");
        final ViewPagerExtra relatedPager = (ViewPagerExtra) root.findViewById(R.id.related);
        if (relatedPager != null)
            relatedPager.setVisibility(beerData.myBeer ? View.GONE : View.VISIBLE);
        if (!beerData.myBeer) {
            relatedBeersSubscription = BeerDataInterface.from(getActivity()).getAdvisedBeers(bundle, Arrays.asList(beerData.getId()), 3).subscribe("BeerDetails::getAdvisedBeers", new RxInlineValueObserver<BeerDataInterface.AdviseResult>() {
                @Override
                public void onStable(RxSubscription subscription, @NonNull BeerDataInterface.AdviseResult value) {
                    ArrayList<Beer> beers = Util.map(value.getBeers(), new Util.MapFunction<BSets.Result<Integer, Beer>, Beer>() {
                        @Override
                        public
                        @NonNull
                        Beer map(BSets.Result<Integer, Beer> integerBeerResult) {
                            return integerBeerResult.data;
                        }
                    });
                    boolean none = (beers == null) || (beers.size() == 0);
                    View relatedHeader = root.findViewById(R.id.relatedHeader);
                    relatedHeader.setOnClickListener(none ? null : new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the full advisor list seeded with this beer. The copied
                            // arguments lose filter and beerID and gain advisor and adviseOn.
                            Bundle args = new Bundle(getArguments());
                            args.remove("filter");
                            args.remove("beerID");
                            args.putBoolean("advisor", true);
                            args.putLongArray("adviseOn", new long[]{item.beerData.getId()});
                            MainUtil.showBeerList(getActivity(), false, args);
                        }
                    });
                    relatedHeader.findViewById(android.R.id.button1).setVisibility(none ? View.GONE : View.VISIBLE);
                    MainUtil.displayBeerPager(beers, value.getUser(), relatedPager, (FragmentActivityBase) getActivity(), new MainUtil.BeerPagerClick() {
                        @Override
                        public void onClick(Beer item, View view) {
                            // Opens the tapped beer with the card as shared element, using a copy
                            // of the arguments without filter and advisor.
                            Bundle args = new Bundle(getArguments());
                            args.remove("filter");
                            args.remove("advisor");
                            MainUtil.showBeer(getActivity(), false, item, args, Pair.create(view.findViewById(R.id.beer_card), "viewpager"));
                        }
                    });
                }
            });
        }
        // The map container always starts hidden here. Only the heading and delimiter show, and
        // only for beers that are not the user's own on ICE_CREAM_SANDWICH or later. Tapping the
        // heading toggles the map, and ensureMapState decides the container's real visibility.
        ViewGroup mapCont = (ViewGroup) root.findViewById(R.id.mapContainer);
        if (mapCont != null) {
            boolean show = !beerData.myBeer;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                show = false;

            mapCont.setVisibility(View.GONE);
            View mapText = root.findViewById(R.id.mapText);
            mapText.setVisibility(show ? View.VISIBLE : View.GONE);
            View mapEmpty = root.findViewById(R.id.mapEmpty);
            mapEmpty.setVisibility(View.GONE);
            View delimiterMap = root.findViewById(R.id.delimiterMap);
            delimiterMap.setVisibility(show ? View.VISIBLE : View.GONE);
            mapText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMap();
                }
            });
        }
        // Does nothing until the menu has created the share provider. After that it refreshes the
        // intent for the current beer.
        updateShareIntent();
    }

    /**
     * Flips the expanded state and reruns ensureMapState with the activity's current location. A
     * null location makes ensureMapState show a spinner and ask for one.
     */
    private void toggleMap() {
        showMap = !showMap;
        Location location = getActivity() != null ? ((BaseActivity) getActivity()).getLocationHelper().getCurrentLocation() : null;
        ensureMapState(location);
    }

    /**
     * A Location posted on the event bus reruns ensureMapState with that location. With the map
     * expanded and no MapView yet, this can build the map.
     */
    @Subscribe
    public void onEvent(Location location) {
        ensureMapState(location);
    }

    /**
     * Brings the map section in line with showMap. The heading always gets the venue count and an
     * expand or collapse icon. When expanded, it shows the empty view if there are no venues, or a
     * spinner plus a one-time location request if there is no location. Otherwise it builds the
     * MapView once and starts the venue query. An existing map is left untouched. When collapsed,
     * everything is torn down.
     */
    private void ensureMapState(final Location lastLocation) {
        if ((getView() == null) || (item == null))
            return;
        final ViewGroup mapCont = (ViewGroup) getView().findViewById(R.id.mapContainer);
        if (mapCont == null)
            return;
        final BeerData beerData = item.beerData;
        Log.i(TAG, "ensureMapState: " + lastLocation + " showMap=" + showMap + " availableAt=" + beerData.getNumberOfVenues() + " item=" + item);

        // The container is visible only while expanded and when at least one venue has the beer.
        mapCont.setVisibility(showMap && (beerData.getNumberOfVenues() > 0) ? View.VISIBLE : View.GONE);
        TextView mapText = (TextView) getView().findViewById(R.id.mapText);
        mapText.setText(item == null ? getString(R.string.available_at) : getString(R.string.available_at) + " (" + beerData.getNumberOfVenues() + ")");
        mapText.setCompoundDrawablesWithIntrinsicBounds(0, 0, showMap ? R.drawable.navigation_collapse : R.drawable.navigation_expand, 0);
        final View mapEmpty = getView().findViewById(R.id.mapEmpty);
        if (showMap) {
            if (beerData.getNumberOfVenues() <= 0) {
                mapEmpty.setVisibility(View.VISIBLE);
                return;
            }
            if (lastLocation == null) {
                // A 40dp spinner sits in the container until removeAllViews clears it, either when
                // the map is added or when the map is closed.
                ProgressBar progressBar = new ProgressBar(getActivity());
                progressBar.setIndeterminate(true);
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
                mapCont.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
                ((BaseActivity) getActivity()).getLocationHelper().requestLocationOnce();
                return;
            }
            if (map == null) {
                // A fresh MapView starts its lifecycle without saved state.
                map = MainUtil.createDetailMap(getActivity());
                map.onCreate(null);
                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        // This location source reports only the lastLocation captured when this
                        // map was built, and only when the map activates it.
                        googleMap.setLocationSource(new LocationSource() {
                            @Override
                            public void activate(OnLocationChangedListener onLocationChangedListener) {
                                if (lastLocation != null)
                                    onLocationChangedListener.onLocationChanged(lastLocation);
                            }

                            @Override
                            public void deactivate() {
                            }
                        });
                        UiSettings uiSettings = googleMap.getUiSettings();
                        uiSettings.setMyLocationButtonEnabled(true);
                        uiSettings.setCompassEnabled(true);
                        uiSettings.setAllGesturesEnabled(true);
                        uiSettings.setZoomControlsEnabled(true);

                        // 30dp, converted to pixels, kept between cluster members and the map edge
                        // when zooming into a cluster.
                        final int padding = (int) (30.0f * getActivity().getResources().getDisplayMetrics().density); // offset from edges of the map in pixels;
                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            // A venue marker switches off my-location and opens that venue. A
                            // cluster marker animates the camera to the bounds of all its members,
                            // and a cluster with no members does nothing.
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                VenueData item = markers.get(marker);
                                if (item != null) {
                                    MainUtil.enableMyLocation(getContext(), googleMap, false);
                                    MainUtil.showVenue(getActivity(), false, item);
                                    return;
                                }
                                Cluster cluster = clusters.get(marker);
                                if (cluster != null) {
                                    List<Clusterable> items = cluster.getMarkers();
                                    if ((items != null) && (items.size() > 0)) {
                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                        for (Clusterable ii : items)
                                            builder = builder.include(ii.getPosition());
                                        LatLngBounds bounds = builder.build();
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                                    }
                                }
                            }
                        });
                        // The painting listeners below write into these maps, so they must exist
                        // before the clusterer creates any marker.
                        markers = new HashMap<>();
                        clusters = new HashMap<>();
                    }
                });
                // The clusterer is tied to this map. Its marker listener records the venue and
                // draws a beer pin titled with the venue name. Its cluster listener records the
                // cluster and draws a label with the cluster's weight.
                clusterer = new Clusterer<>(getActivity(), map);
                clusterer.setOnPaintingMarkerListener(new Clusterer.OnPaintingMarkerListener<VenueData>() {
                    @Override
                    public void onMarkerCreated(Marker marker, VenueData item, Context context) {
                        markers.put(marker, item);
                    }

                    @Override
                    public MarkerOptions onCreateMarkerOptions(VenueData item, Context context) {
                        return new MarkerOptions().
                                position(item.getPosition()).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_beer)).
                                title(item.getName());
                    }
                });
                clusterer.setOnPaintingClusterListener(new Clusterer.OnPaintingClusterListener() {
                    @Override
                    public void onMarkerCreated(Marker marker, Cluster cluster, Context context) {
                        clusters.put(marker, cluster);
                    }

                    @Override
                    public MarkerOptions onCreateClusterMarkerOptions(Cluster cluster, Context context) {
                        return new MarkerOptions().title(context.getString(R.string.cluster_text, cluster.getWeight())).
                                position(cluster.getCenter()).
                                icon(BitmapDescriptorFactory.fromBitmap(VenueMap.getClusteredLabel(Integer.toString(cluster.getWeight()), context)));
                    }
                });

                if (clusterer != null) {
                    clusterer.clear();
                }
                // Removing all views drops the spinner before the map goes in. If the fragment is
                // already resumed, onResume has passed, so the map has to be resumed here.
                mapCont.removeAllViews();
                mapCont.addView(map);
                if (isResumed()) {
                    map.onResume();
                    MainUtil.enableMyLocation(map, true);
                }
                // 50dp in pixels, kept around the first camera bounds.
                final int paddingPx = (int) (50 * getActivity().getResources().getDisplayMetrics().density);

                // Replaces any earlier venue query so only one feeds this map.
                if (venuesCloseBySubscription != null) {
                    venuesCloseBySubscription.unsubscribe();
                }
                venuesCloseBySubscription = BeerDataInterface.from(getActivity()).getVenuesHavingBeer(beerData.getId()).subscribe("BeerDetails::venuesHavingBeer", new RxInlineValueObserver<BeerDataInterface.VenueResult>() {
                    @Override
                    public void onStable(RxSubscription subscription, @NonNull BeerDataInterface.VenueResult value) {
                        // Gives every venue the user's position as its reference point, then sorts
                        // them by distance ascending, so the nearest venue comes first.
                        ArrayList<VenueData> items = value.getVenues();

                        for (VenueData i : items) {
                            i.setLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
                        }
                        Collections.sort(items, new Comparator<VenueData>() {
                            @Override
                            public int compare(VenueData i1, VenueData i2) {
                                return Float.compare(i1.getDistance(), i2.getDistance());
                            }
                        });
                        // The window size is used with the explicit-size form of newLatLngBounds,
                        // framing the window width by two thirds of its height.
                        final int width = getActivity().getWindow().getDecorView().getWidth();
                        final int height = getActivity().getWindow().getDecorView().getHeight();

                        if ((items != null) && (items.size() > 0)) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();

                            // The bounds hold the user's position and the nearest venue. A point
                            // 0.00005 degrees north-east of the last point is added so the bounds
                            // never collapse to a single point, for example (52.0, 5.0) adds
                            // (52.00005, 5.00005).
                            LatLng last = null;
                            if (lastLocation != null)
                                builder = builder.include(last = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                            for (VenueData item : items.subList(0, Math.min(NUMBER_OF_VENUES_CLOSEBY, items.size())))
                                builder = builder.include(last = item.getPosition());
                            if (last != null)
                                builder = builder.include(new LatLng(last.latitude + 0.00005, last.longitude + 0.00005));
                            final LatLngBounds bounds = builder.build();
                            // Every venue goes onto the map through the clusterer, even though the
                            // camera only frames the nearest.
                            clusterer.addAll(items);
                            map.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height * 2 / 3, paddingPx));
                                }
                            });
                        } else {
                            map.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    // default center of Netherlands at zoom 7.
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.088889, 5.115556), 7.f));
                                }
                            });
                        }
                    }
                });
            } // else: map != null, just use it as is.
        } else { // !showMap
            // Closing the map pauses, destroys and drops the MapView, clears the container and
            // cancels the venue query. Reopening builds a fresh map.
            if (map != null) {
                map.onPause();
                MainUtil.enableMyLocation(map, false);
                map.onDestroy();
            }
            map = null;
            mapCont.removeAllViews();
            mapEmpty.setVisibility(View.GONE);
            if (venuesCloseBySubscription != null) {
                venuesCloseBySubscription.unsubscribe();
                venuesCloseBySubscription = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showMap", showMap);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null)
            showMap = savedInstanceState.getBoolean("showMap", false);
        ensureMapState(((BaseActivity) getActivity()).getLocationHelper().getCurrentLocation());
    }

    /**
     * Delegates the photo load for the beer to BeerDataInterface.loadPhoto, passing animate for
     * both animation flags and Integer.MAX_VALUE for both size arguments.
     */
    private void loadImage(Beer item, ImageView image, AssetManager am, boolean animate) {
        BeerDataInterface.loadPhoto((FragmentActivityBase) getActivity(), null, item.beerData, null, image, animate, animate, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.beer_details, menu);

        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.share));
        updateShareIntent();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem item = menu.findItem(R.id.wishlist);
        if (item != null) {
            item.setVisible(this.item != null);
            if (this.item != null) {
                item.setChecked(this.item.userBeer != null && this.item.userBeer.isOnWishlist());
                item.setIcon(item.isChecked() ? R.drawable.wishlist_on : R.drawable.wishlist_off);
            }
        }
    }

    /**
     * Leaves the previous intent in place when none can be built, that is, when there is no item.
     */
    void updateShareIntent() {
        if (mShareActionProvider != null) {
            Intent shareIntent = getShareIntent();
            if (shareIntent != null)
                mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Nullable
    Intent getShareIntent() {
        if (this.item == null)
            return null;
        BeerData beerData = this.item.beerData;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String venue = getArguments() != null ? getArguments().getString("venueName") : null;

        if ((item.userBeer != null) && (item.userBeer.getRating() > 0)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Ik heb " + beerData.getName() + " " + (item.userBeer.getRating() / 2.0f) + " sterren gegeven" + (venue != null ? " in " + venue : "") + " met de BierApp. Download via http://www.beer-share.example #dralarex");
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Ik raad " + beerData.getName() + (venue != null ? " in " + venue : "") + " aan, via de BierApp. Download via http://www.beer-share.example #dralarex");
        }
        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent = getShareIntent();
                if (shareIntent != null)
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_rating_with)));
                return shareIntent != null;
            case R.id.wishlist:
                toggleWishlist();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the current wishlist state, shows a toast naming the opposite change and then sets the
     * flag to the opposite value.
     */
    private void toggleWishlist() {
        boolean onWishlist = item.userBeer != null && item.userBeer.isOnWishlist();
        Toast.makeText(getContext(), getResources().getString(onWishlist ? R.string.removed_from_wishlist : R.string.added_to_wishlist, item.beerData.getName()), Toast.LENGTH_SHORT).show();
        // A beer without a user record gets a new one, so the change is stored all the same.
        UserData.UserBeer userBeer = item.userBeer != null ? item.userBeer : new UserData.UserBeer(item.beerData.getId());
        userBeer.setOnWishlist(!onWishlist);
    }

    @Nullable
    public Beer getItem() {
        return item;
    }

    /**
     * Dialog for rating a beer and writing remarks. It reads "item" from its arguments, which the
     * caller copies from the details fragment.
     */
    public static class RatingDialog extends DialogFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Beer item = getArguments().getParcelable("item");
            final UserData.UserBeer userBeer = item.userBeer;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = LayoutInflater.from(builder.getContext());
            View dialog = inflater.inflate(R.layout.beer_rating_dialog, null, false);
            // The dialog card gets a transition name built from the beer id.
            ViewCompat.setTransitionName(dialog, "card-background-beer-" + item.beerData.getId());

            final EditText remarks = (EditText) dialog.findViewById(R.id.remarks);
            remarks.setText(userBeer != null ? userBeer.getRemarks() : null);
            final RatingBar rating = (RatingBar) dialog.findViewById(R.id.rating);
            final int oldRating = userBeer != null ? userBeer.getRating() : 0;
            // The stored 0..10 value is halved for the star bar, so 8 shows 4 stars.
            rating.setRating(oldRating / 2.0f);
            builder.setTitle(R.string.my_opinion_of_item).
                    setView(dialog).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stars are doubled back to the 0..10 scale, so 3.5 stars gives 7. A
                            // result of 0 or above 10 becomes NO_RATING. The rating is written
                            // only when it changed, while the remarks are always written.
                            int ratingValue = (int) (rating.getRating() * 2);
                            if ((ratingValue <= 0) || (ratingValue > 10))
                                ratingValue = UserData.UserBeer.NO_RATING;
                            if (ratingValue != oldRating)
                                UserData.UserBeer.SetRating(item.beerData.id, ratingValue);
                            UserData.UserBeer.SetRemarks(item.beerData.id, remarks.getText().toString());
                            dialog.dismiss();
                        }
                    }).
                    setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Delete closes the dialog first, then clears the rating and remarks
                            // on the beer's user record, if it has one.
                            dialog.cancel();
                            if (userBeer != null) {
                                userBeer.setRating(UserData.UserBeer.NO_RATING);
                                userBeer.setRemarks(null);
                            }
                        }
                    });
            return builder.create();
        }
    }
}
