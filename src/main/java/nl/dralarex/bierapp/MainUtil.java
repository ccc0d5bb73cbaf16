/*
 * Static helpers shared by the app's activities: they bind beer data into card views, fill
 * horizontal beer pagers (a ViewPagerExtra or a RecyclerView), create map views and launch screens
 * with scene transitions. Every navigation helper builds an Intent with extras and routes it
 * through the list-based startActivity, which filters the shared-element pairs and either starts
 * the activity with transition options or rebuilds the parent task stack. A static initializer
 * installs the default EventBus with a generated subscriber index when the class is first
 * initialized, so getEventBus and Prefs.setSort use that configured bus. Sort changes are
 * committed, flagged for backup and broadcast as SortChanged events.
 */
package nl.dralarex.bierapp;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.image.ImageCache;
import com.zenmelin.view.ViewPagerExtra;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.dralarex.EventBusIndex;

import org.greenrobot.eventbus.EventBus;

public class MainUtil {
	public static final String TAG = "MainUtil";
	public static final boolean DEBUG = false;

	// install the default event bus with the generated subscriber index
	static {
		// Runs once, at class initialization; from then on EventBus.getDefault() returns this
		// indexed bus.
		EventBus.builder().addIndex(new EventBusIndex()).installDefaultEventBus();
	}

	public static EventBus getEventBus() {
		return EventBus.getDefault();
	}

	/**
	 * Passing this as a transition name makes startActivity fall back to the anchor view's own
	 * transition name.
	 */
	static public final String NO_TRANSITION_NAME = null;

	public static class Prefs {
		public static final String SORT = "sort";

		/**
		 * Stores the sort's enum name, or null to remove the key, in the default shared
		 * preferences, then asks for a backup and posts SortChanged on the default bus.
		 */
		public static void setSort(Activity ctx, BeerDataInterface.Sort sort) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			prefEditor.putString(SORT, (sort != null) ? sort.name() : null);
			// commit writes synchronously, so the value is persisted before the backup request and
			// the event go out.
			prefEditor.commit();
			BackupManager backupManager = new BackupManager(ctx);
			backupManager.dataChanged();

			EventBus.getDefault().post(new SortChanged(sort));
		}


		/**
		 * Event for bus subscribers; sort is null when the preference was cleared.
		 */
		public static class SortChanged {
			public BeerDataInterface.Sort sort;

			public SortChanged(BeerDataInterface.Sort sort) {
				this.sort = sort;
			}
		}

