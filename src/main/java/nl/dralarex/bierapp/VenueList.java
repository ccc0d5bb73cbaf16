/*
 * Shows venues in a two-column grid, with a taller first card spanning both columns, sorted by
 * distance from the last known location. Each on-screen card that has a bearing view gets a
 * compass arrow pointing toward its venue. Venue and user data come from two subscriptions opened
 * in onStart and closed in onStop, and each delivery replaces adapter state and rebinds
 * everything. Location arrives as a sticky event-bus event that re-sorts the adapter's list and
 * turns distance labels on. Accelerometer and magnetometer readings are registered in onResume and
 * removed in onPause; they are smoothed into a device heading and applied directly to on-screen
 * children without rebinding.
 */
package nl.dralarex.bierapp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.common.FragmentActivityWithNavigation;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.image.ImageCache;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("Convert2Diamond")
public class VenueList extends Fragment implements ShowTitle {
	private static final String TAG = "VenueList";
	private static final boolean DEBUG = false;

	/**
	 * Created in onCreateView, so it is still null when the sticky location event is delivered
	 * during registration in onCreate; onEvent checks for that.
	 */
	VenueAdapter adapter;
	/**
	 * Cleared in onDestroyView; updateWithBearing does nothing while it is null.
	 */
	RecyclerView venuesList;
	View empty;
	/**
	 * Latest fix from the event bus. sort uses it to set each venue's location, and
	 * updateWithBearing treats it as usable only while it is under one hour old.
	 */
	Location currentLocation;

	/**
	 * Becomes true on the first location event and is handed to each new adapter, so a view
	 * rebuilt after a fix already shows distances.
	 */
	boolean showDistance = false;

	private RxSubscription venuesSubscription;
	private RxSubscription userSubscription;
	private ImageCache.List imageCache;

	/**
	 * Scratch buffers reused on every sensor event: a 3x3 rotation matrix and the
	 * azimuth/pitch/roll output.
	 */
	float[] rotationMatrix = new float[9], orientation = new float[3];
	float currentDeviceBearing = 0f;

	int i = 0;

	/**
	 * Binds VenueData into card views. The venue list and user are replaced wholesale through set,
	 * and the caller must notify the adapter afterwards.
	 */
	public static class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.ViewHolder> {
		private UserData user;
		ArrayList<VenueData> venues = new ArrayList<VenueData>();
		private final FragmentActivityBase cxt;
		private boolean distance;

		public static class ViewHolder extends RecyclerView.ViewHolder {
			public ViewGroup viewGroup;
			public TextView text1;
			public TextView text2;
			public TextView text3;
			public TextView distance;
			public TextView wishlistCount;
			public ImageView photo;

			/**
			 * Views are looked up once per holder. onBindViewHolder null-checks wishlistCount, so
			 * a layout without that view still binds.
			 */
			public ViewHolder(ViewGroup v) {
				super(v);
				viewGroup = v;
				text1 = (TextView) v.findViewById(android.R.id.text1);
				text2 = (TextView) v.findViewById(android.R.id.text2);
				text3 = (TextView) v.findViewById(R.id.text3);
				distance = (TextView) v.findViewById(R.id.distance);
				wishlistCount = (TextView) v.findViewById(R.id.wishlistCount);
				photo = (ImageView) v.findViewById(android.R.id.icon);
			}

		}

		public void set(UserData user) {
			this.user = user;
		}

		/**
		 * Keeps the caller's list by reference, not a copy. onEvent later sorts this same list in
		 * place through getVenues.
		 */
		public void set(ArrayList<VenueData> venues) {
			this.venues = venues;
		}

		public ArrayList<VenueData> getVenues() {
			return venues;
		}

		public void setDistance(boolean distance) {
			this.distance = distance;
		}

		@Override
		public void onViewDetachedFromWindow(final ViewHolder holder) {
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.venue_item_fancy, parent, false);

			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			final VenueData venue = venues.get(position);

			int minimumHeightInDP = 180;

			// Converts 180dp to pixels; at density 2.0 that is 360px, and the first card gets
			// 540px.
			int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minimumHeightInDP, holder.viewGroup.getContext().getResources().getDisplayMetrics());

