/*
 * Builds the personal overview screen: the user's name, city and country, counts of rated,
 * remarked and wishlisted beers, and four horizontal beer pagers (latest rated, best rated,
 * advised, wishlist). onCreateView inflates the layout and opens three data subscriptions. Each
 * onStable callback fills its sections through the root view it captured, and hides the pager and
 * header button and shows a placeholder when nothing came back. Tapping a header or a pager card
 * calls one of the show methods, which copy the fragment arguments, add list settings and open a
 * full beer list through MainUtil.showBeerList. The three subscription fields are the shared
 * state: each is released before it is replaced, and all are released in onDestroyView.
 */
package nl.dralarex.bierapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenmelin.common.BSets;
import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.common.Util;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValueObserver;

import java.util.ArrayList;

/**
 * Also supplies the toolbar title and search button through ShowTitle, so the hosting activity can
 * ask it for them.
 */
public class Personal extends Fragment implements ShowTitle {
    /**
     * Subscriptions are kept so they can be cancelled: their callbacks write into the view
     * hierarchy captured in onCreateView and must stop once that hierarchy is gone.
     */
    private RxSubscription ratedBeersSubscription;
    private RxSubscription wishlistSubscription;
    private RxSubscription advisedSubscription;

    /**
     * Passed unchanged as the "adviseOn" extra in showAdvisedBeer; it starts as null and is not
     * assigned in this class.
     */
    long[] adviseOn = null;

    private static final String TAG = "Personal";

