/*
 * Lists the beers returned by the advisor query for this fragment's arguments. Each row's score is
 * drawn as a progress bar scaled between the result's min and max. onCreate builds the adapter and
 * calls resetList, which subscribes to BeerDataInterface.getAdvisedBeers and refills the adapter
 * on each stable result; onDestroy drops that subscription. The query's own beers are listed first
 * with a checked box instead of a score, unless the "hide-query" argument is true. Tapping a row
 * hands the beer to the parent Beerbook fragment, and showTitle puts an optional venue name in the
 * subtitle.
 */
package nl.dralarex.bierapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenmelin.common.BSets;
import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.image.ImageCache;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;

public class AdvisorResult extends Fragment implements ShowTitle {
	protected static final String TAG = "AdvisorResult";
	private static final boolean DEBUG = false;
	/**
	 * The single live advisor subscription: resetList replaces it and onDestroy releases it.
	 */
	private RxSubscription subscription;
	@Nullable
	private ArrayAdapter<BSets.Result<Integer, Beer>> adapter;
	private ImageCache.List imageCache;
	/**
	 * Min and max of the latest result. getView scales each score onto 0..100 between them.
	 */
	private double min;
	private double max;
	/**
	 * Set in onStable before any rows are added, which is what lets getView read it for its
	 * priority check.
	 */
	private BeerDataInterface.AdviseResult result;
	
	@NonNull
	public static AdvisorResult newInstance(@Nullable Bundle args) {
		// A null args is replaced by an empty Bundle, so fragments made here always have
		// arguments. resetList and onStable read them without null checks.
		if (args == null)
			args = new Bundle();
		final AdvisorResult f = new AdvisorResult();
		f.setArguments(args);
		return f;
	}

	public void showBeer(int beer_id, View v) {
		final Fragment f = getParentFragment();
		// Does nothing unless the parent fragment is a Beerbook. This fragment's arguments are
		// passed along with the beer id.
		if (f instanceof Beerbook) {
			((Beerbook) f).showBeer(beer_id, false, true, getArguments(), null,
					v);
		}
	}

	public void showBeer(BeerData beer, View v) {
		showBeer(beer.getId(), v);
	}