			// Height is set on every bind because holders are recycled; a holder that once showed
			// position 0 would otherwise keep the 1.5x height elsewhere.
			holder.viewGroup.getLayoutParams().height = (position == 0) ? (int) (pixels * 1.5) : pixels;
			// The tag lets updateWithBearing find a child's venue straight from the view, without
			// going through the adapter.
			holder.viewGroup.setTag(R.id.venue, venue);

			// Each text is written only when it differs from what the recycled view already shows.
			if (!venue.getName().equals(holder.text1.getText()))
				holder.text1.setText(venue.getName());
			if (!venue.getSecondName().equals(holder.text2.getText()))
				holder.text2.setText(venue.getSecondName());
			String lastUpdated = venue.lastUpdated.toString();
			if (!lastUpdated.equals(holder.text3.getText()))
				holder.text3.setText(lastUpdated);

			// From 5000 metres on, distances show as whole kilometres truncated, so 7800 gives
			// "7km" and 4999.6 gives "4999m". The empty string clears a recycled holder while
			// distances are off.
			String distanceString = "";
			if (distance)
				distanceString = ((venue.distance >= 5000) ? (((int) venue.distance) / 1000) + "km" : ((int) venue.distance) + "m");

			holder.distance.setText(distanceString);

			// The count text is set even when zero, but the view is then hidden with GONE so it
			// takes no space.
			int numberOfBeersOnWishlist = venue.getNumberOfBeersOnWishlist(user);
			if (holder.wishlistCount != null) {
				holder.wishlistCount.setVisibility(numberOfBeersOnWishlist > 0 ? View.VISIBLE : View.GONE);
				holder.wishlistCount.setText(cxt.getString(R.string.wishlist_on, numberOfBeersOnWishlist));
			}

			BeerDataInterface.loadPhotoOfVenue(cxt, venue, null, holder.photo, false, true);

