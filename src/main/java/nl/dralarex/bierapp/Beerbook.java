/*
 * Hosts the beer screens in one container. The main area holds a list, an advisor result or an
 * anchored detail pager; on layouts with a detail pane, that pane also holds a BeerSwipe pager.
 * onActivityCreated settles the sort order in the arguments and matches the detail pane to the
 * current layout. On first creation it also picks the main content from the advisor and beerID
 * arguments. showBeer opens a beer either by moving an existing pager or by adding a new
 * BeerSwipe; each such pager is tagged with this fragment's tag plus -details, which is how both
 * methods find them.
 */
package nl.dralarex.bierapp;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.app.FragmentWithFragments;
import com.zenmelin.common.FragmentActivityWithNavigation;
import com.zenmelin.common.ShowTitle;

public class Beerbook extends FragmentWithFragments implements ShowTitle {

    private static final String TAG               = "Beerbook";
    private static final boolean DEBUG             = false;
    /**
     * Set by showBeer when it finds the activity's detail pane; showTitle then stops the toolbar
     * from scrolling.
     */
    private boolean hasDetails = false;


    public boolean showBeer(BeerData beer, Bundle bundle, BeerList parent, View source) {
        return showBeer(beer.getId(), false, false, bundle, parent, source);
    }

    public boolean showBeer(int beerId, final Bundle bundle, BeerList parent, View source) {
        return showBeer(beerId, false, false, bundle, parent, source);
    }

