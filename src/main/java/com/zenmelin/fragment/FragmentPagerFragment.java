/*
 * A fragment showing one child fragment per item in a ViewPager. Subclasses build and refresh the
 * pages and map items to long ids. Items and a selected id that arrive before the view and adapter
 * exist are buffered in delayedItems and delayedCurrentItem, and are applied in
 * onViewStateRestored. The enter transition is postponed in onCreate and started once items or a
 * primary page are in place. Across state saves the adapter keeps ids and count, so pages can
 * still be positioned by id before setItems supplies the items again.
 */
package com.zenmelin.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.app.FragmentWithFragments;
import com.zenmelin.common.R;
import com.zenmelin.view.FragmentStatePagerAdapter;
import com.zenmelin.view.ViewPagerExtra;

import java.util.ArrayList;
import java.util.Map;

abstract public class FragmentPagerFragment<Item> extends FragmentWithFragments {

    private static final String TAG = "FragmentPagerFragment";
    private static final boolean DEBUG = false;

    ViewPager vp;
    Adapter adapter;

    /**
     * Returning 0 makes onCreateView use a bare ViewPagerExtra as the whole view.
     */
    public int getLayout() {
        return R.layout.pager;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started later from onViewStateRestored, Adapter.finishUpdate or setItems.
        postponeEnterTransition();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getLayout();
        View v = layout!=0 ? inflater.inflate(layout, container, false) :new ViewPagerExtra(getActivity());

        // If the inflated layout has no R.id.view_pager child, its root must itself be a
        // ViewPagerExtra or the cast throws ClassCastException.
        ViewPagerExtra vp = v.findViewById(R.id.view_pager);
        if (vp == null) {
            vp = (ViewPagerExtra)v;
        }

        vp.setPageMargin((int) getResources().getDimension(R.dimen.pager_page_padding));
        setViewPager(vp);
        return v;
    }

    public void setViewPager(ViewPager pager) {
        if (pager == null) throw new IllegalArgumentException("ViewPager can not be null");

        this.vp = pager;
        // The pager's id is reset to R.id.viewPager, whatever id it was found by.
        this.vp.setId(R.id.viewPager);
    }

    public ViewPager getViewPager() {
        return vp;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A new adapter is built for each view, after the pager exists.
        adapter = new Adapter(getChildFragmentManager(), getTag());

        if (delayedItems != null) {
            adapter.setItems(delayedItems);
            delayedItems = null;
        }

        vp.setAdapter(adapter);

        // The pending selection is applied only when the adapter has real items; otherwise it
        // stays pending for setItems.
        if ((delayedCurrentItem != -1L) && (adapter.items != null)) {
            setCurrentItemInternal(delayedCurrentItem, false);
            delayedCurrentItem = -1L;

            startPostponedEnterTransition();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        vp = null;
        // The next view gets a fresh adapter, so items set before it is built wait in delayedItems.
        adapter = null;
    }

    /**
     * After restoreState, count and ids come from the saved Bundle while items are still null.
     * Lookups then use ids, until setItems clears them.
     */
    public class Adapter extends FragmentStatePagerAdapter {
        /**
         * items, ids and count together: count is what getCount reports, and it comes either from
         * items or from a restored Bundle.
         */
        private ArrayList<Item> items;
        private long[] ids;
        private int count = 0;

        public Adapter(FragmentManager fm, String tag) {
            super(fm, tag);
        }

        @Override
        public Fragment getItem(int position) {
            Item item = null;
            // With items null, as after a restore, getFragmentFor receives null, so subclasses
            // must accept it.
            if ((items != null) && (position >= 0) && (position < getCount())) {
                item = items.get(position);
            }
            return getFragmentFor(item);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Bundle saveState() {
            Bundle b = super.saveState();
            if (b == null)
                b = new Bundle();

            // ids are derived from items on the first save. For example, items with ids 7, 9 and 4
            // save ids [7, 9, 4] and count 3.
            if ((items != null) && (ids == null)) {
                ids = new long[count];
                for (int i = 0; i < count; i++)
                    ids[i] = FragmentPagerFragment.this.getItemId(items.get(i));
            }

            if (ids != null) {
                b.putLongArray("ids", ids);
            }

            b.putInt("count", count);
            return b;
        }


        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state != null) {
                Bundle bundle = (Bundle) state;
                // The loader lets the Bundle unparcel the superclass's saved fragment states.
                bundle.setClassLoader(loader);

                // Items set before the restore are newer than the saved ids and count.
                if (items == null) {
                    if (bundle.containsKey("ids")) {
                        ids = bundle.getLongArray("ids");
                    }
                    if (bundle.containsKey("count")) {
                        count = bundle.getInt("count");
                    }
                }
            }

            super.restoreState(state, loader);
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Positions outside 0..count-1 give -1; ids take precedence over items when both are
            // present.
            if ((position >= 0) && (position < count)) {
                if (ids != null) {
                    return ids[position];
                } else {
                    return FragmentPagerFragment.this.getItemId(items.get(position));
                }
            } else {
                return -1L;
            }
        }

        @Override
        public long getItemId(Fragment f) {
            // Gives -1 when the subclass maps the fragment to no item.
            Item item = FragmentPagerFragment.this.getItem(f);
            if (item != null) {
                return FragmentPagerFragment.this.getItemId(item);
            } else {
                return -1L;
            }
        }

        // Positions a fragment by the id of the item it shows
        @Override
        public int getItemPosition(Object object) {
            Fragment f = (Fragment) object;
            long id = getItemId(f);
            return getItemPositionOfId(id);
        }

        /**
         * A linear search, over ids if present, else over item ids. Returns POSITION_NONE when
         * nothing matches, e.g. for id -1.
         */
        public int getItemPositionOfId(long id) {
            if (ids != null) {
                for (int i =0; i < ids.length; i++) {
                    if (ids[i]==id) {
                        return i;
                    }
                }
            } else if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (getItemId(i) == id) {
                        return i;
                    }
                }
            }

