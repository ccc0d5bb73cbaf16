/*
 * Builds a three-page search screen whose pages list the venues and beers that match text typed
 * into the toolbar search box. The fragment loads every venue once in onCreate and filters them
 * locally on each keystroke, while beers come from a new background query for each search text.
 * Both results arrive on the main thread and go through ViewPagerAdapter.set to every
 * ViewPagerPage, and each page picks what it shows. Each page is a ListView over a MergeAdapter
 * that stacks venue rows, beer rows and an optional "add beer" row. The pager adapter keeps each
 * page's view hierarchy state in a parcelable States map keyed by page position, so that state
 * survives page recycling and fragment recreation.
 */
package nl.dralarex.bierapp;

import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennerel.adapter.MergeAdapter;
import com.zenmelin.common.FragmentActivityWithNavigation;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.image.ImageCache;
import com.zenmelin.rx.RxInlineValueObserver;
import com.zenmelin.rx.RxSubscription;

import java.util.ArrayList;

public class Search extends Fragment implements ShowTitle {
    private static final String TAG = "Search";

    /**
     * Queries shorter than this show no venues or beers. search, setQuery and the empty text all
     * test against it, so "ab" stays at the start prompt while "abc" starts a search.
     */
    private static final int MINIMAL_CHARS_TO_SEARCH = 3;

    /**
     * Holds the latest beer result for the current query, or null when the query is too short.
     * Each beer subscription callback replaces it.
     */
    private BeerDataInterface.BeerResult beerResult;
    /**
     * The full venue list, sorted when it arrives. It is null until the venue subscription first
     * reports, and until then search finds no venues.
     */
    private BeerDataInterface.VenueResult venueResult;
    /**
     * Holds the venues matching the current query. search rebuilds it and passes it to every page,
     * which copies the entries into its own adapter.
     */
    ArrayList<VenueData> venues = new ArrayList<>();
    private String tapBeer;
    private String temporaryBeer;
    private String wishlistBeer;
    private BeerDataInterface dataInterface;
    /**
     * Subscription to the full venue list. It is kept for the fragment's whole life and released
     * in onDestroy.
     */
    private RxSubscription venuesSubscription;
    /**
     * Subscription for the beer query of the current text. search unsubscribes it before starting
     * the next one, so only the latest query's subscription stays active.
     */
    private RxSubscription beersSubscription;
    /**
     * Set in onCreateView and cleared in onDestroyView. showTitle hands it to the tab layout.
     */
    private ViewPager pager;
    /**
     * The current search text, stored lower-cased. It is saved and restored across recreation, so
     * the search box and the results come back.
     */
    String query;

    /**
     * Created once in onCreate, so it outlives the pager view and keeps the page contents when the
     * view is recreated.
     */
    ViewPagerAdapter adapter;

