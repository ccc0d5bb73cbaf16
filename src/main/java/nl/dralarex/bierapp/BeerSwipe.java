/*
 * Shows beers as a swipeable pager with one BeerDetails page per beer. onStart subscribes either
 * to the advised beers, when the arguments set advisor, or to the plain beer query, and onStop
 * ends that subscription. Each stable result goes through setBeers, which refreshes the id lookup
 * and the pager items. The advise result is kept so that each page can be given its score. From
 * onCreate to onDestroy the fragment listens on the event bus for sort changes, which query again
 * with the new sort.
 */
package nl.dralarex.bierapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zenmelin.common.BSets;
import com.zenmelin.common.Callback;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.common.Util;
import com.zenmelin.fragment.FragmentPagerFragment;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;

import java.util.ArrayList;
import java.util.TreeMap;

import org.greenrobot.eventbus.Subscribe;

public class BeerSwipe extends FragmentPagerFragment<Beer> implements ShowTitle {

    private static final String TAG = "BeerSwipe";
    private static final boolean DEBUG = false;
    @Nullable
    ArrayList<Beer>                     beers;
    /**
     * Beers keyed by BeerData id, rebuilt on each result; null until the first result arrives.
     */
    TreeMap<Integer, Beer>              beersById;
    private   RxSubscription             beerSubscription;
    /**
     * The last non-empty advise result, which supplies the per-page scores; it stays null when the
     * plain query is used.
     */
    private BeerDataInterface.AdviseResult adviseResult;
    private VenueData                      venue;
    private UserData                       user;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainUtil.getEventBus().register(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        updateBeers();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(beerSubscription != null) {
            beerSubscription.unsubscribe();
            beerSubscription = null;
        }
    }

    @Override
    public long getItemId(Beer beer) {
        return beer.beerData.getItemID();
    }

    @Override
    public Fragment getFragmentFor(Beer beer) {
        Bundle args;
        if (getArguments() != null) {
            // Each page gets a copy of this fragment's arguments, so adding item and score leaves
            // the pager's own bundle unchanged.
            args = new Bundle(getArguments());
        } else {
            args = new Bundle();
        }

        args.putParcelable("item", beer);
        // The score is -1 when there is no advise result or no beer.
        args.putInt("score", adviseResult != null && beer != null ? adviseResult.getScore(beer.beerData.getId()) : -1);
        BeerDetails fragment = new BeerDetails();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A reused page gets the new beer and its score, worked out the same way as for a new page.
     */
    @Override
    public void updateFragmentFor(Fragment fragment, Beer item) {
        ((BeerDetails) fragment).setItem(item, adviseResult != null && item != null ? adviseResult.getScore(item.beerData.getId()) : -1);
    }

    @Override
    public Beer getItem(Fragment fragment) {
        return ((BeerDetails) fragment).getItem();
    }

    private void updateBeers() {
        Callback<ArrayList<BSets.Result<Integer, Beer>>> callback = new Callback<ArrayList<BSets.Result<Integer, Beer>>> () {
            @Override
            public void got(ArrayList<BSets.Result<Integer, Beer>> obj) {
                if ((getActivity() == null || getActivity().isFinishing())) {
                    return;
                }

                ArrayList<Beer> beerList = new ArrayList<>();
                for (BSets.Result<Integer, Beer> result : obj) {
                    beerList.add(result.data);
                }
                setBeers(beerList);
            }
        };
        // Any earlier subscription is ended first, so only one query delivers results.
        if(beerSubscription != null)
            beerSubscription.unsubscribe();
        // With the advisor flag the advised query is used, asking for up to Integer.MAX_VALUE
        // results. Otherwise the value is null and the plain query below is subscribed instead.
        beerSubscription = getArguments() != null && getArguments().getBoolean("advisor",false) ? BeerDataInterface.from(getActivity()).getAdvisedBeers(
                getArguments(), Integer.MAX_VALUE
        ).subscribe("BeerSwipe::getAdvisedBeers",
                new RxInlineValueObserver<BeerDataInterface.AdviseResult>() {
                    @Override
                    public void onStable(RxSubscription subscription, BeerDataInterface.AdviseResult value) {
                        // An empty advise result is ignored, so the current beers and scores stay
                        // in place.
                        if (value.getBeers().size() == 0)
                            return;

                        adviseResult = value;
                        user = adviseResult.getUser();
                        venue = adviseResult.getVenue();
                        setBeers(Util.map(value.getBeers(), new Util.MapFunction<BSets.Result<Integer,Beer>, Beer>() {
                            @NonNull
                            @Override
                            public Beer map(BSets.Result<Integer, Beer> integerBeerResult) {
                                return integerBeerResult.data;
                            }
                        }));
                    }
                }
        ) : null;
        if (beerSubscription == null) {
            beerSubscription = BeerDataInterface.from(getActivity()).getBeers(
                    getArguments()
            ).subscribe("BeerSwipe::getBeers", new RxInlineValueObserver<BeerDataInterface.BeerResult>() {
                @Override
                public void onStable(RxSubscription subscription, BeerDataInterface.BeerResult result) {
                    if (result == null)
                        return;

                    user = result.getUser();
                    venue = result.getVenue();
                    setBeers(result.getBeers());
                }
            });
        }
    }

    private void setBeers(ArrayList<Beer> result) {
        beers = result;

        // The map is cleared and reused rather than replaced, so a caller that holds the result of
        // getMap sees the new beers.
        if (beersById == null) {
            beersById = new TreeMap<>();
        } else {
            beersById.clear();
        }
        if (result != null) {
            for (Beer beer : result) {
                beersById.put(beer.beerData.getId(), beer);
            }
        }
        setItems(beers);
    }

    public TreeMap<Integer, Beer> getMap() {
        return beersById;
    }

    @Subscribe
    public void onEvent(@NonNull MainUtil.Prefs.SortChanged ev) {
        // The new sort is stored in the arguments, when there are any, so that updateBeers queries
        // with it. While stopped there is no subscription to renew; onStart subscribes again.
        if (getArguments() != null)
            getArguments().putString("sort", ev.sort != null ? ev.sort.toString() : null);
        if (beerSubscription != null)
            updateBeers();
        setItems(beers);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainUtil.getEventBus().unregister(this);
    }

    @Override
    public void showTitle(TitleBuilder builder) {
        // The title falls back to the beerbook string. The subtitle is "all beers" unless the
        // arguments name a venue.
        String title = getArguments() != null ? getArguments().getString("title") : null;
        if (title == null) {
            builder.setTitle(R.string.beerbook);
        } else {
            builder.setTitle(title);
        }
        builder.setSubtitle(getString(R.string.all_beers));
        String venueName = getArguments() != null ? getArguments().getString("venueName") : null;
        if (venueName != null) {
            builder.setSubtitle(venueName);
        }
    }

    @Override
    public void destroyTitle(View title) {
    }

}