		public static class PreferencesUpdated {
		}

	}

	/**
	 * Fills a card layout from a Beer. A null beer makes the card INVISIBLE, so it keeps its space
	 * in the layout. Each child view is looked up by id and skipped when absent, so layouts that
	 * lack some fields still work.
	 */
	public static void setBeer(final View card, final Beer beer, final FragmentActivityBase activity) {
		card.setVisibility((beer != null) ? View.VISIBLE : View.INVISIBLE);
		if (beer != null) {
			TextView title = (TextView) card.findViewById(android.R.id.title);
			if (title != null) {
				title.setText(beer.beerData.getName());
			}
			TextView text2 = (TextView) card.findViewById(android.R.id.text2);
			if (text2 != null) {

				String material = beer.beerData.getBeerClass();
				// Alcohol value, a percent sign, then the beer class, or a dash when the class is
				// null.
				text2.setText(beer.beerData.getAlcohol() + "%, " + ((material != null) ? material : "-") );
			}
			TextView match = (TextView) card.findViewById(R.id.beermatch);
			if (match != null) {
				// The match label shows only for beers the user hasn't rated (rating 0 or less)
				// whose match is non-negative; a negative match hides it.
				match.setVisibility((beer.userBeer != null && beer.userBeer.getRating() <= 0 && beer.userBeer.match >= 0) ? View.VISIBLE : View.GONE);
				match.setText((beer.userBeer == null) ? "" : card.getResources().getString(R.string.beermatch, beer.userBeer.match));
			}
			ImageView photoView = (ImageView) card.findViewById(android.R.id.icon);
			if (photoView != null) {
				// An attached photo view passes its current width and height as the size for the
				// load; a detached one passes Integer.MAX_VALUE for both.
				BeerDataInterface.loadPhoto(activity, null, beer.beerData, null, photoView, photoView.isShown(), true,
						(photoView.getParent() != null) ? photoView.getWidth() : Integer.MAX_VALUE,
						(photoView.getParent() != null) ? photoView.getHeight() : Integer.MAX_VALUE);
			}
			RatingBar userRating = (RatingBar) card.findViewById(R.id.rating);
			if (userRating != null) {
				// Hidden when there is no user entry or the rating is 0 or less.
				userRating.setVisibility((beer.userBeer == null || beer.userBeer.getRating() <= 0) ? View.GONE : View.VISIBLE);
				if (beer.userBeer != null) {
					// The stored rating is halved for the bar, e.g. 8 becomes 4 stars.
					userRating.setRating(beer.userBeer.getRating() / 2f);
				}
			}
		}
	}
	/**
	 * The second zoomControlsEnabled call, with false, is the one that takes effect, so no zoom
	 * buttons are shown.
	 */
	public static MapView createDetailMap(final FragmentActivity context) {
		GoogleMapOptions mapOptions = new GoogleMapOptions();
		mapOptions.tiltGesturesEnabled(true);
		mapOptions.zoomControlsEnabled(true);
		mapOptions.rotateGesturesEnabled(true);
		mapOptions.scrollGesturesEnabled(true);
		mapOptions.zoomControlsEnabled(false);
		MapView mapView = new MapView(context, mapOptions);
		mapView.setId(R.id.detailMap);
		return mapView;
	}
	/**
	 * Same options as the detail map; only the view id differs.
	 */
	public static MapView createMainMap(final FragmentActivity context) {
		GoogleMapOptions mapOptions = new GoogleMapOptions();
		mapOptions.tiltGesturesEnabled(true);
		mapOptions.zoomControlsEnabled(true);
		mapOptions.rotateGesturesEnabled(true);
		mapOptions.scrollGesturesEnabled(true);
		mapOptions.zoomControlsEnabled(false);
		MapView mapView = new MapView(context, mapOptions);
		mapView.setId(R.id.map);
		return mapView;
	}
	/**
	 * Walks the view tree depth-first, making the background of every SurfaceView found
	 * transparent.
	 */
	private static void setMapTransparent(ViewGroup layout){
		int count = layout.getChildCount();
		for ( int i=0; i<count; i++ ) {
			View child = layout.getChildAt(i);
			if (child instanceof  ViewGroup) {
				setMapTransparent((ViewGroup)child);
			} else if (child instanceof SurfaceView) {
				child.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	/**
	 * Receives the tapped beer and the view to report for the click.
	 */
	public static abstract class BeerPagerClick {
		public abstract void onClick(Beer bd, View view);
	}
	/**
	 * beers must be non-null. Paging is enabled only with more than three beers; then each page is
	 * 0.3 of the width, so about 3.3 cards are visible, e.g. five beers show three and part of a
	 * fourth. With three or fewer beers each page is a third of the width and the cards fit
	 * without paging.
	 */
	static public void displayBeerPager(final ArrayList<Beer> beers, final UserData user, ViewPagerExtra beerPager, final FragmentActivityBase activity, final BeerPagerClick callback) {
		if (beerPager == null)
			return;
		beerPager.setOnlySwipeOnSides(false);
		beerPager.setPagingEnabled(beers.size()>3);
		final float pagewidth = (beers.size()>3) ? 0.3f : 1f/3;
		beerPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return beers.size();
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			public float getPageWidth(int position) {
				return pagewidth;
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				final Beer bd = beers.get(position);
				// Inflated without attaching, then added by hand so the same view can be returned
				// as the page key for isViewFromObject.
				final View card = activity.getLayoutInflater().inflate(R.layout.beer_card_container, container, false);

				setBeer(card, bd, activity);
				card.setOnClickListener(new View.OnClickListener() {
					public void onClick(View clicked) {
						callback.onClick(bd, clicked);
					}
				});
				container.addView(card);
				return card;
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removes exactly the view that instantiateItem returned for this page.
				container.removeView((View) object);
			}
		});
	}
	/**
	 * Call before displayBeerPager: the RecyclerView keeps a fixed size when cards change and
	 * doesn't take part in nested scrolling.
	 */
	public static void setupBeerPager(RecyclerView beerPager) {
		beerPager.setHasFixedSize(true);
		beerPager.setNestedScrollingEnabled(false);

	}
	/**
	 * A null or empty list clears the adapter and returns null. The RecyclerView must already have
	 * a layout manager, and the returned value is the ImageCache wrapper made for this pager.
	 */
	static public ImageCache.List displayBeerPager(final ArrayList<Beer> beers, final UserData user, RecyclerView beerPager, final FragmentActivityBase activity, final BeerPagerClick callback) {
		if (beerPager == null)
			return null;
		if (beers == null || beers.size() == 0) {
			beerPager.setAdapter(null);
			return null;
		}
		if (beerPager.getAdapter() == null) {
			// The layout manager's state is saved before the first adapter is set and restored
			// afterwards, so the scroll position survives the adapter being attached.
			Parcelable layoutState = beerPager.getLayoutManager().onSaveInstanceState();
			beerPager.setAdapter(new BeerPagerAdapter());
			beerPager.getLayoutManager().onRestoreInstanceState(layoutState);
		}

		((BeerPagerAdapter)beerPager.getAdapter()).set(beers, activity, callback);
		return ImageCache.makeRecyclerViewWrapper(beerPager, null);
	}

	/**
	 * Holds the current list, activity and callback. set() replaces all three and rebinds every
	 * item with notifyDataSetChanged.
	 */
	public static class BeerPagerAdapter extends RecyclerView.Adapter<BeerPagerViewHolder> {
		ArrayList<Beer> beers;
		FragmentActivityBase activity;
		BeerPagerClick callback;
		public BeerPagerAdapter() {
			// Stable ids come from getItemId, so each beer id must be unique within the list.
			setHasStableIds(true);
		}
		void set(final ArrayList<Beer> beers, final FragmentActivityBase activity, final BeerPagerClick callback) {
			int prevCount = (this.beers != null) ? this.beers.size() : 0;
			this.beers = beers;
			this.activity = activity;
			this.callback = callback;
			notifyDataSetChanged();
		}

		@Override
		public BeerPagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.beer_card_container, parent, false);
			// Each holder keeps the callback current when it was created; a later set() with
			// another callback doesn't reach existing holders.
			BeerPagerViewHolder bvh = new BeerPagerViewHolder(view, callback);
			view.setOnClickListener(bvh);
			return bvh;
		}

		@Override
		public void onBindViewHolder(BeerPagerViewHolder holder, int position) {
			holder.bind(beers.get(position), activity);
		}

		@Override
		public int getItemCount() {
			return beers.size();
		}

		@Override
		public long getItemId(int position) {
			return beers.get(position).beerData.getId();
		}
	}
	static public class BeerPagerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		Beer beer;
		private final BeerPagerClick callback;

		public BeerPagerViewHolder(View itemView, BeerPagerClick callback) {
			super(itemView);
			this.callback = callback;
		}
		void bind(final Beer bd, FragmentActivityBase activity) {

			this.beer = bd;
			setBeer(itemView, bd, activity);
		}

		@Override
		public void onClick(View clicked) {
			// Reports the inner card_content view rather than the clicked container; that is null
			// if the layout has no such child.
			callback.onClick(beer, clicked.findViewById(R.id.card_content));
		}
	}
	/**
	 * Sends the venue id and name as extras; a null anchorTransitionName uses the anchor view's
	 * own transition name.
	 */
	static void showVenue(final FragmentActivity activity, boolean finish, int userVenueId, String userVenueName, final View anchor, String anchorTransitionName) {
		Intent intent = new Intent(activity, VenueActivity.class);
		intent.putExtra("venueId", userVenueId);
		intent.putExtra("venueName", userVenueName);
		MainUtil.startActivity(activity, intent, finish, anchor, anchorTransitionName);
	}
	static void showVenueList(final FragmentActivity context, boolean finish) {
		Intent intent = new Intent(context, Main.class);
		MainUtil.startActivity(context, intent, finish, null, null);
	}

	/**
	 * Also passes the whole VenueData as the "venue" extra besides its id and name.
	 */
	static void showVenue(final FragmentActivity context, boolean finish, VenueData venue, Pair<View, String>... anchors) {
		Intent intent = new Intent(context, VenueActivity.class);
		intent.putExtra("venueId", venue.getId());
		intent.putExtra("venueName", venue.getName());
		intent.putExtra("venue", venue);
		MainUtil.startActivity(context, intent, finish, Arrays.asList(anchors));
	}

	/**
	 * Caller extras are copied first, so disableAdvisor and beerID overwrite any keys of the same
	 * name.
	 */
	static void showBeer(final FragmentActivity context, boolean finish, int beerID, Bundle extras, Pair<View, String>... sharedElements) {
		Intent intent = new Intent(context, BeerbookActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("disableAdvisor", true);
		intent.putExtra("beerID", beerID);
		MainUtil.startActivity(context, intent, finish, Arrays.asList(sharedElements));
	}

	/**
	 * Same as the id overload but also puts the whole Beer in the "beer" extra.
	 */
	static void showBeer(final FragmentActivity context, boolean finish, Beer beer, Bundle extras, Pair<View, String>... sharedElements) {
		Intent intent = new Intent(context, BeerbookActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("disableAdvisor", true);
		Log.i(TAG, "showBeer: " + beer.beerData.getId());
		intent.putExtra("beerID", beer.beerData.getId());
		intent.putExtra("beer", beer);
		MainUtil.startActivity(context, intent, finish, Arrays.asList(sharedElements));
	}
	static void showSearch(final FragmentActivity context, boolean finish) {
		Intent intent = new Intent(context, SearchActivity.class);
		MainUtil.startActivity(context, intent, finish, null, null);
	}
	static void showSettings(final FragmentActivity context, boolean finish) {
		Intent intent = new Intent(context, SettingsActivity.class);
		MainUtil.startActivity(context, intent, finish, null, null);
	}

	static void showPersonal(final FragmentActivity context, boolean finish) {
		Intent intent = new Intent(context, PersonalActivity.class);
		// The filter is sent as the enum's toString value.
		intent.putExtra("filter", BeerDataInterface.Filter.PERSONAL.toString());
		intent.putExtra("venueName", context.getString(R.string.personal));
		intent.putExtra("disableAdvisor", true);
		MainUtil.startActivity(context, intent, finish, null, null);
	}
	static void showAllBeers(final FragmentActivity context, boolean finish) {
		Intent intent = new Intent(context, AllBeersActivity.class);
		intent.putExtra("venueName", context.getString(R.string.all_beers));
		intent.putExtra("disableAdvisor", true);
		MainUtil.startActivity(context, intent, finish, null, null);
	}

	/**
	 * Opens the beer book without a beerID, relying on the caller's extras.
	 */
	public static void showBeerList(final FragmentActivity context, boolean finish, Bundle extras, Pair<View, String>... sharedElements) {
		Intent intent = new Intent(context, BeerbookActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("disableAdvisor", true);
		MainUtil.startActivity(context, intent, finish, Arrays.asList(sharedElements));
	}

	/**
	 * Wraps a single anchor into a list. With no name given, the anchor's own transition name is
	 * used; an anchor with no name at all is dropped and the launch runs without shared elements.
	 */
	public static void startActivity(final FragmentActivity context, Intent intent, boolean finish, View anchor, String anchorTransitionName) {
		List<Pair<View, String>> sharedElements = new ArrayList<>();
		if (anchorTransitionName == null && anchor != null) {
			anchorTransitionName = ViewCompat.getTransitionName(anchor);
		}
		if (anchor != null && anchorTransitionName != null) {
			sharedElements.add(new Pair<>(anchor, anchorTransitionName));
		}
		startActivity(context, intent, finish, sharedElements);
	}

	/**
	 * Keeps only pairs that have both a view and a transition name (the given one, or else the
	 * view's own) and writes that name back onto the view, so both activities match on it.
	 */
	public static void startActivity(final FragmentActivity context, Intent intent, boolean finish, List<Pair<View, String>> sharedElements) {
		ArrayList<Pair> sharedElementSafe = new ArrayList<>();

		if (sharedElements != null) {
			// skip entries without a view or transition name
			for (int index = 0; index < sharedElements.size(); index++) {
				Pair<View, String> sharedElement = sharedElements.get(index);
				View shared = sharedElement.first;
				String transitionName = sharedElement.second;

				if (transitionName == null) {
					transitionName = ViewCompat.getTransitionName(sharedElement.first);
				}

				if (shared != null && transitionName != null) {
					ViewCompat.setTransitionName(shared, transitionName);
					sharedElementSafe.add(Pair.create(shared, transitionName));
				}
			}
		}
		// The navigation bar background joins the shared elements when it has a transition name,
		// so it takes part in the transition like the other views.
		View navigationBarBg = context.getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground);
		if (navigationBarBg != null && ViewCompat.getTransitionName(navigationBarBg) != null) {
			sharedElementSafe.add(new Pair<>(navigationBarBg, ViewCompat.getTransitionName(navigationBarBg)));
		}


		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
				context,
				sharedElementSafe.toArray(new Pair[sharedElementSafe.size()])
		);

		// Without finish, or below Jelly Bean, the activity starts with the transition options,
		// and finishing waits until the exit transition ends. With finish on Jelly Bean or later,
		// TaskStackBuilder starts a new task built from the intent's parent chain, without
		// transition options.
		if (!finish || (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
			ActivityCompat.startActivity(context, intent, options.toBundle());

			if(finish) {
				context.supportFinishAfterTransition();
			}

		} else {
			TaskStackBuilder tsb = TaskStackBuilder.create(context);
			tsb.addNextIntentWithParentStack(intent);
			tsb.startActivities();
		}
	}
	/**
	 * Captures the context now and applies the setting once the map is ready, asynchronously.
	 */
	static void enableMyLocation(MapView map, final boolean enable) {
		final Context context = map.getContext();
		map.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				enableMyLocation(context, googleMap, enable);
			}
		});
	}
	static void enableMyLocation(Context context, GoogleMap map, boolean enable) {
		// Either fine or coarse location permission is enough; with neither, it returns silently
		// instead of calling setMyLocationEnabled, which requires one of them.
		if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		map.setMyLocationEnabled(enable);
	}

}