    /**
     * Subscription results are observed on this main-thread handler because they update adapters
     * and views.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the search view would never be
        // installed.
        setHasOptionsMenu(true);

        tapBeer = getString(R.string.tap_beer);
        temporaryBeer = getString(R.string.temporary_beer);
        wishlistBeer = getString(R.string.wishlist_beer);

        // Restores the previous text. The results are rebuilt from it in onStart and in the venue
        // callback.
        if(savedInstanceState != null) {
            query = savedInstanceState.getString("query");
        }

        // The cast requires the host to be a BaseActivity. Page 0 shows venues, beers and the add
        // row; page 1 shows venues only; page 2 shows only the beers that pass the PERSONAL
        // filter. The pages exist before any view, so the adapter is already full when
        // onCreateView attaches it.
        BaseActivity baseActivity = (BaseActivity)getActivity();
        adapter = new ViewPagerAdapter();
        adapter.addPage(new ViewPagerPage(baseActivity, R.string.search_all, true, true, null));
        adapter.addPage(new ViewPagerPage(baseActivity, R.string.search_venues, true, false, null));
        adapter.addPage(new ViewPagerPage(baseActivity, R.string.search_personal_beers, false, true, BeerDataInterface.Filter.PERSONAL));

        dataInterface = BeerDataInterface.from(getContext());

        // Drops any earlier venue subscription before this one replaces it.
        if(venuesSubscription != null) {
            venuesSubscription.unsubscribe();
        }
        // Loads the venue list on the data layer's background handler and delivers it on the main
        // thread.
        venuesSubscription = dataInterface.getVenues()
            .subscribeOn(dataInterface.backgroundHandler())
            .observeOn(mainHandler)
            .subscribe("Search::getVenues", new RxInlineValueObserver<BeerDataInterface.VenueResult>() {
                @Override
                public void onStable(RxSubscription rx, BeerDataInterface.VenueResult result) {
                    // Sorting once here makes the filtered list built in search come out in the
                    // same order.
                    result.sort();
                    venueResult = result;
                    // Reruns the current query now that venues exist. Before this point, search
                    // could only produce an empty venue list.
                    search(query);
                }
            })
        ;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putString("query", query);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pager, container, false);
        pager = (ViewPager) root.findViewById(R.id.view_pager);

        // The adapter was filled in onCreate, so the pages appear as soon as the pager is
        // attached.
        pager.setAdapter(adapter);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes on every start, so the pages reflect the restored or current query even when
        // nothing is typed.
        search(query);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when leaving. getView is null before onCreateView and after
        // onDestroyView, hence the check.
        if(getView() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void showInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);

        MenuItem searchMenuItem = menu.findItem( R.id.search);

        if(searchMenuItem != null && getActivity() != null) {

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);


            if(searchView != null) {

                // Fills in the current text without submitting it, so a restored query reappears
                // in the box.
                searchView.setQuery(query, false);
                searchView.setMaxWidth(Integer.MAX_VALUE);
                searchView.setIconifiedByDefault(false);
                // Connects the view to the activity's searchable configuration, then removes its
                // suggestion list so results show only in the pages.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

                searchView.setSuggestionsAdapter(null);
                // With no text yet, the box takes focus and the keyboard is forced open so the
                // user can type at once.
                if(query == null || query.length() == 0) {
                    searchView.requestFocus();
                    ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                // Every keystroke reruns search. A submit is consumed and does nothing more,
                // because the results already follow the text.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        search(s);
                        return true;
                    }

                });
            }
        }
    }

    public void search(String query) {
        // The text is lower-cased before it is stored and matched, so VenueData.search and the
        // beer query both receive lower case.
        this.query = query;
        if(this.query != null) {
            this.query = this.query.toLowerCase();
        }
        // Cleared first, so a short query or a missing venue list leaves no venues rather than
        // stale ones.
        venues.clear();
        if(this.query != null && this.query.length() >= MINIMAL_CHARS_TO_SEARCH && venueResult != null) {

            // A linear scan over all venues. Collection stops once more than 256 are gathered, so
            // at most 257 are kept; for example, 300 matches leave 257.
            for(VenueData v : venueResult.getVenues()) {
                if(v.search(this.query)) {
                    venues.add(v);
                    if(venues.size() > 256)
                        break;
                }
            }
        }

        dataInterface.prepareSearchBeer();

        // At most one beer subscription is kept: the previous one is dropped before a new one
        // starts or the result is cleared.
        if(beersSubscription != null) {
            beersSubscription.unsubscribe();
            beersSubscription = null;
        }

        // In this branch the pages are not refreshed until the beer result comes back, so the
        // venues and beers appear together through search().
        if(this.query != null && this.query.length() >= MINIMAL_CHARS_TO_SEARCH ) {
            beersSubscription = dataInterface.getSearchBeer(this.query)
                .subscribeOn(dataInterface.backgroundHandler())
                .observeOn(mainHandler)
                .subscribe("Search::getAllBeers", new RxInlineValueObserver<BeerDataInterface.BeerResult>() {
                    @Override
                    public void onStable(RxSubscription rx, BeerDataInterface.BeerResult result) {
                        beerResult = result;
                        search();
                    }
                })
            ;
        } else {
            // Text that is too short clears the beers at once and refreshes the pages, which then
            // show the start prompt.
            beerResult = null;
            search();
        }
    }

    /**
     * Pushes the stored query, venues and beers to every page. It does nothing if called before
     * onCreate has built the adapter.
     */
    public void search() {
        if(adapter == null)
            return;
        adapter.set(query, venues, beerResult);
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem searchMenuItem = menu.findItem( R.id.search);
        if(searchMenuItem != null) {
            MenuItemCompat.getActionView(searchMenuItem);
        }
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager belongs to the destroyed layout. The adapter and pages persist for the next
        // onCreateView.
        pager = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subscriptions are tied to the fragment, not its view, because search keeps updating the
        // adapter while no view exists.
        if(venuesSubscription != null) {
            venuesSubscription.unsubscribe();
            venuesSubscription = null;
        }
        if(beersSubscription != null) {
            beersSubscription.unsubscribe();
            beersSubscription = null;
        }
    }

