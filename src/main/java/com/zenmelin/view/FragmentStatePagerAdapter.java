package com.zenmelin.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@link PagerAdapter} that keeps fragments and their saved states keyed by item id instead of position.
 *
 * @see android.support.v4.view.PagerAdapter
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private static final String TAG = "FragmentStatePagerAdapter";
    private static final boolean DEBUG = false;

    private static final String PREFIX = "fragment-fspa-";
    /**
     * Fragment tags are tagPrefix + "-" + id. Id 7 with prefix "x" gives "x-7". Saved-state bundle
     * keys use PREFIX instead.
     */
    private final String tagPrefix;
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;
    /**
     * Both maps are keyed by getItemId, so state follows the item when its position changes.
     */
    private TreeMap<Long, Fragment.SavedState> mSavedState = new TreeMap<>();
    private TreeMap<Long, Fragment> mFragments = new TreeMap<>();
    public Fragment mCurrentPrimaryItem = null;

    /**
     * Constructs a {@link FragmentStatePagerAdapter}, using the given {@link android.support.v4.app.FragmentManager} and fragment
     * tag prefix. The fragment tag format is <code>&lt;prefix&gt;-<i>id</i></code>.
     *
     * @param fragmentManager The {@link android.support.v4.app.FragmentManager} used for adding/removing fragments from the view.
     */
    public FragmentStatePagerAdapter(FragmentManager fragmentManager, String tagPrefix) {
        mFragmentManager = fragmentManager;
        this.tagPrefix = tagPrefix;
    }

    /**
     * Returns the live map, not a copy. Callers see later adds and removals.
     */
    public Map<Long, Fragment> getActiveFragments() {
        return mFragments;
    }

    /**
     * Return the Fragment associated with a specified position.
     * You _MUST_ return unique id's for items when using this module (different positions must return different ids/fragments)
     */
    public abstract Fragment getItem(int position);

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long id = getItemId(position);
        // A fragment already live for this id is reused without touching the transaction.
        Fragment fragment = mFragments.get(id);
        if (fragment != null) {
            return fragment;
        }
        // One transaction gathers all adds and removes until finishUpdate commits it.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        Fragment.SavedState fss = mSavedState.get(id);
        // Saved state must be set before the fragment is added, or it is ignored.
        if (fss != null) {
            fragment.setInitialSavedState(fss);
        }
        // New pages stay hidden from the menu and the user until setPrimaryItem picks them.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment, tagPrefix + "-" + id);
        container.setClipToPadding(false);
        container.setClipChildren(false);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        long id = getItemId(fragment);
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // State can only be saved from a fragment attached to the manager. Otherwise any earlier
        // saved state for this id is kept.
        if (fragment.isAdded()) {
            mSavedState.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
        }
        mFragments.remove(id);
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                // The visibility hint is set only on fragments still attached to a manager.
                if (mCurrentPrimaryItem.getFragmentManager() != null) {
                    mCurrentPrimaryItem.setUserVisibleHint(false);
                }
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                if (fragment.getFragmentManager() != null) {
                    fragment.setUserVisibleHint(true);
                }
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    /**
     * Return a unique identifier for the item at the given position.
     *
     * @param position The position of the item within the adapter's data set whose id is returned
     * @return The id of the item at the specified position
     */
    public abstract long getItemId(int position);

    /**
     * Return a unique identifier for the item. The unique id must not change for the lifetime of the Fragment.
     *
     * @param fragment The fragment to return an id for
     * @return The id of the fragment
     */
    public abstract long getItemId(Fragment fragment);

    @Override
    public void finishUpdate(ViewGroup container) {
        // If the manager is destroyed, nothing is committed and the pending transaction is kept.
        if (mCurTransaction != null && !mFragmentManager.isDestroyed()) {
            // Allows committing after the host has saved its state, at the cost of that state
            // missing these changes.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            // Runs the transaction now so fragment views exist before isViewFromObject is asked.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Bundle saveState() {
        // Nothing to save.
        if (this.mSavedState.size() == 0 && this.mFragments.size() == 0) {
            return null;
        }
        Bundle bundle = new Bundle();
        // Parallel arrays in ascending id order (TreeMap). states[i] belongs to ids[i].
        if (mSavedState.size() > 0) {
            Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
            long[] ids = new long[mSavedState.size()];
            int i = 0;
            for (Map.Entry<Long, Fragment.SavedState> fssEntry : mSavedState.entrySet()) {
                ids[i] = fssEntry.getKey();
                fss[i] = fssEntry.getValue();
                i++;
            }
            bundle.putParcelableArray("states", fss);
            bundle.putLongArray("ids", ids);
        }
        for (Map.Entry<Long, Fragment> fragmentEntry : mFragments.entrySet()) {
            Long id = fragmentEntry.getKey();
            Fragment f = fragmentEntry.getValue();
            String label = PREFIX + id;
            // Only fragments attached to the manager can be stored with putFragment.
            if (f.isAdded()) {
                mFragmentManager.putFragment(bundle, label, f);
            }
        }
        return bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            // Restoring replaces all current state rather than merging into it.
            mSavedState.clear();
            mFragments.clear();
            Parcelable[] fss = bundle.getParcelableArray("states");
            long[] ids = bundle.getLongArray("ids");
            // Saved states are restored only if both arrays exist and have the same length.
            if (fss != null && ids != null && fss.length == ids.length) {
                for (int i = 0; i < fss.length; i++) {
                    mSavedState.put(ids[i], (Fragment.SavedState) fss[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith(PREFIX)) {
                    // The id follows PREFIX "fragment-fspa-", so "fragment-fspa-42" gives id
                    // 42. A non-numeric suffix throws NumberFormatException.
                    long id = Long.parseLong(key.substring(PREFIX.length()));
                    try {
                        Fragment f = mFragmentManager.getFragment(bundle, key);
                        if (f != null) {
                            // Restored fragments start hidden from the menu, like newly created
                            // ones.
                            f.setMenuVisibility(false);
                            mFragments.put(id, f);
                        } else {
                            Log.w(TAG, "Bad fragment at key " + key);
                        }
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
}