			// A click opens the venue, passing the icon and card content as shared-element
			// candidates.
			holder.viewGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainUtil.showVenue(cxt, false, venue, Pair.create(v.findViewById(android.R.id.icon), MainUtil.NO_TRANSITION_NAME), Pair.create(v.findViewById(R.id.card_content), MainUtil.NO_TRANSITION_NAME));
				}
			});
			// Transition names include the venue id so each card's shared elements are unique
			// within the grid.
			ViewCompat.setTransitionName(holder.viewGroup.findViewById(android.R.id.icon), "image-venue-" + venue.getId());
			ViewCompat.setTransitionName(holder.viewGroup.findViewById(R.id.card_content), "card-content-venue-" + venue.getId());
			// Alpha is reset on every bind so a recycled card never keeps a changed alpha.
			holder.viewGroup.findViewById(R.id.card_content).setAlpha(1.0f);
		}

		@Override
		public int getItemCount() {
			return venues.size();
		}

		@Override
		public long getItemId(int position) {
			return venues.get(position).getId();
		}

		// Provide a suitable constructor (depends on the kind of dataset)
		public VenueAdapter(FragmentActivityBase cxt, boolean distance) {
			this.cxt = cxt;
			this.distance = distance;
		}
	}

	/**
	 * Filtered sensor readings, each null until the first event of its type arrives; no heading is
	 * computed until both exist.
	 */
	private float accel[];
	private float geomagnetic[];
	static final float ALPHA = 0.2f; // smoothing factor of the low-pass filter

	/**
	 * Exponential smoothing: each value moves 20% of the way toward the new reading. When output
	 * is null or the wrong length, a zeroed array is used, so readings of 10 then 10 give 2 then
	 * 3.6. Otherwise output is updated in place and returned.
	 */
	protected float[] lowPass(float[] input, float[] output) {
		if (output == null || input.length != output.length)
			output = new float[input.length];

		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	/**
	 * One listener is registered for both sensors and tells events apart by sensor type.
	 */
	SensorEventListener magnetListener = new SensorEventListener() {
		// -1 means not yet read. The display rotation is read on the first computed heading and
		// then kept for the life of this listener.
		public int rotation = -1;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events can arrive while the fragment has no activity or display, and the rotation
			// lookup below needs both.
			if (getActivity() == null || getActivity().getWindowManager() == null || getActivity().getWindowManager().getDefaultDisplay() == null)
				return;

			// Unreliable readings are dropped unless the app is internal; in that case they pass
			// through flagged, and the arrow is dimmed.
			if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE && !com.zenmelin.app.MainApplication.isInternal(getActivity()))
				return;

			boolean unreliable = event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE;

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accel = lowPass(event.values, accel);
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				geomagnetic = lowPass(event.values, geomagnetic);
			}

			if (accel == null || geomagnetic == null)
				return;

			// getRotationMatrix returns false when the two vectors cannot yield a matrix, and that
			// event is skipped.
			if (SensorManager.getRotationMatrix(rotationMatrix, null, accel, geomagnetic)) {
				SensorManager.getOrientation(rotationMatrix, orientation);
				// Azimuth comes out in radians between -pi and pi and is converted to degrees.
				float azimuth = (float) Math.toDegrees(orientation[0]);
				if (rotation < 0)
					rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
				// Adds the display rotation so the heading is relative to the screen's top. For
				// example, -30 under ROTATION_90 becomes 60; ROTATION_0 leaves it unchanged.
				switch (rotation) {
					case Surface.ROTATION_90:
						azimuth += 90;
						break;
					case Surface.ROTATION_180:
						azimuth += 180;
						break;
					case Surface.ROTATION_270:
						azimuth += 270;
						break;
				}
				updateWithBearing((int) azimuth, unreliable);
			}
		}
	};

	/**
	 * Hides the arrow without a usable location. Otherwise it rotates the arrow by the venue's
	 * bearing minus the device heading, so a venue at 90 with the device facing 30 turns it 60
	 * degrees, and it halves the alpha while accuracy is unreliable.
	 */
	private void updateViewWithBearing(View child, VenueData venue, boolean currentLocationOK, int deviceBearing, boolean accuracyIsBad) {
		ImageView bearingView = (ImageView) child.findViewById(R.id.bearing);
		if (bearingView != null) {
			bearingView.setVisibility(currentLocationOK ? View.VISIBLE : View.GONE);
			if (currentLocationOK) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					bearingView.setAlpha(accuracyIsBad ? 0.5f : 1.0f);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					float rotation = venue.getBearing() - deviceBearing;
					bearingView.setRotation(rotation);
				} else {
					// Before Honeycomb, the previous angle is kept in the view tag. When the angle
					// crosses from below 180 to above it, 360 is subtracted, so 170 followed by
					// 200 becomes -160.
					Float prevRotation = (bearingView.getTag() instanceof Float) ? (Float) bearingView.getTag() : 0f;

					float rotation = venue.getBearing() - deviceBearing;
					bearingView.setTag(new Float(rotation));
					if (prevRotation < 180 && rotation > 180)
						rotation -= 360;
					bearingView.getMatrix().setRotate(rotation);
				}
			}
		}
	}

	private void updateWithBearing(int deviceBearing, boolean accuracyIsBad) {
		// A fix counts only while it is younger than 60*60*1000 = 3,600,000 ms.
		boolean currentLocationOK = currentLocation != null && System.currentTimeMillis() - currentLocation.getTime() < 60 * 60 * 1000L;

		if (venuesList != null) {
			// Walks the on-screen children; an untagged child that is a ViewGroup is searched one
			// level deeper for tagged venue views.
			for (int j = 0; j < venuesList.getChildCount(); j++) {
				View child = venuesList.getChildAt(j);
				Object tag = (child != null) ? child.getTag(R.id.venue) : null;
				if (tag instanceof VenueData)
					updateViewWithBearing(child, (VenueData) tag, currentLocationOK, deviceBearing, accuracyIsBad);
				else if (child instanceof ViewGroup) {
					for (int k = 0; k < ((ViewGroup) child).getChildCount(); k++) {
						View child2 = ((ViewGroup) child).getChildAt(k);
						Object tag2 = child2.getTag(R.id.venue);
						if (tag2 instanceof VenueData)
							updateViewWithBearing(child2, (VenueData) tag2, currentLocationOK, deviceBearing, accuracyIsBad);
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		MainUtil.getEventBus().register(this);

		postponeEnterTransition();
	}

	/**
	 * Updates each venue's location from the current fix, when there is one, then sorts the list
	 * in place, nearest first.
	 */
	public void sort(ArrayList<VenueData> venues) {
		if (venues == null)
			return;
		if (currentLocation != null) {
			for (int i = 0; i < venues.size(); i++)
				venues.get(i).setLocation(currentLocation.getLatitude(), currentLocation.getLongitude());
		}
		Collections.sort(venues, new Comparator<VenueData>() {
			public int compare(@NonNull VenueData lhs, @NonNull VenueData rhs) {
				// The difference is truncated to int, so venues under a metre apart compare equal,
				// e.g. 120.7 and 120.2 give 0.
				return (int) (lhs.getDistance() - rhs.getDistance());
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.venue_list, container, false);
		venuesList = (RecyclerView) view.findViewById(R.id.venues);
		empty = view.findViewById(android.R.id.empty);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		venuesList.setHasFixedSize(true);

		// two-column grid, the first item spans both columns
		GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The first item takes both columns; every other item takes one.
				return position == 0 ? 2 : 1;
			}
		});
		venuesList.setLayoutManager(mLayoutManager);

		// specify an adapter
		adapter = new VenueAdapter((FragmentActivityBase) getActivity(), showDistance);
		venuesList.setAdapter(adapter);

		Resources r = getContext().getResources();
		float spacingOutside = r.getDimension(R.dimen.card_in_recyclerview_outside);
		float spacingInside = r.getDimension(R.dimen.card_in_recyclerview_inside);
		venuesList.addItemDecoration(new GridSpacingItemDecoration(2, (int) spacingOutside, (int) spacingInside, true));

		// Wraps the list for image caching; released in onDestroyView.
		imageCache = ImageCache.makeRecyclerViewWrapper(venuesList, null);

		return view;
	}

	/**
	 * Gives outer edges spacingOutside and gaps between cards spacingInside, with an option for a
	 * full-width first item.
	 */
	public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

		private int spanCount;
		private int spacingInside;
		private int spacingOutside;
		private boolean firstBig;

		public GridSpacingItemDecoration(int spanCount, int spacingOutside, int spacingInside, boolean firstBig) {
			this.spanCount = spanCount;
			this.spacingOutside = spacingOutside;
			this.spacingInside = spacingInside;
			this.firstBig = firstBig;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// With firstBig, positions shift by spanCount-1 so the wide item fills the first
			// virtual row. With two columns, adapter positions 0, 1, 2 become 1, 2, 3, and item 1
			// lands in column 0.
			int position = parent.getChildAdapterPosition(view) + (firstBig ? spanCount - 1 : 0);
			int column = position % spanCount;

			// The full-width item gets outer spacing on the left, right and top.
			if (firstBig && position < spanCount) {
				outRect.left = spacingOutside;
				outRect.right = spacingOutside;
				outRect.top = spacingOutside;
			} else {
				outRect.left = column == 0 ? spacingOutside : spacingInside;
				outRect.right = column == spanCount - 1 ? spacingOutside : spacingInside;
				// Only the first virtual row gets outer top spacing; with firstBig, item 1 sits at
				// position 2 and gets inner top spacing.
				outRect.top = position < spanCount ? spacingOutside : spacingInside;
			}
			outRect.bottom = spacingInside;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Any earlier subscription is closed first, so only one observer of each kind is live.
		if (venuesSubscription != null) {
			venuesSubscription.unsubscribe();
		}
		venuesSubscription = BeerDataInterface.from(getActivity()).getVenues().subscribe("VenueList::getVenues", new RxInlineValueObserver<BeerDataInterface.VenueResult>() {
			public void onStable(RxSubscription subscription, BeerDataInterface.VenueResult value) {
				Log.i(TAG, "got " + value.getVenues().size() + " venuesList");

				// some postprocessing:
				ArrayList<VenueData> venues = value.getVenues();
				// Sorting happens before the list reaches the adapter, so a fix that arrived
				// earlier already orders the new data.
				sort(venues);

				adapter.set(venues);
				adapter.notifyDataSetChanged();
				venuesList.setVisibility(View.VISIBLE);
				empty.setVisibility(View.INVISIBLE);

				// Releases the enter transition postponed in onCreate once the grid has data to
				// show.
				startPostponedEnterTransition();
			}
		});

		if (userSubscription != null) {
			userSubscription.unsubscribe();
		}
		// User data feeds the wishlist counts, so every card is rebound when it changes.
		userSubscription = BeerDataInterface.from(getActivity()).getUser().subscribe("VenueList::getUser", new RxInlineValueObserver<UserData>() {
			public void onStable(RxSubscription subscription, final UserData value) {
				adapter.set(value);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Subscriptions are nulled so the next onStart starts fresh.
		if (venuesSubscription != null) {
			venuesSubscription.unsubscribe();
			venuesSubscription = null;
		}
		if (userSubscription != null) {
			userSubscription.unsubscribe();
			userSubscription = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((Main) getActivity()).getLocationHelper().enableLocationUpdates();

		// Either sensor may be missing; without both, no heading is ever produced and the arrows
		// are never rotated.
		SensorManager sensor = (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);
		Sensor sensorMagnetic = sensor == null ? null : sensor.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (sensor != null && sensorMagnetic != null) {
			sensor.registerListener(magnetListener, sensorMagnetic, SensorManager.SENSOR_DELAY_UI);
		}

		Sensor sensorAccelerometer = sensor == null ? null : sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null && sensorAccelerometer != null) {
			sensor.registerListener(magnetListener, sensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((Main) getActivity()).getLocationHelper().disableLocationUpdates();
		SensorManager sensor = (SensorManager) getActivity().getSystemService(Activity.SENSOR_SERVICE);
		if (sensor != null) {
			// unregisterListener with only the listener removes it from both sensors at once.
			sensor.unregisterListener(magnetListener);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.venue_list, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		if (searchItem != null && getActivity() != null) {
			SearchManager searchManager =
					(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView =
					(SearchView) MenuItemCompat.getActionView(searchItem);
			if (searchView != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.viewAsMap);

		// Developer items are visible only when the app is internal.
		MenuItem developerOptions = menu.findItem(R.id.developerOptions);
		if (developerOptions != null) {
			developerOptions.setVisible(com.zenmelin.app.MainApplication.isInternal(getActivity()));
		}
		MenuItem developerRefresh = menu.findItem(R.id.developerRefresh);
		if (developerRefresh != null) {
			developerRefresh.setVisible(com.zenmelin.app.MainApplication.isInternal(getActivity()));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		venuesList = null;
		if (imageCache != null) {
			imageCache.onDestroyView();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		MainUtil.getEventBus().unregister(this);
	}

	@Override
	public void destroyTitle(@NonNull View view) {

	}

	/**
	 * Sticky, so a fix posted before registration is delivered during onCreate. At that point only
	 * the fields change, and onCreateView later builds the adapter with distances on.
	 */
	@Subscribe(sticky = true)
	public void onEvent(Location location) {
		currentLocation = location;
		showDistance = true;
		if (adapter != null) {
			// Re-sorts the list the adapter already holds, in place, with the new fix before
			// rebinding.
			sort(adapter.getVenues());
			adapter.setDistance(showDistance);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void showTitle(@NonNull TitleBuilder titleBuilder) {
		titleBuilder.setTitle(R.string.venueList);
		// The floating button starts the activity's search.
		titleBuilder.setFAB(R.drawable.ic_search_black_24dp, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onSearchRequested();
			}
		});
	}

	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case R.id.viewAsMap:
				VenueMap map = new VenueMap();

				// Opens the venue map with navigation under the tag "venuesList-map".
				FragmentActivityWithNavigation.showFragmentWithNavigation(getActivity(), map, "venuesList-map", null, true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


}