	private void loadImage(BeerData beerData, ImageView imageView) {
		// Returns early when detached, because the density and the FragmentActivityBase both come
		// from the activity.
		if (getActivity() == null)
			return;

		// The 50x75 dp thumbnail is converted to pixels: at density 2.0 it requests 100x150.
		final float density = getActivity().getResources().getDisplayMetrics().density;
		BeerDataInterface.loadPhoto((FragmentActivityBase) getActivity(),
				imageCache, beerData, null, imageView, false, true,
				(int) (50.0f * density), (int) (75.0f * density));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "AdvisorResult");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Built before resetList runs, because the subscription's observer fills this adapter.
		adapter = new ArrayAdapter<BSets.Result<Integer, Beer>>(getActivity(),
				R.layout.beer_item_result) {
			@Override
			public View getView(int position, @Nullable View convertView,
					ViewGroup parent) {
				final BSets.Result<Integer, Beer> keyValue = getItem(position);
				View itemView = convertView;
				if (itemView == null) {
					final LayoutInflater inflater = LayoutInflater.from(parent
							.getContext());
					itemView = inflater.inflate(R.layout.beer_item, parent,
							false);
				}
				final Beer beer = keyValue.data;
				final BeerData beerData = beer.beerData;

				// beers from the query itself are shown checked, without a score
				final boolean priority = (result.getQuery() != null && result.getQuery().contains(keyValue)); 

				final CheckBox checkBox = (CheckBox) itemView
						.findViewById(android.R.id.checkbox);
				if (checkBox != null) {
					checkBox.setEnabled(false);
					checkBox.setVisibility(priority ? View.VISIBLE : View.GONE);
					if (priority)
						checkBox.setChecked(true);
				}
				((TextView) itemView.findViewById(android.R.id.text1))
						.setText(beerData.name);
				final TextView text2 = (TextView) itemView
						.findViewById(android.R.id.text2);
				if (text2 != null)
					text2.setText(beerData.getBeerClass() + ", "
							+ beerData.getAlcohol() + "%");
				final ProgressBar progressBar = (ProgressBar) itemView
						.findViewById(R.id.score);
				
				progressBar.setVisibility(priority ? View.GONE : View.VISIBLE);
				// Example: with min 2, max 6 and score 5, the bar shows (5-2)/(6-2)*100 = 75.
				if (!priority)
					progressBar.setProgress((int) ((keyValue.score - min) / (max - min) * 100.0));

				itemView.findViewById(R.id.separator)
						.setVisibility(View.GONE);
				final RatingBar ratingBar = (RatingBar) itemView
						.findViewById(R.id.rating);
				if (ratingBar != null) {
					final int rating = beer.userBeer != null ? beer.userBeer
							.getRating() : 0;
					// The user rating is in half-stars, and no userBeer counts as 0. Zero or less
					// hides the bar, while 7 shows 3.5 stars.
					if (rating <= 0) {
						ratingBar.setVisibility(View.GONE);
					} else {
						ratingBar.setVisibility(View.VISIBLE);
						ratingBar.setRating(rating / 2.0f);
					}
				}
				final View v = itemView.findViewById(android.R.id.icon);
				if (v instanceof ImageView) {
					final ImageView imageView = (ImageView) v;
					loadImage(beerData, imageView);
				}
				LinearLayout tagLayout = (LinearLayout) itemView
						.findViewById(R.id.tags);
				if (tagLayout != null) {
					beer.addTags(tagLayout, getContext(), true);
				}

				return itemView;
			}
		};
		resetList();
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		final View view = inflater.inflate(R.layout.beer_list, null);
		final ListView listView = (ListView) view
				.findViewById(android.R.id.list);
		if (listView != null) {
			// The list-view image cache is created here, so loadImage calls from getView use this
			// list's wrapper.
			imageCache = ImageCache.makeListViewWrapper(listView, null);
			listView.setTextFilterEnabled(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Passes the clicked row's object to showBeer, which forwards it to the parent
					// Beerbook.
					showBeer(adapter.getItem(position).object, view);
				}
			});
		}
		listView.setAdapter(adapter);
		listView.setEmptyView(view.findViewById(android.R.id.empty));
		final TextView sort = (TextView) view.findViewById(R.id.sort);
		if (sort != null)
			sort.setVisibility(View.GONE);

		return view;
	}

	@Nullable
	public Adapter getAdapter() {
		return adapter;
	}

	public void resetList() {
		// The previous subscription is dropped first, so results from an older query cannot refill
		// the list.
		if (subscription != null)
			subscription.unsubscribe();
		subscription = BeerDataInterface
				.from(getActivity())
				.getAdvisedBeers(getArguments(), Integer.MAX_VALUE)
				.subscribe("AdvisorResult::getAdvisedBeers",
						new RxInlineValueObserver<BeerDataInterface.AdviseResult>() {
							@Override
							public void onStable(RxSubscription subscription,
									BeerDataInterface.AdviseResult result) {
								AdvisorResult.this.result = result;
								
								// An empty result with no beers and no query leaves the previous
								// rows and min/max untouched.
								if (result.getBeers().size() > 0 || result.getQuery().size() > 0) {
									min = result.getMin();
									max = result.getMax();
									// Change notifications are turned off so the clear and all the
									// adds produce one notifyDataSetChanged at the end.
									adapter.setNotifyOnChange(false);
									adapter.clear();
									// Query beers go in first, ahead of the advised beers, unless
									// the "hide-query" argument is true.
									if (!getArguments().getBoolean("hide-query", false)) {
										for (BSets.Result<Integer, Beer> b : result.getQuery())
											adapter.add(b);
									}
									for (BSets.Result<Integer, Beer> b : result.getBeers())
										adapter.add(b);
									adapter.notifyDataSetChanged();
								}
							}
						});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulled after unsubscribing, so a later resetList does not unsubscribe the same
		// subscription again.
		if (subscription != null) {
			subscription.unsubscribe();
			subscription = null;
		}
	}

	@Override
	public void showTitle(TitleBuilder title) {
		title.setTitle(R.string.advisor_result);
		// The subtitle is set only when the arguments carry a "venueName" string; otherwise only
		// the title shows.
		String venueName = null;
		if (getArguments() != null) {
			venueName = getArguments().getString("venueName");
		}
		if (venueName != null)
			title.setSubtitle(venueName);
	}

	@Override
	public void destroyTitle(View view) {
	}

}