    @Override
    public void showTitle(ShowTitle.TitleBuilder titleBuilder) {
        // Links the toolbar's tab layout to the pager, so each page title from getPageTitle
        // becomes a tab.
        titleBuilder.setupTabLayoutWith(pager);
    }

    @Override
    public void destroyTitle(View titleView) {

    }

    /**
     * Row item for the "add beer" entry. Clicking it opens AddBeerDialog with the query as the
     * beer name.
     */
    static class NotFound {
        String query;

        public NotFound(String query) {
            this.query = query;
        }
    }

    /**
     * One pager page. Its adapters belong to the page rather than its view, so the list contents
     * survive view recreation. Its flags and filter decide which parts of the shared data it
     * fills. getSection puts all beers under a single section title.
     */
    static class ViewPagerPage implements BeerListAdapter.ConvertToSection<Beer> {
        BaseActivity baseActivity;
        String title;
        boolean showVenues = true;
        boolean showBeers = true;
        MergeAdapter adapter = new MergeAdapter();
        ArrayAdapter<VenueData> venueAdapter;
        BeerListAdapter beerAdapter;
        ArrayAdapter<NotFound> notFoundAdapter;
        BeerDataInterface.Filter beerFilter;
        /**
         * Raised by the first set call. setQuery consults it when it picks the empty text.
         */
        private boolean isSet = false;
        /**
         * Non-null only while the page's view exists.
         */
        private TextView emptyView;
        private String query;
        private View root;

        ViewPagerPage(BaseActivity baseActivity, int title, boolean showVenues, boolean showBeers, BeerDataInterface.Filter filter) {
            this.baseActivity = baseActivity;
            this.title = baseActivity.getString(title);
            this.showVenues = showVenues;
            this.showBeers = showBeers;
            this.beerFilter = filter;

            // Adapter for the add row. setQuery fills it with either zero or one NotFound.
            notFoundAdapter = new ArrayAdapter<NotFound>(baseActivity, 0 ) {
                LayoutInflater inflater;
                {
                    inflater = LayoutInflater.from(baseActivity );
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    boolean isShown = convertView != null && convertView.isShown();
                    if(convertView == null) {
                        convertView = inflater.inflate(R.layout.beer_item_add, parent, false);
                    }
                    TextView title = (TextView) convertView.findViewById(android.R.id.text1);
                    ImageView icon = (ImageView)convertView.findViewById(android.R.id.icon);
                    NotFound notFound = getItem(position);
                    // The text is formatted from the add_beer string with the query inserted.
                    title.setText(parent.getResources().getString(R.string.add_beer, notFound.query));
                    icon.setImageResource(R.drawable.ic_add_black_36dp);
                    return convertView;
                }
            };

            venueAdapter = new ArrayAdapter<VenueData>(baseActivity, 0) {
                LayoutInflater inflater;
                {
                    inflater = LayoutInflater.from(baseActivity);
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    boolean isShown = convertView != null && convertView.isShown();
                    if(convertView == null) {
                        convertView = inflater.inflate(R.layout.venue_list_item, parent, false);
                    }
                    TextView title = (TextView) convertView.findViewById(android.R.id.text1);
                    TextView subtitle = (TextView) convertView.findViewById(android.R.id.text2);
                    ImageView photo = (ImageView)convertView.findViewById(android.R.id.icon);
                    VenueData venue = getItem(position);
                    title.setText(venue.getName());
                    subtitle.setText(venue.getCity());

                    // The photo is requested at the list's measured width. isShown is computed
                    // before the row is rebound and passed to the loader.
                    BeerDataInterface.loadPhotoOfVenue(baseActivity, venue, null, photo,
                        isShown, true, parent.getMeasuredWidth(), Integer.MAX_VALUE);
                    return convertView;
                }

                @Override
                public long getItemId(int position) {
                    // Positions past the end map to id 0. Otherwise the id is the venue's id,
                    // which is what makes hasStableIds hold.
                    if(position >= getCount())
                        return 0;
                    return getItem(position).getId();
                }

                @Override
                public boolean hasStableIds() {
                    return true;
                }
            }
            ;
            // Venue rows come first in the merged list. Every page adds both the venue and beer
            // adapters, and setVenues or setBeers leave a hidden kind empty.
            adapter.addAdapter(venueAdapter);

            beerAdapter = new BeerListAdapter(baseActivity, R.layout.beer_item, null, null, false, this);
            adapter.addAdapter(beerAdapter);
            // The add row is added only to a page that shows beers and has no filter, which here
            // is page 0.
            if(showBeers) {
                if(beerFilter == null) {
                    adapter.addAdapter(notFoundAdapter);
                }
            }

        }