            return POSITION_NONE;
        }

        @Override
        public void finishUpdate (ViewGroup container) {
            super.finishUpdate(container);

            // mCurrentPrimaryItem is the adapter's current primary fragment; its item is passed to
            // setPrimaryItem.
            if (mCurrentPrimaryItem != null) {
                Item current = FragmentPagerFragment.this.getItem(mCurrentPrimaryItem);
                FragmentPagerFragment.this.setPrimaryItem(current);

                startPostponedEnterTransition();
            }
        }

        public void setItems(ArrayList<Item> items) {
            this.items = items;
            this.count = items != null ? items.size() : 0;
            // Clearing ids sends lookups back to items; a null list gives count 0.
            ids = null;
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // Before the pager rebinds, each active fragment whose id still maps to a position
            // within items is refreshed in place with that item. Fragments whose id is not found
            // are left for getItemPosition to mark POSITION_NONE.
            if (items != null) {
                Map<Long, Fragment> fragmentMap = getActiveFragments();

				for (Map.Entry<Long, Fragment> entry : fragmentMap.entrySet()) {
					Fragment fragment = entry.getValue();
					long id = entry.getKey();
					int position = getItemPositionOfId(id);

					if ((position >= 0) && (position < items.size())) {
						Item item    = items.get(position);

						updateFragmentFor(fragment, item);
					}
				}
            }
            super.notifyDataSetChanged();
        }
    }

    abstract public Fragment getFragmentFor(Item itemObject);
    abstract public void updateFragmentFor(Fragment fragment, Item itemObject);

    public void setPrimaryItem(Item itemObject) {}

    abstract public long getItemId(Item item);
    abstract public Item getItem(Fragment f);

    ArrayList<Item> delayedItems = null;

    public void setItems(ArrayList<Item> items) {
        // Copied so that later changes to the caller's list do not reach the adapter.
        items = items == null ? null : new ArrayList<>(items);

        // Both the adapter and the pager are needed; otherwise the list waits in delayedItems for
        // onViewStateRestored.
        if ((adapter != null) && (vp != null)) {
            adapter.setItems(items);

            if (delayedCurrentItem != -1L) {
                setCurrentItemInternal(delayedCurrentItem, false);
                delayedCurrentItem = -1L;
            }
            // Started even when there was no pending selection.
            startPostponedEnterTransition();
        } else {
            delayedItems = items;
        }
    }

    /**
     * -1 marks no pending selection.
     */
    long delayedCurrentItem = -1L;

    public void setCurrentItem(final Item currentPage, boolean smoothScroll) {
        if (currentPage == null) return;
        setCurrentItem(getItemId(currentPage), smoothScroll);
    }

    public void setCurrentItem(long id, boolean smoothScroll) {
        // Without items yet, the selection is kept for setItems.
        if ((adapter != null) && (vp != null) && (adapter.items != null)) {
            setCurrentItemInternal(id, smoothScroll);
        } else {
            // Overwrites any earlier pending id; only the latest one is applied.
            delayedCurrentItem = id;
        }
    }

    private void setCurrentItemInternal(long id, boolean smoothScroll) {
        int count = adapter.getCount();

        // The loop does not stop at a match, so with repeated ids the last one wins. With ids [5,
        // 8, 5] and id 5, the pager ends at position 2.
        for (int i = 0; i<count; i++) {
            if (adapter.getItemId(i) == id) {
                vp.setCurrentItem(i, smoothScroll);
            }
        }
    }

    public Item getCurrentItem() {
        // Needs adapter and vp set, i.e. a live view. Gives null while items are absent, as after
        // a restore before setItems, or when the position lies past the list.
        if ((adapter.items != null) && (vp.getCurrentItem() < adapter.items.size())) {
            return adapter.items.get(vp.getCurrentItem());
        }
        return null;
    }

    @SuppressWarnings("unused")
    public long getCurrentId() {
        // -1 when there is no current item.
        Item item = getCurrentItem();

        if (item != null) {
            return getItemId(item);
        }
        return -1L;
    }
}