    private static final boolean DEBUG = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.personal, container, false);

        // Each lookup result here is null-checked before use, so the fragment still works if the
        // inflated layout lacks the profile button or any of the three profile text views.
        final ImageButton profileButton = (ImageButton) view.findViewById(R.id.profileImagePersonal);
        if (profileButton != null) {
            profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        final TextView fullname = (TextView) view.findViewById(R.id.full_name_personal);
        final TextView city = (TextView) view.findViewById(R.id.city_personal);
        final TextView country = (TextView) view.findViewById(R.id.country_of_origin_personal);

        final TextView beersRated = (TextView) view.findViewById(R.id.beersRated);
        final TextView beersWithRemark = (TextView) view.findViewById(R.id.beersWithRemark);
        final TextView beersOnWishlist = (TextView) view.findViewById(R.id.beersOnWishlist);

        // Releases any subscription still held before a new one is stored, so a second
        // onCreateView on the same instance does not leave the old callback alive.
        if (this.ratedBeersSubscription != null) {
            this.ratedBeersSubscription.unsubscribe();
        }

        this.ratedBeersSubscription = BeerDataInterface.from(this.getActivity())
                .getAllBeers(BeerDataInterface.Filter.PERSONAL)
                .subscribe("Personal::getAllBeers", new RxInlineValueObserver<BeerDataInterface.BeerResult>() {
                    @Override
                    public void onStable(RxSubscription sub, BeerDataInterface.BeerResult result) {
                        // One empty flag drives the latest-rated section, the best-rated section
                        // and both header click handlers, so they show or hide together.
                        boolean empty = result.isEmpty();

                        Log.i(TAG, "got " + result.getBeers().size() + " personal beers");

                        {
                            final View recent = view.findViewById(R.id.latest_rated_beers_header);
                            // With no beers the header gets no click listener and its button1
                            // child is hidden, so an empty list cannot be opened; otherwise the
                            // header opens the whole list with no starting beer.
                            recent.setOnClickListener(empty ? null : new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showLatestRatedBeer(null, -1);
                                }
                            });
                            recent.findViewById(android.R.id.button1).setVisibility(empty ? View.GONE : View.VISIBLE);

                            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.latest_rated_beers);
                            MainUtil.setupBeerPager(recyclerView);
                            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);

                            final View noneFound = view.findViewById(R.id.latest_rated_beers_empty);
                            if (noneFound != null) {
                                noneFound.setVisibility(empty ? View.VISIBLE : View.GONE);
                            }

                            // The latest-rated pager gets its own BeerResult built from result and
                            // sorted by time of rating, because result itself is re-sorted by
                            // rating further down for the best-rated pager.
                            BeerDataInterface.BeerResult displayResult = new BeerDataInterface.BeerResult(result);
                            displayResult.sort(BeerDataInterface.Sort.TIME_OF_RATING);

                            MainUtil.displayBeerPager(
                                    displayResult.getBeers(),
                                    displayResult.getUser(),
                                    recyclerView,
                                    (FragmentActivityBase) getActivity(),
                                    new MainUtil.BeerPagerClick() {
                                        @Override
                                        public void onClick(final Beer beer, final View v) {
                                            // A card tap passes the tapped view and the beer's id,
                                            // which makes the list open at that beer with a
                                            // shared-element transition.
                                            showLatestRatedBeer(v, beer.beerData.getId());
                                        }
                                    });
                        }

                        // Sorted in place after the copy above was taken, so the best-rated pager
                        // and the counts below read result in rating order.
                        result.sort(BeerDataInterface.Sort.RATING);

                        {
                            final View best = view.findViewById(R.id.best_rated_beers_header);
                            best.setOnClickListener(empty ? null : new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showRatedBeer(null, -1);
                                }
                            });
                            best.findViewById(android.R.id.button1).setVisibility(empty ? View.GONE : View.VISIBLE);

                            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.best_rated_beers);
                            MainUtil.setupBeerPager(recyclerView);
                            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);

                            final View noneFound = view.findViewById(R.id.best_rated_beers_empty);
                            if (noneFound != null) {
                                noneFound.setVisibility(empty ? View.VISIBLE : View.GONE);
                            }

                            MainUtil.displayBeerPager(
                                    result.getBeers(),
                                    result.getUser(),
                                    recyclerView,
                                    (FragmentActivityBase) getActivity(),
                                    new MainUtil.BeerPagerClick() {
                                        @Override
                                        public void onClick(final Beer beer, final View v) {
                                            showRatedBeer(v, beer.beerData.getId());
                                        }
                                    });
                        }
                        {
                            // Both counts come from filtering the personal result, so only beers
                            // in that result can be counted. For example, 10 personal beers with 7
                            // rated and 3 remarked show "7" and "3".
                            int rated = result.filter(BeerDataInterface.Filter.ONLY_RATED).getBeers().size();
                            beersRated.setText(Integer.toString(rated));

                            int remarked = result.filter(BeerDataInterface.Filter.ONLY_WITH_REMARKS).getBeers().size();
                            beersWithRemark.setText(Integer.toString(remarked));

                            // The profile fields are filled from the same emission as the lists,
                            // so they refresh whenever the personal beers change.
                            UserData user = result.getUser();

                            if (fullname != null) {
                                fullname.setText(user.getFullName());
                            }

                            if (city != null) {
                                city.setText(user.getCity());
                            }

                            if (country != null) {
                                country.setText(user.getCountry());
                            }
                        }

                    }
                });

        // A new Bundle built from the arguments receives the advisor keys, so the fragment's own
        // arguments keep their values. Without arguments an empty Bundle is used.
        final Bundle args = (getArguments() == null) ? new Bundle() : new Bundle(getArguments());
        args.putString("filter", BeerDataInterface.Filter.ONLY_UNRATED.toString());
        args.putBoolean("advisor", true);

        // Nulled as well as released, because the next call may return null and then no new
        // subscription replaces this one.
        if (this.advisedSubscription != null) {
            this.advisedSubscription.unsubscribe();
            this.advisedSubscription = null;
        }

        RxObservable<RxValueObserver<BeerDataInterface.AdviseResult>, Object> observable = BeerDataInterface.from(this.getActivity())
                .getAdvisedBeers(
                        args,
                        Integer.MAX_VALUE);

        // When getAdvisedBeers returns null the advised section is never wired, and
        // advisedSubscription stays null for onDestroyView.
        if (observable != null) {
            advisedSubscription = observable
                    .subscribe("Personal::getAdvisedBeers", new RxInlineValueObserver<BeerDataInterface.AdviseResult>() {
                        @Override
                        public void onStable(RxSubscription sub, BeerDataInterface.AdviseResult result) {
                            // The advised result holds BSets.Result wrappers; only their data
                            // field, the Beer, is kept for the pager.
                            ArrayList<Beer> filtered = Util.map(result.getBeers(), new Util.MapFunction<BSets.Result<Integer, Beer>, Beer>() {
                                @NonNull
                                @Override
                                public Beer map(BSets.Result<Integer, Beer> item) {
                                    return item.data;
                                }
                            });

                            // Treats a null mapped list the same as an empty one, so the
                            // placeholder is shown and the header stays inert.
                            boolean empty = filtered == null || filtered.size() == 0;

                            final View advised = view.findViewById(R.id.personal_advise_header);
                            advised.setOnClickListener(empty ? null : new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showAdvisedBeer(null, -1);
                                }
                            });
                            advised.findViewById(android.R.id.button1).setVisibility(empty ? View.GONE : View.VISIBLE);

                            final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.personal_advise);
                            MainUtil.setupBeerPager(recyclerView);
                            recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);

                            final View noneFound = view.findViewById(R.id.personal_advise_empty);
                            if (noneFound != null) {
                                noneFound.setVisibility(empty ? View.VISIBLE : View.GONE);
                            }

                            MainUtil.displayBeerPager(
                                    filtered,
                                    result.getUser(),
                                    recyclerView,
                                    (FragmentActivityBase) getActivity(),
                                    new MainUtil.BeerPagerClick() {
                                        @Override
                                        public void onClick(final Beer beer, final View v) {
                                            showAdvisedBeer(v, beer.beerData.getId());
                                        }
                                    });
                        }
                    });
        }

        if (this.wishlistSubscription != null) {
            this.wishlistSubscription.unsubscribe();
        }

        // The wishlist goes through the same empty-state pattern as the sections above, but uses
        // its own subscription and is sorted by time of wishlisting.
        this.wishlistSubscription = BeerDataInterface.from(this.getActivity())
                .getAllBeers(BeerDataInterface.Filter.WISHLIST)
                .subscribe("Personal::getAllBeers", new RxInlineValueObserver<BeerDataInterface.BeerResult>() {
                    @Override
                    public void onStable(RxSubscription sub, BeerDataInterface.BeerResult result) {
                        result.sort(BeerDataInterface.Sort.TIME_OF_WISHLISTING);

                        ArrayList<Beer> beers = result.getBeers();

                        Log.i(TAG, "got " + beers.size() + " wishlist beers");

                        boolean empty = beers == null || beers.size() == 0;

                        final View wishlist = view.findViewById(R.id.wishlist_header);

                        wishlist.setOnClickListener(empty ? null : new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showWishlist(null, -1);
                            }
                        });

                        wishlist.findViewById(android.R.id.button1).setVisibility(empty ? View.GONE : View.VISIBLE);

                        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.wishlist);
                        MainUtil.setupBeerPager(recyclerView);
                        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);

                        final View noneFound = view.findViewById(R.id.wishlist_empty);
                        if (noneFound != null) {
                            noneFound.setVisibility(empty ? View.VISIBLE : View.GONE);
                        }

                        MainUtil.displayBeerPager(
                                beers,
                                result.getUser(),
                                recyclerView,
                                (FragmentActivityBase) getActivity(),
                                new MainUtil.BeerPagerClick() {
                                    @Override
                                    public void onClick(final Beer beer, final View v) {
                                        showWishlist(v, beer.beerData.getId());
                                    }
                                });

                        // The wishlist count is the size of the emitted list, so it matches what
                        // the wishlist pager shows.
                        beersOnWishlist.setText(Integer.valueOf(beers.size()).toString());
                    }
                });

        return view;
    }

    /**
     * Runs when the view hierarchy is torn down. Releasing and nulling all three subscriptions
     * here means no later emission updates views of the destroyed layout, and the null checks in
     * onCreateView skip them on the next creation.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (ratedBeersSubscription != null) {
            ratedBeersSubscription.unsubscribe();
            ratedBeersSubscription = null;
        }

        if (advisedSubscription != null) {
            advisedSubscription.unsubscribe();
            advisedSubscription = null;
        }

        if (wishlistSubscription != null) {
            wishlistSubscription.unsubscribe();
            wishlistSubscription = null;
        }
    }

    /**
     * Opens the advised list restricted to unrated beers with search and sort disabled. Called
     * with (null, -1) from the header and with a view and beer id from a card.
     */
    public void showAdvisedBeer(View view, final int starting) {
        // Cloned so the extra keys stay out of this fragment's own arguments, or an empty Bundle
        // without arguments. The same applies to the other show methods.
        final Bundle args = (getArguments() == null) ? new Bundle() : (Bundle) getArguments().clone();

        args.remove("filter");
        args.putString("venueName", getString(R.string.personal_advise));
        args.putBoolean("disableSearch", true);
        args.putBoolean("disableSort", true);
        args.putString("sort", BeerDataInterface.Sort.DEFAULT.toString());
        args.putString("filter", BeerDataInterface.Filter.ONLY_UNRATED.toString());
        args.putLongArray("adviseOn", adviseOn);
        args.putBoolean("hide-query", true);
        args.putBoolean("advisor", true);
        args.putString("section", "personal");
        // Only a real beer id (zero or more) is stored as "beerID". For a header tap, starting is
        // -1, so the list opens without a preselected beer.
        if (starting >= 0) args.putInt("beerID", starting);

        // The shared-element transition needs both a tapped view and a beer. For example, a tap on
        // the card for beer 42 animates its card_content under the name "viewpager", while (null,
        // -1) takes the plain branch.
        if (view != null && starting >= 0) {
            MainUtil.showBeerList(getActivity(), false, args,
                    Pair.create(view.findViewById(R.id.card_content), "viewpager"));
        } else {
            MainUtil.showBeerList(getActivity(), false, args);
        }
    }

    /**
     * Opens the wishlist in wishlisting-time order. The filter and sort given here replace any
     * values of those keys in the fragment arguments.
     */
    public void showWishlist(View view, final int starting) {
        final Bundle args = (getArguments() == null) ? new Bundle() : (Bundle) getArguments().clone();

        args.putString("venueName", getString(R.string.wishlist));
        args.putString("filter", BeerDataInterface.Filter.WISHLIST.toString());
        args.putBoolean("disableSearch", true);
        args.putBoolean("disableSort", true);
        args.putString("sort", BeerDataInterface.Sort.TIME_OF_WISHLISTING.toString());
        args.putString("section", "personal");
        if (starting >= 0) args.putInt("beerID", starting);

        if (view != null && starting >= 0) {
            MainUtil.showBeerList(getActivity(), false, args,
                    Pair.create(view.findViewById(R.id.card_content), "viewpager"));
        } else {
            MainUtil.showBeerList(getActivity(), false, args);
        }
    }

    /**
     * Opens the list in rating order under the best-rated title. No filter is set here, so any
     * "filter" already in the fragment arguments is carried into the list.
     */
    public void showRatedBeer(View view, final int starting) {
        final Bundle args = (getArguments() == null) ? new Bundle() : (Bundle) getArguments().clone();

        args.putString("sort", BeerDataInterface.Sort.RATING.toString());
        args.putBoolean("disableSearch", true);
        args.putBoolean("disableSort", true);
        args.putString("venueName", getString(R.string.best_rated_beers));
        args.putString("section", "personal");
        if (starting >= 0) args.putInt("beerID", starting);

        if (view != null && starting >= 0) {
            MainUtil.showBeerList(getActivity(), false, args,
                    Pair.create(view.findViewById(R.id.card_content), "viewpager"));
        } else {
            MainUtil.showBeerList(getActivity(), false, args);
        }
    }

    /**
     * Same as showRatedBeer but sorted by time of rating and titled as the latest-rated list; a
     * "filter" from the fragment arguments is likewise passed through.
     */
    public void showLatestRatedBeer(View view, final int starting) {
        final Bundle args = (getArguments() == null) ? new Bundle() : (Bundle) getArguments().clone();

        args.putString("sort", BeerDataInterface.Sort.TIME_OF_RATING.toString());
        args.putBoolean("disableSearch", true);
        args.putBoolean("disableSort", true);
        args.putString("venueName", getString(R.string.latest_rated_beers));
        args.putString("section", "personal");

        if (starting >= 0) args.putInt("beerID", starting);

        if (view != null && starting >= 0) {
            MainUtil.showBeerList(getActivity(), false, args,
                    Pair.create(view.findViewById(R.id.card_content), "viewpager"));
        } else {
            MainUtil.showBeerList(getActivity(), false, args);
        }
    }

    /**
     * Sets the screen title and a floating action button whose tap asks the hosting activity to
     * start its search.
     */
    @Override
    public void showTitle(ShowTitle.TitleBuilder titleBuilder) {
        titleBuilder.setTitle(R.string.personal);
        titleBuilder.setFAB(R.drawable.ic_search_black_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onSearchRequested();
            }
        });
    }

    @Override
    public void destroyTitle(View view) {

    }
}