    /**
     * Returns true whenever no detail pane exists and a new pager was added over the main area.
     * Returns false when an existing pager was moved, when the detail pane was filled, or when
     * there is no activity.
     */
    public boolean showBeer(int beerId, boolean anchor, boolean adviseOn, final Bundle bundle, BeerList parent, final View source) {
        if (getActivity() == null)
            return false;
        FragmentManager fm = getChildFragmentManager();
        final String tag = getTag() + "-details";
        BeerSwipe pager = (BeerSwipe)fm.findFragmentByTag(tag);
        // An existing pager is only moved, with animation, to the requested beer.
        if(pager != null) {
            pager.setCurrentItem(beerId, true);
            return false;
        }
        hasDetails = getActivity().findViewById(R.id.detail) != null;
        final boolean pushed = !hasDetails;

        Bundle detailsArgs;
        // The arguments come from the given bundle, else from this fragment's arguments; either
        // way a copy is made, so neither original bundle changes.
        if (bundle != null) {
            detailsArgs = new Bundle(bundle);
        } else if (getArguments() != null) {
            detailsArgs = new Bundle(getArguments());
        } else {
            detailsArgs = new Bundle();
        }
        // Advise mode turns on the advised query in BeerSwipe, and the include and score flags
        // travel along in the arguments.
        if (adviseOn) {
            detailsArgs.putBoolean("advisor", true);
            detailsArgs.putBoolean("adviseOnInclude", true);
            detailsArgs.putBoolean("adviseOnHasScore", false);
        }
        BeerSwipe swipe = new BeerSwipe();
        swipe.setArguments(detailsArgs);
        // The starting beer is set before the pager is added, so the pager opens on it without
        // animation.
        swipe.setCurrentItem(beerId, false);

        // An anchored pager is added over the main area as the first screen, with no back stack
        // entry.
        if (anchor) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.main, swipe, getTag() + "-details");
            transaction.commit();
        }
        else if (hasDetails) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(hasDetails ? R.id.detail : R.id.main, swipe, tag);

            transaction.setTransition(hasDetails ? FragmentTransaction.TRANSIT_FRAGMENT_FADE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (!hasDetails) {
                transaction.addToBackStack(tag);
            }
            transaction.commit();
            // The replace runs at once, so a following findFragmentByTag sees the new pager.
            fm.executePendingTransactions();
        } else {
            // In single-pane mode the pager is pushed through the navigation helper, sharing the
            // row's icon, whose transition name BeerListAdapter sets from the beer id.
            final View src = source != null ? source.findViewById(android.R.id.icon) : null;
            FragmentActivityWithNavigation.showFragmentWithNavigation(getActivity(), this, R.id.main, swipe, tag, new FragmentActivityWithNavigation.Extra() {
                @Override
                public void extra(FragmentTransaction t, FragmentManager fm) {
                    // Shared elements are added only from KitKat on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        return;
                    }
                    if (source != null && ViewCompat.getTransitionName(src) != null) {
                        t.addSharedElement(src, ViewCompat.getTransitionName(src));
                    }
                }
            }, true);
        }


        return pushed;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The sort is resolved with the argument first, then the preference, then the default.
        // Each valueOf that fails, on a null or unknown name or on missing arguments, leaves the
        // value found so far.
        BeerDataInterface.Sort sort = BeerDataInterface.Sort.DEFAULT;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            sort = BeerDataInterface.Sort.valueOf(prefs.getString("sort", BeerDataInterface.Sort.DEFAULT.name()));
            sort = BeerDataInterface.Sort.valueOf(getArguments().getString("sort"));
        } catch (Exception e) {
            // keep the sort found so far
        }
        if (getArguments() != null) {
            // Writing the sort back lets the child fragments, which copy these arguments, query
            // with it.
            getArguments().putString("sort", sort != null ? sort.toString() : null);
        }

        // A detail fragment left over from a layout with a detail pane is removed when the current
        // layout has none.
        boolean createDetails = getView().findViewById(R.id.detail) != null;
        Fragment details = getChildFragmentManager().findFragmentById(R.id.detail);
        if (details != null && !createDetails) {
            getChildFragmentManager().beginTransaction().remove(details).commit();
            details = null;
        }
        if (createDetails) {
            // With a detail pane, the detail pagers that were pushed over the main area in
            // single-pane mode are popped from the top of the back stack. Popping stops at the
            // first entry with another name.
            while (getChildFragmentManager().getBackStackEntryCount() > 0) {
                int n = getChildFragmentManager().getBackStackEntryCount() - 1;
                if (getChildFragmentManager().getBackStackEntryAt(n).getName().startsWith(getTag() + "-details")) {
                    getChildFragmentManager().popBackStackImmediate();
                } else {
                    break;
                }
            }
        }
        // If the arguments contain adviseOn, the pane's pager uses the advised query.
        if (createDetails && details == null) {
            BeerSwipe newDetails = new BeerSwipe();
            Bundle args = getArguments() != null ? (Bundle)getArguments().clone() : new Bundle();
            if (getArguments() != null && getArguments().containsKey("adviseOn")) {
                args.putBoolean("advisor", true);
            }
            newDetails.setArguments(args);
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.detail, newDetails, getTag() + "-details");
            transaction.commit();
            // Executed at once so that showBeer below finds this pager by its tag and only moves
            // it to the beer.
            getChildFragmentManager().executePendingTransactions();
        }

        // Runs only on first creation; after that, the fragment manager restores the child
        // fragments.
        if(savedInstanceState == null) {
            Bundle args = getArguments();
            if(args != null && args.getBoolean("advisor", false)) {
                if (args.containsKey("beerID")) {
                    showBeer(args.getInt("beerID"), true, true, getArguments(), null, null);
                    return;
                }
                AdvisorResult result = AdvisorResult.newInstance(
                        (Bundle)getArguments().clone()
                );
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.main, result, "main");
                transaction.commit();
            } else if(args != null && args.containsKey("beerID")) {
                showBeer(args.getInt("beerID"), true, false, getArguments(), null, null);
                return;
            }else {
                // Without advisor or beerID arguments the main area shows the beer list and
                // registers it with the navigation.
                BeerList list = new BeerList();
                list.setArguments(args != null ? new Bundle(args) : new Bundle());
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                ((BaseActivity) getActivity()).addingFragmentInNavigation(list);
                transaction.add(R.id.main, list, "main");
                transaction.commit();
            }
        }
    }

    @Override
    public void showTitle(TitleBuilder builder) {
        if (hasDetails) {
            builder.setScrollFlags(0);
        }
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
    public void destroyTitle(View t) {

    }

}