        /**
         * Replaces the venue rows with a single change notification instead of one per item. Pages
         * without venues never fill their adapter.
         */
        private void setVenues(ArrayList<VenueData> venues) {
            if(!showVenues)
                return;
            venueAdapter.setNotifyOnChange(false);
            venueAdapter.clear();

            // addAll exists only from Honeycomb on, so older systems add the venues one by one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                venueAdapter.addAll(venues);
            else {
                for (VenueData v : venues)
                    venueAdapter.add(v);
            }
            venueAdapter.notifyDataSetChanged();
        }

        private void setBeers(BeerDataInterface.BeerResult result) {


            if(!showBeers)
                return;

            // Filtered pages narrow the shared result to their own filter. A null result clears
            // the beer list.
            if(beerFilter != null && result != null)
                result = result.filter(beerFilter);

            beerAdapter.changeCursor(result  != null ? result.getBeers() : null, result  != null ? result.getVenue() : null, result  != null ? result.getUser() : null);
        }

        /**
         * isSet is raised first, so setQuery, which runs last, sees that a result has been set.
         */
        public void set(String query, ArrayList<VenueData> venues, BeerDataInterface.BeerResult result) {
            isSet = true;
            setBeers(result);
            setVenues(venues);
            setQuery(query);
        }

        @Nullable
        @Override
        public String getSection(@NonNull Beer beer) {
            return baseActivity.getString(R.string.beers);
        }

