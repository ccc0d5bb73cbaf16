/*
 * Shows the all-beers screen: up to four horizontal pagers (top rated, featured, recently rated,
 * most popular), all built from one BeerResult delivered by a subscription to BeerDataInterface.
 * onCreateView finds the pagers, their empty placeholders and their headers. onViewCreated
 * subscribes, and each stable value is stored in result and passed to update, which filters and
 * sorts it per section and fills the pagers. The enter transition is postponed in onCreate and
 * started from update once the view is about to draw. Tapping a beer or a header opens the full
 * list through showList with that section's sort, filter and title.
 */
package nl.dralarex.bierapp;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.common.FragmentActivityWithNavigation;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;

import java.util.ArrayList;

public class AllBeers extends Fragment implements ShowTitle {

	/**
	 * Enables the Log.i calls in the lifecycle methods, update and menu handling.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "AllBeers";

	/**
	 * Each pager field is null when the layout has no such section; update skips every null pager.
	 */
	private RecyclerView topBeers;
	private View topBeersEmpty;
	private RecyclerView featuredBeers;
	private View featuredBeersEmpty;
	private RecyclerView popularBeers;
	private View popularBeersEmpty;
	private RecyclerView recentRatedBeers;
	private View recentRatedBeersEmpty;

	/**
	 * Replaced in onViewCreated and released in onDestroyView, so values stop reaching a view that
	 * no longer exists.
	 */
	private RxSubscription subscription;
	/**
	 * Latest stable value. It is null until the first delivery and again after onDestroyView, and
	 * update does nothing while it is null.
	 */
	private @Nullable BeerDataInterface.BeerResult result;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the search and list menu items never
		// appear.
		setHasOptionsMenu(true);
		// The transition is started from update, through scheduleStartPostponedTransition, only
		// once a result exists to show.
		postponeEnterTransition();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A second view creation would otherwise leave the earlier subscription also feeding
		// update.
		if (subscription != null)
			subscription.unsubscribe();
		subscription = BeerDataInterface.from(getActivity())
				.getAllBeers(null)
				.subscribe(TAG, new RxInlineValueObserver<BeerDataInterface.BeerResult>() {
					@Override
					public void onStable(RxSubscription subscription, BeerDataInterface.BeerResult v) {
						result = v;
						update();
					}
				});
	}

	// Starts the postponed enter transition once the shared element is about to be drawn
	private void scheduleStartPostponedTransition(final View sharedElement) {
		sharedElement.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					// count starts at 0, so the check fails on the first pre-draw: the listener
					// removes itself and starts the transition, and returning true lets that frame
					// draw.
					int count = 0;

					@Override
					public boolean onPreDraw() {
						if (count-- > 0)
							return true;
						sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
						startPostponedEnterTransition();
						return true;
					}
				});
	}

	/**
	 * Rebuilds every pager that is present from result; each section derives its own filtered or
	 * sorted list, and an empty list swaps the pager for its placeholder.
	 */
	private void update() {
		if (DEBUG) Log.i(TAG, "update: " + result);
		if (result == null)
			return;
		scheduleStartPostponedTransition(getView());
		if (topBeers != null) {
			// Top section: only beers passing AT_LEAST_GENERAL_RATED_FOR_TOP, ordered by general
			// rating; its visibility depends on this filtered list, not on result.
			BeerDataInterface.BeerResult beertop = result.filter(BeerDataInterface.Filter.AT_LEAST_GENERAL_RATED_FOR_TOP);
			beertop.sort(BeerDataInterface.Sort.GENERAL_RATING);
			ArrayList<Beer> beertopbeers = beertop.getBeers();
			MainUtil.displayBeerPager(beertopbeers, beertop.getUser(), topBeers, (FragmentActivityBase)getActivity(), new MainUtil.BeerPagerClick() {
				@Override
				public void onClick(Beer beer, View view) {
					// Passes the beer id and this section's sort, filter and title, so the full
					// list matches the pager and the tapped view becomes the shared element.
					showList(view, beer.beerData.getId(), BeerDataInterface.Sort.GENERAL_RATING, BeerDataInterface.Filter.AT_LEAST_GENERAL_RATED_FOR_TOP, R.string.top_rated_beers);
				}
			});
			// An empty list hides the pager and shows its placeholder; a non-empty list does the
			// opposite.
			topBeers.setVisibility(beertopbeers.isEmpty() ? View.GONE : View.VISIBLE);
			if (topBeersEmpty != null)
				topBeersEmpty.setVisibility(beertopbeers.isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (featuredBeers != null) {
			BeerDataInterface.BeerResult beerfeatured = result.filter(BeerDataInterface.Filter.GENERAL_FEATURED);
			beerfeatured.sort(BeerDataInterface.Sort.GENERAL_RATING);
			ArrayList<Beer> beerfeaturedbeers = beerfeatured.getBeers();
			MainUtil.displayBeerPager(beerfeaturedbeers, beerfeatured.getUser(), featuredBeers, (FragmentActivityBase)getActivity(), new MainUtil.BeerPagerClick() {
				@Override
				public void onClick(Beer beer, View view) {
					showList(view, beer.beerData.getId(), BeerDataInterface.Sort.GENERAL_RATING, BeerDataInterface.Filter.GENERAL_FEATURED, R.string.featured_beers);
				}
			});
			featuredBeers.setVisibility(beerfeaturedbeers.isEmpty() ? View.GONE : View.VISIBLE);
			if (featuredBeersEmpty != null)
				featuredBeersEmpty.setVisibility(beerfeaturedbeers.isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (recentRatedBeers != null) {
			// Recent section: a new BeerResult built from the unfiltered result, sorted by general
			// rating timestamp, with no filter passed on click.
			BeerDataInterface.BeerResult beerrecent = new BeerDataInterface.BeerResult(result);
			beerrecent.sort(BeerDataInterface.Sort.GENERAL_RATING_TIMESTAMP);
			ArrayList<Beer> beerrecentbeers = beerrecent.getBeers();
			MainUtil.displayBeerPager(beerrecentbeers, result.getUser(), recentRatedBeers, (FragmentActivityBase)getActivity(), new MainUtil.BeerPagerClick() {
				@Override
				public void onClick(Beer beer, View view) {
					showList(view, beer.beerData.getId(), BeerDataInterface.Sort.GENERAL_RATING_TIMESTAMP, null, R.string.recent_rated_beers);
				}
			});
			// Visibility here checks result's own list, which holds the same unfiltered beers.
			recentRatedBeers.setVisibility(result.getBeers().isEmpty() ? View.GONE : View.VISIBLE);
			if (recentRatedBeersEmpty != null)
				recentRatedBeersEmpty.setVisibility(result.getBeers().isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (popularBeers != null) {
			// Popular section sorts result itself rather than a new BeerResult, since, like the
			// recent section, it shows every beer.
			result.sort(BeerDataInterface.Sort.POPULARITY);
			ArrayList<Beer> beerpopulairbeers = result.getBeers();
			MainUtil.displayBeerPager(beerpopulairbeers, result.getUser(), popularBeers, (FragmentActivityBase)getActivity(), new MainUtil.BeerPagerClick() {
				@Override
				public void onClick(Beer beer, View view) {
					showList(view, beer.beerData.getId(), BeerDataInterface.Sort.POPULARITY, null, R.string.most_popular_beers);
				}
			});
			popularBeers.setVisibility(result.getBeers().isEmpty() ? View.GONE : View.VISIBLE);
			if (popularBeersEmpty != null)
				popularBeersEmpty.setVisibility(result.getBeers().isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG) Log.i(TAG, "onCreateView");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.all_beers, container, false);

		topBeers = (RecyclerView) view.findViewById(R.id.top_rated_beers);
		featuredBeers = (RecyclerView) view.findViewById(R.id.featured_beers);
		recentRatedBeers = (RecyclerView) view.findViewById(R.id.recent_rated_beers);
		popularBeers = (RecyclerView) view.findViewById(R.id.most_popular_beers);

		topBeersEmpty = view.findViewById(R.id.empty_top_rated_beers);
		featuredBeersEmpty = view.findViewById(R.id.featured_beers_empty);
		recentRatedBeersEmpty = view.findViewById(R.id.recent_rated_beers_empty);
		popularBeersEmpty = view.findViewById(R.id.most_popular_beers_empty);

		// A pager is set up only when the inflated layout contains it.
		if (topBeers != null)
			MainUtil.setupBeerPager(topBeers);
		if (this.featuredBeers != null)
			MainUtil.setupBeerPager(this.featuredBeers);
		if (this.recentRatedBeers != null)
			MainUtil.setupBeerPager(this.recentRatedBeers);
		if (this.popularBeers != null)
			MainUtil.setupBeerPager(this.popularBeers);

		View topBeersHeader = view.findViewById(R.id.top_rated_beers_header);
		View featuredBeersHeader = view.findViewById(R.id.featured_beers_header);
		View recentRatedBeersHeader = view.findViewById(R.id.recent_rated_beers_header);
		View popularBeersHeader = view.findViewById(R.id.most_popular_beers_header);

		// Headers open the whole section list. beerID -1 and a null view make showList omit the
		// beerID key and the shared element.
		topBeersHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showList(null, -1, BeerDataInterface.Sort.GENERAL_RATING, BeerDataInterface.Filter.AT_LEAST_GENERAL_RATED_FOR_TOP, R.string.top_rated_beers);
			}
		});
		featuredBeersHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showList(null, -1, BeerDataInterface.Sort.GENERAL_RATING, BeerDataInterface.Filter.GENERAL_FEATURED, R.string.featured_beers);
			}
		});
		recentRatedBeersHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showList(null, -1, BeerDataInterface.Sort.GENERAL_RATING_TIMESTAMP, null, R.string.recent_rated_beers);

			}
		});
		popularBeersHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showList(null, -1, BeerDataInterface.Sort.POPULARITY, null, R.string.most_popular_beers);

			}
		});

		// Redraws from any result already held; when there is none, update returns and the
		// subscription made in onViewCreated fills the pagers later.
		update();

		return view;
	}

	/**
	 * Builds the argument Bundle for the full beer list from a copy of this fragment's arguments,
	 * so the original Bundle is left unchanged.
	 */
	private void showList(View view, int beerID, BeerDataInterface.Sort sort, BeerDataInterface.Filter filter, int title) {
		// getString and showBeerList both need the activity, so a detached fragment does nothing.
		if (getActivity() == null)
			return;
		Bundle args;
		if (getArguments() != null)
			args = new Bundle(getArguments());
		else
			args = new Bundle();
		args.putString("venueName", getString(title));
		args.putBoolean("disableSearch", true);
		args.putBoolean("disableSort", true);
		// A null sort or filter is stored as an empty string, so both keys are always present.
		args.putString("sort", sort != null ? sort.toString() : "");
		args.putString("filter", filter != null ? filter.toString() : "");
		if (beerID >= 0)
			args.putInt("beerID", beerID);
		// Only use a shared element transition when a specific beer was clicked
		if (view != null && beerID >= 0) {
			// Pairs the tapped view with the transition name "viewpager" for the shared element
			// animation.
			MainUtil.showBeerList(getActivity(), false, args,
					Pair.<View, String>create(view, "viewpager"));
		} else {
			MainUtil.showBeerList(getActivity(), false, args);
		}
	}

	@Override
	public void onDestroyView() {
		if (DEBUG) Log.i(TAG, "onDestroyView");
		super.onDestroyView();
		topBeers = null;
		featuredBeers = null;
		popularBeers = null;
		topBeersEmpty = null;
		featuredBeersEmpty = null;
		popularBeersEmpty = null;
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
		result = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.all_beers, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		if (searchItem != null && getActivity() != null) {
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			if (searchView != null)
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (DEBUG) Log.i(TAG, "onOptionsItemSelected: " + item.toString());
		switch (item.getItemId()) {
			// Opens Beerbook with a copy of the arguments through navigation, under the tag
			// "all-beers-list".
			case R.id.allBeersList:
				// clone gives Beerbook its own copy of the arguments, or an empty Bundle without them.
				Fragment f = instantiate(getActivity(), Beerbook.class.getName(), getArguments() != null ? (Bundle) getArguments().clone() : new Bundle());
				FragmentActivityWithNavigation.showFragmentWithNavigation(getActivity(), f, "all-beers-list", null, true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void showTitle(TitleBuilder tb) {
		tb.setTitle(R.string.all_beers);
		tb.setFAB(R.drawable.ic_search_black_24dp, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onSearchRequested();
			}
		});
	}

	@Override
	public void destroyTitle(View decor) {

	}
}
