/*
 * Shows the beers from BeerDataInterface in a sectioned, multi-select list and lets the user pick
 * several of them to open an advisor result. Data enters in onStart through an Rx subscription
 * that sorts each BeerResult and hands it to the adapter, and the subscription ends in onStop. The
 * current sort is shared state: a menu dialog, a sticky SortChanged event and the "sort" fragment
 * argument can all set it, and getSection uses it to choose each row's section header. Checked
 * rows drive a support action mode whose title shows the count, and finishing that mode clears the
 * checks unless suspendAction was called first.
 */
package nl.dralarex.bierapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmelin.common.FragmentActivityBase;
import com.zenmelin.common.FragmentActivityWithNavigation;
import com.zenmelin.image.ImageCache;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValue;

import org.greenrobot.eventbus.Subscribe;

public class BeerList extends Fragment implements ActionMode.Callback, BeerListAdapter.ConvertToSection<Beer>,
        CheckedCallback {
    private static final boolean DEBUG = false;

    private static final String TAG = "BeerList";

    /**
     * Four feature switches passed as fragment arguments; each flag is false unless the bundle
     * says otherwise.
     */
    public static class BeerListArguments {
        boolean disableBrowsing = false;
        boolean disableAdvisor = false;
        boolean disableSort = false;
        boolean disableSearch = false;

        /**
         * A null bundle leaves every flag at its default, and a missing key also reads as false.
         */
        void readBundle(Bundle argument) {

            if (argument == null) {
                return;
            }

            disableBrowsing = argument.getBoolean("disableBrowsing", false);
            disableAdvisor = argument.getBoolean("disableAdvisor", false);
            disableSort = argument.getBoolean("disableSort", false);
            disableSearch = argument.getBoolean("disableSearch", false);
        }

        /**
         * Writes the same four keys that readBundle reads, so a bundle made here reads back to the
         * same flags.
         */
        Bundle createBundle() {
            Bundle result = new Bundle();

            result.putBoolean("disableBrowsing", disableBrowsing);
            result.putBoolean("disableAdvisor", disableAdvisor);
            result.putBoolean("disableSort", disableSort);
            result.putBoolean("disableSearch", disableSearch);

            return result;
        }

    }

    /**
     * Filled from getArguments() in onCreate before anything else reads the flags.
     */
    BeerListArguments args = new BeerListArguments();

    BeerListAdapter adapter;

    ListView listView;
    TextView emptyMessage;
    ImageCache.List imageCache;
    DataSetObserver observer;

    private TextView sortView;
    /**
     * These header labels are loaded once in onCreate, so getSection can return them even while
     * the fragment has no activity.
     */
    private String tapBeer;
    private String temporaryBeer;
    private String wishlistBeer;
    private String notRated;

    private static final String SHOW_DIALOG_KEY = "showAdvisorMessage";
    /**
     * Starts true; onActivityCreated can only turn it off, and onResume clears it after showing
     * the help dialog once.
     */
    boolean showDialog = true;

    @Nullable
    private ActionMode mActionMode;
    /**
     * Set by suspendAction just before finishing the action mode, so onDestroyActionMode keeps the
     * checked rows instead of clearing them.
     */
    boolean doSuspendAction = false;

    /**
     * Only one subscription is live at a time: onStart ends any previous one before subscribing,
     * and onStop ends it and sets it to null.
     */
    private RxSubscription beerSubscription;

    BeerDataInterface.Sort sort = BeerDataInterface.Sort.DEFAULT;
    BeerDataInterface.Filter filter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Must run before the adapter is built, because the advisor flag decides whether the
        // adapter is created with advisor support.
        args.readBundle(getArguments());

        adapter = new BeerListAdapter((FragmentActivityBase)getActivity(), R.layout.beer_item, null, null,
                !args.disableAdvisor, this);

        // With no "sort" argument the string is null, valueOf throws, the exception is swallowed
        // and the sort stays DEFAULT; an unknown name is handled the same way.
        String modeString = getArguments().getString("sort");
        try {
            sort = BeerDataInterface.Sort.valueOf(modeString);
        } catch (Exception e) {
        }

        tapBeer = getString(R.string.tap_beer);
        temporaryBeer = getString(R.string.temporary_beer);
        wishlistBeer = getString(R.string.wishlist_beer);
        notRated = getString(R.string.beer_not_rated);

        MainUtil.getEventBus().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beer_list, container, false);

        sortView = (TextView) view.findViewById(R.id.sort);
        if (sortView != null) {
            sortView.setText(sort.description);
        }

        // Without a list view the rest of the setup is skipped and the bare layout is returned.
        listView = (ListView) view.findViewById(android.R.id.list);
        if (listView == null) {
            return view;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            listView.setFastScrollEnabled(false);

        // Has to be created before setAdapter, which hands this cache to the adapter.
        imageCache = ImageCache.makeListViewWrapper(listView, null);

        listView.setTextFilterEnabled(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        setAdapter();
        emptyMessage = (TextView)view.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyMessage);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, @NonNull View view, int position, long id) {
                if (!args.disableBrowsing) {
                    // In multiple-choice mode ListView has already flipped this row's check before
                    // the listener runs, so flipping it again leaves the selection unchanged and
                    // the tap only opens the beer.
                    listView.setItemChecked(position, !listView.isItemChecked(position));

                    Bundle arguments = getArguments();
                    MainUtil.getEventBus().post(new BaseActivity.ShowBeer(adapter.getItem(position), arguments, view));
                } else {

                    // With browsing off, the tap only changes the selection, so the action mode
                    // title or its start and finish follow the new count.
                    BeerList.this.updateAction();
                }
            }
        });

        if (adapter != null && emptyMessage != null) {
            // Sets the starting empty-view text; later changes come from the DataSetObserver
            // registered in onViewStateRestored.
            emptyMessage.setText(getString(adapter.isLoading() ? R.string.loading : R.string.no_beers_found_placeholder));
        }

        return view;
    }

    private void setAdapter() {
        adapter.setImageCache(imageCache);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        // The advisor explanation is only shown when the user has not turned it off and it was not already shown
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The &= means a value that has turned false stays false: a stored false preference or a
        // saved state without the flag turns it off.
        showDialog &= prefs.getBoolean(SHOW_DIALOG_KEY, true);
        showDialog &= (icicle == null || icicle.getBoolean("showDialog"));
    }

    @Override
    public void onResume() {
        super.onResume();

        updateAction();

        if (showDialog && !args.disableAdvisor) {
            showDialog = false;
            showHelpDialog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (beerSubscription != null) {
            beerSubscription.unsubscribe();
        }

        // Works on a copy so the fragment's own arguments keep their "sort" entry while the data
        // query gets the other arguments without it.
        Bundle arguments = new Bundle(getArguments());
        arguments.remove("sort");

        BeerDataInterface beerDataInterface = BeerDataInterface.from(getActivity());
        beerSubscription = RxValue.map(beerDataInterface.getBeers(arguments).observeOn(null),
                new RxObservable.Func1<BeerDataInterface.BeerResult, BeerDataInterface.BeerResult>() {
                    @Override
                    public BeerDataInterface.BeerResult call(BeerDataInterface.BeerResult beerResult) {
                        // Sorts each result inside the map step, before it is passed to the main
                        // handler.
                        beerResult.sort(sort);

                        return beerResult;
                    }
                }).observeOn(beerDataInterface.getMainHandler()).subscribe(TAG, new RxInlineValueObserver<BeerDataInterface.BeerResult>() {
            @Override
            public void onStable(RxSubscription subscription, BeerDataInterface.BeerResult beerResult) {
                // A null result is ignored, so the adapter keeps its previous rows.
                if (beerResult == null) {
                    return;
                }

                Log.i(TAG, "got result from getBeers(): " + beerResult.getBeers().size() + " beers");

                // A sort picked after the result was sorted above applies too; beers already in
                // this order sort again in one pass.
                beerResult.sort(sort);
                adapter.changeCursor(beerResult.getBeers(), beerResult.getVenue(), beerResult.getUser());
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Finishing the action mode here also clears the checked rows, because doSuspendAction is
        // not set.
        stopAction();
        if (beerSubscription != null) {
            beerSubscription.unsubscribe();
            beerSubscription = null;
        }
    }

    private void showHelpDialog() {
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater factory = getLayoutInflater();
        View view = factory.inflate(R.layout.advisor_explanation, null, false);
        final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        // The box shows "don't show again", so it is checked when the stored preference is false.
        checkbox.setChecked(!prefs.getBoolean(SHOW_DIALOG_KEY, true));

        alertDialogBuilder.setTitle(R.string.advisor);
        alertDialogBuilder.setView(view);

        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog can outlive the fragment's attachment, so a click after detaching
                // saves nothing.
                Activity activity = BeerList.this.getActivity();
                if (activity == null) {
                    return;
                }

                SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Stored inverted: a checked box saves false, and onActivityCreated then keeps
                // showDialog off on later launches.
                editor.putBoolean(SHOW_DIALOG_KEY, !checkbox.isChecked());
                editor.commit();
            }
        });

        alertDialogBuilder.show();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the help dialog is still pending, so a recreated fragment does not show it
        // a second time.
        outState.putBoolean("showDialog", showDialog);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.beerlist, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {
            // Search stays hidden when either browsing or search is disabled.
            searchItem.setVisible(!args.disableBrowsing && !args.disableSearch);
        }

        MenuItem item = menu.findItem(R.id.context_help);
        if (item != null) {
            item.setVisible(!args.disableAdvisor);
        }

        item = menu.findItem(R.id.sort);
        if (item != null) {
            item.setVisible(!args.disableSort);
        }

        // Ties the search action view to the searchable configuration of the hosting activity's
        // component.
        if (menu.findItem(R.id.search) != null && getActivity() != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity()
                    .getComponentName()));
        }
    }

    /**
     * Collects the checked beer ids and opens AdvisorResult with them; if nothing is checked it
     * shows a toast and returns.
     */
    public void advise() {
        // This must come before reading the checked ids: finishing the mode normally calls
        // resetSelection, and the ids would then be empty.
        suspendAction();

        long[] checkedItems = listView.getCheckedItemIds();

        if (checkedItems.length == 0) {
            final Toast toast = Toast.makeText(getActivity(), getString(R.string.no_beers_selected_for_advisor),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // Clones the arguments so the added advisor keys do not stay on this fragment's own
        // bundle.
        final Bundle arguments = (Bundle) getArguments().clone();

        arguments.putLongArray("adviseOn", checkedItems);
        arguments.putBoolean("advisor", true);

        AdvisorResult fragment = AdvisorResult.newInstance(arguments);
        FragmentActivityWithNavigation.showFragmentWithNavigation(getActivity(), getParentFragment(),
                R.id.main, fragment, "advisor-result", null, true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
        case R.id.advise:
            advise();
            return true;
        case R.id.context_help:
            showHelpDialog();
            return true;
        case R.id.sort:
            showSortDialog();
            return true;
        default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The selection menu is built once in onCreateActionMode and is never changed afterwards.
        return false;
    }

    /**
     * Called by the adapter when one of its rows asks to toggle its check; the flip is followed by
     * a refresh of the action mode.
     */
    @Override
    public void onItemChecked(int position) {
        listView.setItemChecked(position, !listView.isItemChecked(position));
        updateAction();
    }

    /**
     * Ends the action mode but keeps the current selection, for example so advise can still read
     * the checked rows.
     */
    public void suspendAction() {
        if (mActionMode != null) {
            doSuspendAction = true;

            mActionMode.finish();
        }
    }

    public void stopAction() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Keeps the action mode in step with the selection: zero checks finish it, and otherwise it
     * starts once and its title shows the count through the "selected" plural, e.g. 3 checked rows
     * give the quantity-3 form.
     */
    public void updateAction() {
        long[] checkedItems = listView.getCheckedItemIds();

        if (checkedItems.length == 0) {
            stopAction();
            return;
        }

        if (mActionMode == null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            mActionMode = activity.startSupportActionMode(this);
        }

        Resources res = getActivity().getResources();
        mActionMode.setTitle(res.getQuantityString(R.plurals.selected, checkedItems.length, checkedItems.length));
    }

    public void resetSelection() {
        if (listView == null || adapter == null) {
            return;
        }

        // Adapter items sit after the header views, so with 1 header and 10 beers the positions 1
        // to 10 are unchecked.
        int first = listView.getHeaderViewsCount();
        int last = adapter.getCount() + first;
        for (int position = first; position < last; position++) {
            listView.setItemChecked(position, false);
        }
    }

    @Override
    public boolean onCreateActionMode(@NonNull ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.beerlist_selection, menu);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, @NonNull MenuItem item) {
        switch (item.getItemId()) {
        case R.id.advise:
            advise();
            return true;
        default:
            return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The flag applies to one finish only; it is cleared here so the next finish resets the
        // selection again.
        if (doSuspendAction) {
            doSuspendAction = false;
        } else {
            resetSelection();
        }

        mActionMode = null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Drops the observer from an earlier restore so repeated restores do not stack observers
        // on the same adapter.
        if (adapter != null && observer != null) {
            adapter.unregisterDataSetObserver(observer);
        }

        updateAdapter();

        // Reattaches the adapter and image cache if the list view no longer holds this adapter.
        if (adapter != listView.getAdapter()) {
            setAdapter();
        }

        if (adapter != null) {
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Switches the empty view between the loading text and the no-beers text each
                    // time the adapter data changes.
                    if (emptyMessage != null) {
                        emptyMessage.setText(getString(adapter.isLoading() ? R.string.loading : R.string.no_beers_found_placeholder));
                    }
                }
            };

            adapter.registerDataSetObserver(observer);
        }

        adapter.setCheckedCallback(this);
    }

    private void updateAdapter() {
        if (getView() == null) {
            return;
        }

        // Skipped while there is no view, for example when the sticky event arrives during
        // onCreate; onViewStateRestored runs it again once the view exists.
        BeerDataInterface.sort(adapter, sort);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null && observer != null) {
            adapter.unregisterDataSetObserver(observer);
        }

        MainUtil.getEventBus().unregister(this);
    }

    /**
     * Because the subscription is sticky, the last SortChanged event posted is delivered as soon
     * as onCreate registers, before any view exists, which is why the view fields are null-checked
     * here.
     */
    @Subscribe(sticky = true)
    public void onEvent(@NonNull MainUtil.Prefs.SortChanged ev) {
        // An event without a sort keeps the current one, but the list is still re-sorted,
        // unchecked and scrolled to the top.
        if (ev.sort != null) {
            sort = ev.sort;
            if (sortView != null) sortView.setText(sort.description);
        }
        updateAdapter();

        resetSelection();

        if (listView != null) {
            listView.setSelection(0);
        }
    }

    public static String getModeDescription(BeerDataInterface.Sort sort) {
        return sort.name();
    }

    @Nullable
    @Override
    public String getSection(@NonNull Beer beer) {
        BeerData beerData = beer.beerData;

        if (sort == BeerDataInterface.Sort.ORIGIN) {
            return beerData.getOrigin();
        } else if (sort == BeerDataInterface.Sort.BEER_CLASS) {
            return beerData.getBeerClass();
        } else if (sort == BeerDataInterface.Sort.ALCOHOL) {
            return Float.toString(beerData.getAlcohol()) + " %";
        } else if (sort == BeerDataInterface.Sort.RATING) {

            int rating = 0;
            if (beer.userBeer != null) {
                // The rating is halved and rounded up, so 7 becomes 4, 1 becomes 1, and 0 or a
                // beer without a user rating stays 0 and shows as not rated.
                rating = (int) Math.ceil(beer.userBeer.getRating() / 2.f);
            }

            if (rating == 0) {
                return notRated;
            } else {
                if (getActivity() == null) {
                    // Without an activity, resources cannot be used, so the int is printed as a
                    // float, e.g. 4 becomes "4.0".
                    return Float.toString(rating);
                }

                return getResources().getQuantityString(R.plurals.rating, rating, rating);
            }
        } else if (sort == BeerDataInterface.Sort.BREWERY) {

            return beerData.getBrewery();
        } else if (sort == BeerDataInterface.Sort.NUMBER_OF_VENUES) {

            if (getActivity() == null) {
                return Integer.toString(beerData.getNumberOfVenues());
            }

            return getResources().getQuantityString(R.plurals.in_venues, beerData.getNumberOfVenues(),
                    beerData.getNumberOfVenues());
        } else if (sort == BeerDataInterface.Sort.GENERAL_RATING) {

            // Rounded up the same way as the user's rating, e.g. 9 becomes 5, but a 0 here still
            // gets the plural text rather than the not-rated label.
            int generalRating = (int) Math.ceil(beerData.getGeneralRating() / 2.f);

            if (getActivity() == null) {
                return Float.toString(generalRating);
            }

            return getResources().getQuantityString(R.plurals.general_rating, generalRating, generalRating);
        } else if (sort == BeerDataInterface.Sort.GENERAL_RATING_TIMESTAMP) {
            return null;
        } else if (sort == BeerDataInterface.Sort.POPULARITY) {
            return null;
        } else if (sort == BeerDataInterface.Sort.TIME_OF_RATING || sort == BeerDataInterface.Sort.TIME_OF_WISHLISTING) {
            return null;
        } else {
            // Default sort: wishlist first, then temporary, then draft beers get their own label;
            // any other beer is put under its sort name's first letter in upper case.
            if (beer.userBeer != null && beer.userBeer.isOnWishlist()) {
                return wishlistBeer;
            }

            if (beer.venueBeer != null && beer.venueBeer.isTemporary()) {
                return temporaryBeer;
            }

            if (beer.venueBeer != null && beer.venueBeer.isDraft()) {
                return tapBeer;
            }

            if (beerData.getSortName().length() > 0) {
                return beerData.getSortName().substring(0, 1).toUpperCase();
            } else {
                // A beer with an empty sort name falls under an empty header.
                return "";
            }
        }
    }

    public static class SortDialog extends DialogFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps the dialog fragment across configuration changes, so the target fragment and
            // its request code stay set.
            setRetainInstance(true);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The target request code holds the ordinal of the current sort
            int checkedItem = getTargetRequestCode();

            // The clicked position indexes Sort.values() directly, so these six labels are matched
            // to the enum's constants in declaration order.
            CharSequence[] items = {"Standaard", "Land", "Soort", "Alcoholpercentage", "Mijn waardering", "Brouwerij"};

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

            alertDialog.setTitle("Sorteer bier op");

            alertDialog.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int position) {
                    ((BeerList) getTargetFragment()).setMode(BeerDataInterface.Sort.values()[position]);

                    dialog.dismiss();
                }
            });

            return alertDialog.create();
        }
    }

    public void showSortDialog() {
        if (getActivity() == null) {
            return;
        }

        DialogFragment dialog = new SortDialog();
        // The request code carries the current sort's ordinal, which the dialog uses as the
        // pre-checked item.
        dialog.setTargetFragment(this, sort.ordinal());

        FragmentActivityWithNavigation.showDialog(getActivity(), dialog);
    }

    /**
     * Does nothing while detached or when the sort is unchanged; otherwise it updates the label,
     * re-sorts the list and saves the choice.
     */
    public void setMode(BeerDataInterface.Sort sort) {
        if (getActivity() == null) {
            return;
        }

        if (this.sort == sort) {
            return;
        }

        this.sort = sort;

        if (sortView != null) {
            sortView.setText(sort.description);
        }

        // Writes the sort back into the arguments, so onCreate reads it again when the fragment is
        // recreated.
        getArguments().putString("sort", sort != null ? sort.toString() : null);

        updateAdapter();

        // Saves the choice through the shared preferences helper.
        MainUtil.Prefs.setSort(getActivity(), sort);
    }
}