        /**
         * Called by the pager adapter whenever the page is instantiated. It builds a new list
         * bound to the page's long-lived MergeAdapter.
         */
        public View onCreateView(ViewGroup pager) {
            View root = LayoutInflater.from(baseActivity).inflate(R.layout.search, pager, false);
            ListView list = (ListView)root.findViewById(android.R.id.list);
            emptyView = (TextView)root.findViewById(android.R.id.empty);

            // The beer adapter's image cache is tied to this list, so it is replaced each time the
            // view is rebuilt.
            ImageCache.List imageCache = ImageCache.makeListViewWrapper(list, null);
            beerAdapter.setImageCache(imageCache);

            list.setEmptyView(emptyView);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, @NonNull View view, int position, long id) {

                    ListView list = (ListView)parent;
                    // Flips the checked state of the tapped row.
                    list.setItemChecked(position, !list.isItemChecked(position));

                    // The row is resolved through the merged adapter, and its class decides the
                    // action: beer details, venue details, or the add-beer dialog.
                    Object item = adapter.getItem(position);

                    if(item instanceof Beer) {
                        String screenName = baseActivity.getString(R.string.search_for, query);
                        MainUtil.showBeer(baseActivity, false, (Beer)item, null,
                                new Pair[]{Pair.create(view, "viewpager")});
                    }
                    if(item instanceof VenueData) {
                        VenueData venue = (VenueData)item;
                        MainUtil.showVenue(baseActivity, false, venue, Pair.create(view, "main_content"));
                    }
                    if(item instanceof NotFound) {
                        AddBeerDialog addBeerDialog = new AddBeerDialog();
                        AddBeerDialog.Arguments arguments = new AddBeerDialog.Arguments();
                        arguments.name = ((NotFound)item).query;
                        addBeerDialog.setArguments(arguments.createBundle());
                        FragmentActivityWithNavigation.showDialog(baseActivity, addBeerDialog);
                    }
                }
            });

            this.root = root;
            return root;
        }

        public void onDestroyView(View view) {
            // Drops the view references so the page does not hold the destroyed list. The adapters
            // stay filled.
            emptyView = null;
            root = null;
        }

        public View getView() {
            return root;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Rebuilds the add row, which exists only when the query has at least three characters:
         * "ipa" gives one row, "ip" gives none.
         */
        private void setQuery(String query) {
            notFoundAdapter.setNotifyOnChange(false);
            notFoundAdapter.clear();
            if(query != null && query.length() >= MINIMAL_CHARS_TO_SEARCH)
                notFoundAdapter.add(new NotFound(query));
            notFoundAdapter.notifyDataSetChanged();

            this.query = query;
            if(emptyView != null) {
                // Text shorter than three characters shows the start prompt. Otherwise isSet
                // chooses between "searching" and "not found", and set raises isSet before it
                // calls this method.
                emptyView.setText(query == null || query.length() < MINIMAL_CHARS_TO_SEARCH ? R.string.search_start : !isSet ? R.string.searching : R.string.search_not_found);
            }
        }
    }
    /**
     * Parcelable map from page position to that page's saved hierarchy state, which is itself a
     * map from view id to Parcelable.
     */
    static class States implements Parcelable {
        SparseArray<SparseArray<Parcelable>> states;

        public States() {
            states = new SparseArray<>();
        }

        /**
         * Reads exactly the layout that writeToParcel writes: the page count, then for each page
         * its position, its entry count and the id/parcelable pairs.
         */
        public States(Parcel in) {
            int size = in.readInt();
            states = new SparseArray<>(size);
            for(int i=0; i<size; i++) {
                int position = in.readInt();
                int countStates = in.readInt();
                SparseArray<Parcelable> parcelables= new SparseArray<>(countStates);
                for(int j=0; j<countStates; j++) {
                    int id = in.readInt();
                    // Uses this class's loader to recreate the saved view state objects.
                    Parcelable parcelable = in.readParcelable(getClass().getClassLoader());
                    parcelables.put(id, parcelable);
                }
                states.put(position, parcelables);
            }
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(states.size());
            for(int i=0; i<states.size(); i++) {
                int position = states.keyAt(i);
                SparseArray<Parcelable> parcelables = states.valueAt(i);
                out.writeInt(position);
                out.writeInt(parcelables.size());
                for(int j=0; j<parcelables.size(); j++) {
                    int id = parcelables.keyAt(j);
                    Parcelable parcelable = parcelables.valueAt(j);
                    out.writeInt(id);
                    out.writeParcelable(parcelable, 0);
                }
            }
        }

        public static final Creator<States> CREATOR = new Creator<States>() {
            @Override
            public States createFromParcel(Parcel in) {
                return new States(in);
            }

            @Override
            public States[] newArray(int size) {
                return new States[size];
            }
        };
    }

    /**
     * Pager adapter over a fixed list of ViewPagerPage objects. The item for each position is the
     * page's root view itself.
     */
    static class ViewPagerAdapter extends PagerAdapter  {
        ArrayList<ViewPagerPage> pages = new ArrayList<>();
        States states = new States();

        void addPage(ViewPagerPage page) {
            pages.add(page);
            // Pages are added in onCreate before the pager is attached. Notifying keeps the
            // reported count in step.
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {
            // Builds a new view for the page and, if a state was saved for this position, restores
            // it before the view is added to the pager.
            View root = pages.get(position).onCreateView(pager);
            SparseArray<Parcelable> state = states.states.get(position);
            if(state != null) {
                root.restoreHierarchyState(state);
            }


            pager.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup pager, int position, Object view) {
            // Saves the view's state under its position before removal, so instantiateItem can
            // restore it when the page comes back.
            View root = (View)view;
            SparseArray<Parcelable> state = new SparseArray<>();
            root.saveHierarchyState(state);
            states.states.put(position, state);

            pager.removeView(root);
            pages.get(position).onDestroyView(root);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Items are the root views themselves, so an identity check is enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).getTitle();
        }

        /**
         * Every page receives the same data and decides from its own flags and filter what to
         * show.
         */
        public void set(String query, ArrayList<VenueData> venues, BeerDataInterface.BeerResult result) {
            for(ViewPagerPage page : pages) {
                page.set(query, venues, result);
            }
        }


        @Override
        public Parcelable saveState() {
            // Live pages have not passed through destroyItem, so their state is captured here.
            // States of pages already destroyed stay as destroyItem stored them.
            for(int i=0; i<pages.size(); i++) {
                View view = pages.get(i).getView();
                if(view != null) {
                    SparseArray<Parcelable> state = new SparseArray<>();
                    view.saveHierarchyState(state);
                    states.states.put(i, state);
                }
            }
            return states;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // The restored map is used by instantiateItem for pages created after this call.
            states = (States)state;
        }
    }


}
