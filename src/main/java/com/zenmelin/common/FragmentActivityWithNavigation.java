/*
 * Keeps its own navigation stack of fragment entries alongside the support FragmentManager back
 * stacks, including nested child managers, so back and up can pop across nested fragments and the
 * up arrow reflects how deep the user is. Each Entry holds a tag path from the activity-level
 * fragment down to the shown fragment, a flag marking it as an up target, and the
 * CoordinatorLayout hierarchy state saved while it was covered. showFragmentWithNavigation and
 * replaceCurrentFragmentWithNavigation commit a replace transaction and then register an Entry.
 * Back, up and backTo remove entries from the top and call popBackStack on each fragment's own
 * manager. After each change, updateInternalStateOfBackStack drops entries whose fragment no
 * longer resolves, and callUpdateNavigation refreshes the up arrow and restores the top entry's
 * coordinator state, while inProgress stops onBackStackChanged from resyncing in the middle of the
 * class's own pops.
 */
package com.zenmelin.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("unused")
public abstract class FragmentActivityWithNavigation extends FragmentActivityBase implements
        FragmentManager.OnBackStackChangedListener
{

    private static final String TAG = "FragActWithNavigation";

    private static final boolean DEBUG = false;

    /**
     * Bundle key under which onSaveInstanceState stores the entry list and from which onCreate
     * reads it back.
     */
    private static final String BACK_STACK_OF_FRAGMENTS = "FragActWithNavigation_BACK_STACK_OF_FRAGMENTS";

    /**
     * Index 0 is the root screen and the last element is the screen currently shown. The field
     * stays null until onCreate, so every method that reads it must run after onCreate.
     */
    @Nullable
    private ArrayList<Entry> backStack = null;

    /**
     * When true, the up arrow is shown even with a single entry, and goUp falls back to goBack
     * when no up target lies below the top entry.
     */
    protected boolean baseIsAlsoUp;

    /**
     * Counts the registered entries, not the framework back stack. It throws a
     * NullPointerException if called before onCreate has created the list.
     */
    public int getNavigationCount()
    {
        return backStack.size();
    }

    /**
     * Called just before a new fragment's transaction is built, so the outgoing top entry
     * snapshots its coordinator state while its views are still attached. Overrides should call
     * through to keep that snapshot.
     */
    public void addingFragmentInNavigation(Fragment fragment)
    {
        saveCurrentCoordinator();
    }

    /**
     * Lets a caller add its own operations to the replace transaction before it is committed. It
     * receives the manager that owns the transaction, which may be a child manager.
     */
    public abstract static class Extra
    {
        public abstract void extra(FragmentTransaction transaction, FragmentManager fragmentManager);
    }

    /**
     * Objeto que representa una entrada en la pila para poder referirnos
     * inequívocamente a un fragmento
     */
    public static class Entry implements Parcelable {
        /**
         * Fragment tags from the outermost fragment in the activity's manager down to the shown
         * fragment. Each tag after the first is looked up in the child manager of the fragment
         * before it, so ["main","tabs","detail"] means detail inside tabs inside main.
         */
        String[] path;
        /**
         * Saved view states keyed by view id. Filled by saveCurrentCoordinator and emptied by
         * restorePreviousState, so each snapshot is applied once.
         */
        SparseArray<Parcelable> coordinatorState = new SparseArray<>(); // Nunca puede ser null
        /**
         * Marks this entry as the destination of up. getUpFragmentFromBackStackIndex searches
         * below the top entry for the nearest entry with this flag.
         */
        boolean upFragment;

        public Entry()
        {

        }

        /**
         * Reads the path, the flag byte, the pair count and then key/value pairs, in exactly the
         * order writeToParcel writes them. Both methods must change together.
         */
        public Entry(Parcel source)
        {
            path = source.createStringArray();
            upFragment = source.readByte() != 0;
            final int n = source.readInt();
            for (int i = 0; i < n; i++) {
                final int key = source.readInt();
                Parcelable value;
                try {
                    value = source.readParcelable(getClass().getClassLoader());
                } catch (Exception ex) {
                    value = source.readParcelable(null);
                }
                coordinatorState.put(key, value);
            }
        }


        /**
         * For the path ["a","b"] this yields "[Entry:a:b]". The flag and the coordinator state are
         * left out.
         */
        @Override
        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[Entry");
            for (String s : path) {
                buffer.append(':');
                buffer.append(s);
            }
            buffer.append(']');
            return buffer.toString();
        }

        /**
         * Equality depends only on the tag path, compared element by element. upFragment and
         * coordinatorState are ignored, so registerBackFragment's contains check rejects a second
         * entry with the same tags even if its up flag differs.
         */
        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof Entry)) {
                return false;
            }
            Entry e = (Entry) other;
            if (path == e.path) {
                return true;
            }
            if (path.length != e.path.length) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                if (!path[i].equals(e.path[i])) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Writes the path, then upFragment as 1 or 0, then the number of coordinator pairs
         * followed by each key and value. The Parcel constructor depends on this order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeStringArray(path);
            dest.writeByte((byte) (upFragment ? 1 : 0));
            final int n = coordinatorState.size();
            dest.writeInt(n);
            for (int i = 0; i < n; i++) {
                dest.writeInt(coordinatorState.keyAt(i));
                dest.writeParcelable(coordinatorState.valueAt(i), 0);
            }
        }

        /**
         * Used when getParcelableArrayList in onCreate rebuilds the saved entries.
         */
        public static final Creator<Entry> CREATOR = new Creator<Entry>() {
            @Override
            public Entry createFromParcel(Parcel source)
            {
                return new Entry(source);
            }

            @Override
            public Entry[] newArray(int size)
            {
                return new Entry[size];
            }
        };

    }

    /**
     * Clears the top entry's snapshot and then refills it from the coordinator, so ids from an
     * earlier save do not linger. Nothing happens on an empty stack or when there is no
     * coordinator. It runs before a new fragment is shown and before instance state is saved.
     */
    private void saveCurrentCoordinator()
    {
        if (backStack.size() > 0) {
            Entry entry = backStack.get(backStack.size() - 1);
            CoordinatorLayout coordinatorLayout = getCoordinator();
            if (coordinatorLayout != null) {
                entry.coordinatorState.clear();
                coordinatorLayout.saveHierarchyState(entry.coordinatorState);
            }
        }
    }

    public void setBaseIsAlsoUp(boolean baseIsAlsoUp)
    {
        this.baseIsAlsoUp = baseIsAlsoUp;
    }

    public boolean getBaseIsAlsoUp()
    {
        return baseIsAlsoUp;
    }

    /**
     * @param currentCount Número de Fragments en la pila
     */
    public void updateNavigation(int currentCount, Fragment current)
    {
        // With baseIsAlsoUp false, a count of 1 hides the arrow and a count of 2 shows it.
        // restorePreviousState runs on every update so that a screen uncovered by a pop gets back
        // the coordinator state it saved when it was covered.
        getSupportActionBar().setDisplayHomeAsUpEnabled(baseIsAlsoUp || currentCount > 1);
        restorePreviousState();
    }

    /**
     * Cuando el estado de la BackStack ha cambiado remotamente (del framework)
     * debemos actualizar nuestra estructura interna
     */
    private boolean updateInternalStateOfBackStack()
    {
        // Resolves every entry's full path and drops those that no longer resolve, for example
        // after the framework popped a fragment on its own. removedFragmentInNavigation is called
        // for each dropped entry. The iterator allows removal during the walk, and the method
        // returns true if any entry was dropped.
        boolean updated = false;
        Iterator<Entry> it = backStack.iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            Fragment fragment = getFragmentFromNavigation(entry, 0);
            if (fragment == null) {
                it.remove();
                updated = true;
                removedFragmentInNavigation(entry);
            }
        }
        showBackStack("updateInternalStateOfBackStack");

        return updated;
    }

    /**
     * Appends the entry as the new top and only then notifies the subclass hook, so the hook sees
     * the updated stack.
     */
    private void addNewBackStackEntry(Fragment fragment, Entry entry)
    {
        backStack.add(entry);
        addedFragmentInNavigation(fragment, entry);
    }

    /**
     * Does nothing on an empty stack. Otherwise it removes the top entry and then reports it to
     * removedFragmentInNavigation.
     */
    private void removeLastBackStackEntry()
    {
        if (backStack.isEmpty()) {
            return;
        }
        final int idxLastEntry = backStack.size() - 1;
        Entry lastEntry = backStack.get(idxLastEntry);
        backStack.remove(idxLastEntry);
        removedFragmentInNavigation(lastEntry);
    }

    /**
     * If there is no saved state, or the saved Bundle lacks the key, the list starts empty. From
     * here on backStack is never null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            backStack = savedInstanceState.getParcelableArrayList(BACK_STACK_OF_FRAGMENTS);
        }
        if (backStack == null) {
            backStack = new ArrayList<>();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        // El estado del coordinator se guarda y restaura por cada entrada de la pila
        ViewCompat.setSaveFromParentEnabled(getCoordinator(), false);
        // Saving the coordinator from its parent is turned off beforehand because
        // restorePreviousState applies each entry's own snapshot, and a framework restore would
        // apply the last visible screen's state instead.
        super.onPostCreate(savedInstanceState);

        // Listen again to the back stack changes of the child fragment managers
        for (int i = backStack.size() - 1; i > 0; i--) {
            // For index i, dropping the last tag yields the parent fragment whose child manager
            // holds entry i. Managers rebuilt after recreation do not carry this activity as a
            // listener, so it is added again. Index 0 is skipped, and an entry with a one-tag path
            // resolves to null here.
            Fragment fragment = getFragmentFromBackStack(i, 1);

            if (fragment != null) {
                FragmentManager childManager = fragment.getChildFragmentManager();
                childManager.addOnBackStackChangedListener(this);
            }
        }

        // The activity-level manager gets the listener as well, so framework pops at the top level
        // also trigger a resync.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Entries restored from the Bundle whose fragments were not recreated are pruned before
        // the up arrow is computed.
        updateInternalStateOfBackStack();
        callUpdateNavigation();
    }

    /**
     * Resolves the top entry's full path. With an empty stack the index is -1, which
     * getFragmentFromBackStack turns into null.
     */
    @Nullable
    public Fragment getCurrentFragment()
    {
        return getFragmentFromBackStack(backStack.size() - 1, 0);
    }

    /**
     * Passes the entry count, not the framework back stack count, so nested child back stacks
     * count one per registered screen.
     */
    public void callUpdateNavigation()
    {
        final Fragment current = getCurrentFragment();
        updateNavigation(backStack.size(), current);
    }

    /**
     * Applies the top entry's snapshot, then empties it so later updateNavigation calls do not
     * overwrite whatever the user changed afterwards.
     */
    public void restorePreviousState()
    {
        if (backStack.size() > 0) {
            final Entry entry = backStack.get(backStack.size() - 1);
            final CoordinatorLayout coordinatorLayout = getCoordinator();
            if (coordinatorLayout != null && entry.coordinatorState != null && entry.coordinatorState.size() > 0) {
                /*
                 * If the coordinator has been laid out the state is restored
                 * immediately, otherwise the restore is posted
                 */
                final SparseArray<Parcelable> coordinatorState = entry.coordinatorState.clone();
                // The deferred runnable works on the clone because the entry's own array is
                // cleared right after this branch, before the posted restore runs.
                if (ViewCompat.isLaidOut(coordinatorLayout)) {
                    coordinatorLayout.restoreHierarchyState(coordinatorState);
                } else {
                    coordinatorLayout.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            coordinatorLayout.restoreHierarchyState(coordinatorState);
                        }
                    });
                }


                entry.coordinatorState.clear();
            }
        }
    }

    /**
     * Si hay un fragmento superior en la pila se navega hacia él; si no, se
     * vuelve a la actividad padre
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Only the home item is handled here. Every other item goes to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);

            case android.R.id.home:
                // A registered up target below the top takes precedence over any parent activity.
                if (getUpFragmentFromBackStackIndex() >= 0) {
                    goUp();
                    return true;
                }
                // NavUtils returns null when no parent activity is declared. In that case the
                // activity finishes, and if it is its task's root it first starts getBaseIntent's
                // activity when that intent is not null.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent == null) {
                    if (isTaskRoot()) {
                        final Intent intent = getBaseIntent();
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    supportFinishAfterTransition();
                    return true;
                }
                // The current intent's extras are copied onto the up intent so the parent activity
                // receives the same arguments.
                final Intent intent = getIntent();
                final String action;
                if (intent != null) {
                    action = intent.getAction();
                } else {
                    action = null;
                }
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        upIntent.putExtras(extras);
                    }
                }
                // When the activity was started with no action or with ACTION_MAIN, it simply
                // finishes. Otherwise the parent's task stack is rebuilt and started with
                // TaskStackBuilder.
                if (action == null || action.equals(Intent.ACTION_MAIN)) {
                    supportFinishAfterTransition();
                } else {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                }
                return true;
        }
    }

    /**
     * The activity finishes only when nothing inside it consumed the press.
     */
    @Override
    public void onBackPressed()
    {
        if (tryOnBackPressed()) {
            supportFinishAfterTransition();
        }
    }

    /**
     * Returns true only when no action mode, expanded toolbar view or extra entry was left to
     * close. inProgress keeps onBackStackChanged callbacks from resyncing midway, and the sync
     * then runs once at the end.
     */
    public boolean tryOnBackPressed()
    {
        inProgress = true;
        boolean ret = onBackPressed(true);
        inProgress = false;
        updateInternalStateOfBackStack();
        callUpdateNavigation();
        return ret;
    }

    public final void backTo(int n)
    {
        backTo(n, null);
    }

    /**
     * Keeps the bottom n entries. With three entries, backTo(1) removes two and leaves the root.
     * The runnable runs after the pops are queued but before the last manager executes them, so
     * its changes land within that same flush.
     */
    public final void backTo(int n, Runnable runnable)
    {
        inProgress = true;
        FragmentManager fragmentManager = removeUntilDelayed(n);
        if (runnable != null) {
            runnable.run();
        }
        if (fragmentManager != null) {
            fragmentManager.executePendingTransactions();
        }
        inProgress = false;
        updateInternalStateOfBackStack();
        callUpdateNavigation();
    }

    /**
     * Vuelve hacia atrás, deshaciendo el último paso de navegación
     */
    public void goBack()
    {
        // Same cascade as a back press with exitActivity false, so it never asks the activity to
        // finish. On a single entry it only closes an action mode or collapses the toolbar.
        inProgress = true;
        onBackPressed(false);
        inProgress = false;
        updateInternalStateOfBackStack();
        callUpdateNavigation();
    }

    /**
     * Vuelve hacia arriba sobre el padre (indicado al registrarlo)
     */
    public void goUp()
    {
        // With four entries and the up flag on index 1, idx is 1 and removeUntil(2) leaves that
        // entry on top. If idx is -1 and baseIsAlsoUp is false, removeUntil(0) pops every entry.
        final int idx = getUpFragmentFromBackStackIndex();
        if (idx < 0 && baseIsAlsoUp) {
            goBack(); // back means up si la actividad base Also Up
        } else {
            inProgress = true;
            removeUntil(idx + 1);
            inProgress = false;
            updateInternalStateOfBackStack();
            callUpdateNavigation();
        }
    }

    /**
     * @return Index of the Up Fragment in BackStack, otherwise -1
     */
    @Nullable
    private int getUpFragmentFromBackStackIndex()
    {
        // The search starts one below the top, so the top entry is never its own up target, and
        // the nearest marked entry wins.
        int i = backStack.size() - 2;
        while (i >= 0) {
            if (backStack.get(i).upFragment) {
                return i;
            }
            i--;
        }
        return -1;
    }

    /**
     * @return The Up Fragment in BackStack, otherwise null
     */
    @Nullable
    private Fragment getUpFragmentFromBackStack()
    {
        return getFragmentFromBackStack(getUpFragmentFromBackStackIndex(), 0);
    }

    /**
     * dropLast trims trailing tags. With path ["a","b","c"] and dropLast 1, the method finds a in
     * the activity's manager and b in a's child manager, and returns b. It returns null when the
     * path has no more tags than dropLast or when any tag along the way is missing.
     */
    @Nullable
    protected Fragment getFragmentFromNavigation(Entry entry, int dropLast)
    {
        String[] path = entry.path;
        if (path.length <= dropLast) {
            return null;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(path[0]);
        int part = 1;
        while (fragment != null && part < path.length - dropLast) {
            FragmentManager subfm = fragment.getChildFragmentManager();
            fragment = subfm.findFragmentByTag(path[part]);
            part++;
        }
        return fragment;
    }

    /**
     * Out-of-range indexes, including -1 from an empty stack or from a failed up search, give null
     * instead of throwing.
     */
    @Nullable
    private Fragment getFragmentFromBackStack(int idx, int dropLast)
    {
        if (idx < 0 || idx >= backStack.size()) {
            return null;
        }
        Entry entry = backStack.get(idx);
        return getFragmentFromNavigation(entry, dropLast);
    }

    // Navigation through fragment

    ActionMode mode;

    /**
     * The active mode is recorded so that back finishes it before popping anything.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode)
    {
        super.onSupportActionModeStarted(mode);
        this.mode = mode;
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode)
    {
        super.onSupportActionModeFinished(mode);
        // The field is cleared only when the finishing mode is the stored one, so a late finish of
        // an older mode does not forget a newer one.
        if (this.mode == mode) {
            this.mode = null;
        }
    }

    /**
     * The order of precedence is: not running, then an action mode, then an expanded action view,
     * then popping the top entry. Each of these returns false so the activity stays. Only when a
     * single entry or none remains is exitActivity returned.
     */
    private boolean onBackPressed(boolean exitActivity)
    {
        if (!isRunning()) {
            return false;
        }
        if (mode != null) {
            mode.finish();
            return false;
        }
        if (toolbar != null && toolbar.hasExpandedActionView()) {
            toolbar.collapseActionView();
            return false;
        }
        if (backStack.size() > 1) {
            removeUntil(backStack.size() - 1);
            return false;
        }
        return exitActivity;
    }

    /**
     * True between onStop and onStart. removeUntilDelayed refuses to pop while it is set.
     */
    boolean stopped = false;

    @Override
    public void onStop()
    {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        stopped = false;
    }

    /**
     * Removes the top entries of the stack until only "n" of them remain
     *
     * @param n The number of entries to keep
     * @return The last FragmentManager with pending pops, or null
     */
    private FragmentManager removeUntilDelayed(int n)
    {
        FragmentManager lastManager = null;
        showBackStack("removeUntil");
        // While the activity is finishing, changing configuration, destroyed or stopped, nothing
        // is removed and null is returned.
        if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isChangingConfigurations() || Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed() || stopped)
        {
            return null;
        }
        while (backStack.size() > 0 && n < backStack.size()) {
            // The fragment is resolved before its entry is dropped, because resolution reads the
            // entry's path from the stack.
            Fragment f = getFragmentFromBackStack(backStack.size() - 1, 0);
            removeLastBackStackEntry();
            if (f != null) {
                FragmentManager fragmentManager = f.getFragmentManager();
                // When consecutive entries belong to different managers, the previous manager's
                // queued pops are executed before the next manager queues its own, so inner pops
                // apply before outer ones.
                if (lastManager != fragmentManager) {
                    if (lastManager != null) {
                        lastManager.executePendingTransactions(); // Applying the call pops FragmentManager pops in
                        // sequence
                    }
                }
                try {
                    // The pop is inclusive of the fragment's tag, which matches the name
                    // addToBackStack used. If the pop throws IllegalStateException, the entry is
                    // still gone from backStack and lastManager is left unchanged.
                    fragmentManager.popBackStack(f.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    lastManager = fragmentManager;
                } catch (IllegalStateException ex) {
                }
            }
        }
        // The final manager's pops are left pending so backTo can run its runnable before
        // executing them.
        return lastManager;
    }

    /**
     * Same as removeUntilDelayed, but the last manager's queued pops are executed at once.
     */
    private void removeUntil(int n)
    {
        FragmentManager lastManager = removeUntilDelayed(n);
        if (lastManager != null) {
            lastManager.executePendingTransactions();
        }
    }

    /**
     * A null entry, or one whose path equals an existing entry's, is not added, and false is
     * returned.
     */
    private boolean registerBackFragment(Fragment fragment, @Nullable Entry entry)
    {
        if (entry == null) {
            return false;
        }

        if (backStack.contains(entry)) {
            return false; // Ya existe ese fragmento, no lo agregamos
        }

        addNewBackStackEntry(fragment, entry);
        showBackStack("registerBackFragment");
        return true;
    }

    /**
     * The path is built with the fragment's tag last and each ancestor prepended. mainFragment
     * "tabs" inside "main" with fragment "detail" gives ["main","tabs","detail"].
     */
    public void registerBackFragment(@Nullable Fragment mainFragment, @NonNull Fragment fragment, boolean isUp)
    {
        ArrayList<String> path = new ArrayList<>();
        path.add(fragment.getTag()); // Last is the own fragment
        for (Fragment parentFragment = mainFragment; parentFragment != null; parentFragment =
                parentFragment
                        .getParentFragment())
        {
            path.add(0, parentFragment.getTag());
        }
        Entry entry = new Entry();
        entry.upFragment = isUp;
        entry.path = path.toArray(new String[path.size()]);

        // A duplicate path returns before any listener change.
        if (!registerBackFragment(fragment, entry)) {
            return;
        }

        FragmentManager fragmentManager;

        if (mainFragment != null) {
            fragmentManager = mainFragment.getChildFragmentManager();
        } else {
            fragmentManager = getSupportFragmentManager();
        }

        // Only child managers are handled here, since onPostCreate already listens to the
        // activity's manager. Removing first keeps the activity from being registered twice on the
        // same manager.
        if (fragmentManager != getSupportFragmentManager()) {
            fragmentManager.removeOnBackStackChangedListener(this);  // In case we have setup it
            fragmentManager.addOnBackStackChangedListener(
                    this);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        // The visible screen's coordinator state is copied into the top entry before the list goes
        // into the Bundle.
        super.onSaveInstanceState(outState);
        saveCurrentCoordinator();
        outState.putParcelableArrayList(BACK_STACK_OF_FRAGMENTS, backStack);
    }

    /**
     * Returns -1 when the activity is not a FragmentActivityWithNavigation. Otherwise it returns
     * the container id that was used.
     */
    public static int showFragmentWithNavigationAsRoot(Activity parent, @NonNull Fragment fragment, String title,
                                                       @Nullable Extra extra, boolean isUp)
    {
        if (parent instanceof FragmentActivityWithNavigation) {
            return ((FragmentActivityWithNavigation) parent)
                    .showFragmentWithNavigationAsRoot(fragment, title, extra, isUp);
        }
        return -1;
    }

    public static int showFragmentWithNavigation(Activity parent, Fragment child, int parentId, @NonNull Fragment
            fragment, String title,
                                                 @Nullable Extra extra, boolean isUp)
    {
        if (parent instanceof FragmentActivityWithNavigation) {
            return ((FragmentActivityWithNavigation) parent)
                    .showFragmentWithNavigation(child, parentId, fragment, title, extra, isUp);
        }
        return -1;
    }

    /**
     * The container is taken from the id of child's view parent, and child's parent fragment
     * becomes the owner, so the new fragment replaces child within the same container. Without an
     * attached child view, getContentView is used.
     */
    public static int showFragmentWithNavigation(Activity parent, Fragment child, @NonNull Fragment fragment, String
            title,
                                                 @Nullable Extra extra, boolean isUp)
    {
        if (parent instanceof FragmentActivityWithNavigation) {
            FragmentActivityWithNavigation activity = (FragmentActivityWithNavigation) parent;
            int parentContainerId;
            if (child != null && child.getView() != null && child.getView().getParent() != null) {
                parentContainerId = ((ViewGroup) child.getView().getParent()).getId();
            } else {
                parentContainerId = activity.getContentView();
            }
            return activity.showFragmentWithNavigation(child != null ? child.getParentFragment() : null,
                    parentContainerId, fragment, title, extra, isUp);
        }
        return -1;
    }

    public static int showFragmentWithNavigation(Activity activity, @NonNull Fragment fragment, String title,
                                                 @Nullable Extra extra, boolean isUp)
    {
        // Returns -1 for a foreign, finishing or destroyed activity.
        if (!(activity instanceof FragmentActivityWithNavigation) ||
                activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            return -1;
        }
        FragmentActivityWithNavigation fragmentActivityWithNavigation = (FragmentActivityWithNavigation) activity;
        // The current fragment's parent is used first. Failing that, the top entry with its last
        // tag dropped supplies the owning fragment.
        Fragment child = fragmentActivityWithNavigation.getCurrentFragment();
        Fragment parent = null;
        if (child != null) {
            parent = child.getParentFragment();
        }
        if (parent == null) {
            parent = fragmentActivityWithNavigation.getFragmentFromBackStack(fragmentActivityWithNavigation.backStack
                            .size() -
                            1,
                    1);
        }
        int parentContainerId;
        if (child != null && child.getView() != null && child.getView().getParent() != null) {
            parentContainerId = ((ViewGroup) child.getView().getParent()).getId();
        } else {
            parentContainerId = fragmentActivityWithNavigation.getContentView();
        }
        return fragmentActivityWithNavigation
                .showFragmentWithNavigation(parent, parentContainerId, fragment, title, extra, isUp);
    }

    /**
     * Default container for root screens. Subclasses override it to use another layout id.
     */
    public int getContentView()
    {
        return R.id.main_content;
    }

    /**
     * A null parent makes the activity's own manager the owner.
     */
    public int showFragmentWithNavigationAsRoot(@NonNull Fragment fragment, String title, @Nullable Extra extra, boolean isUp)
    {
        return showFragmentWithNavigation(null, getContentView(),
                fragment, title, extra, isUp);
    }

    /**
     * Muestra un fragmento en un determinado contenedor, marcándolo como el
     * actual en la pila de fragmentos
     *
     * @param parent   Fragmento padre, o null para la actividad
     * @param parentId Id del contenedor
     * @param fragment Fragmento a mostrar
     * @param title    Tag del fragmento
     * @param extra    Cambios adicionales sobre la transacción
     * @param isUp     Si el fragmento es destino de "up"
     */
    public int showFragmentWithNavigation(@Nullable Fragment parent, int parentId, @NonNull Fragment fragment,
                                          @Nullable String title,
                                          @Nullable Extra extra, boolean isUp)
    {
        // After the instance state is saved, nothing is shown and parentId is still returned.
        if (isInstanceSaved()) {
            return parentId;
        }

        // The tag becomes both the path element and the back stack name later popped inclusively,
        // so it is required.
        if (title == null) {
            throw new IllegalArgumentException("showFragmentWithNavigation() called with tag == null");
        }
        addingFragmentInNavigation(fragment);
        FragmentManager fm;
        if (parent != null) {
            fm = parent.getChildFragmentManager();
        } else {
            fm = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(parentId, fragment, title);

        // The very first screen is not added to the framework back stack. That leaves the root
        // with nothing to pop, so back at the root reaches exitActivity.
        if (backStack.size() > 0) {
            transaction.addToBackStack(title);
        }
        if (extra != null) {
            extra.extra(transaction, fm);
        }
        // Executing at once makes the new fragment findable by tag before registerBackFragment
        // builds and checks its path.
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
        registerBackFragment(parent, fragment, isUp);

        callUpdateNavigation();
        return parentId;
    }

    /**
     * Reemplazamos el Fragmento (el fragmento actual, el actualmente visible y
     * arriba de la pila), y mantenemos ambos en la misma pila de fragmentos
     *
     * @param fragment Fragmento nuevo
     * @param title    Tag del fragmento
     * @param extra    Cambios adicionales sobre la transacción
     * @param isUp     Si el fragmento es destino de "up"
     */
    public void replaceCurrentFragmentWithNavigation(@NonNull Fragment fragment, @Nullable String title,
                                                     @Nullable Extra extra,
                                                     boolean isUp)
    {
        if (isInstanceSaved()) {
            return;
        }
        // Replacing the current fragment with itself does nothing.
        if (fragment == getCurrentFragment()) {
            return;
        }
        if (title == null) {
            throw new IllegalArgumentException("replaceCurrentFragmentWithNavigation() called with tag == null");
        }

        addingFragmentInNavigation(fragment);
        // The top entry with its last tag dropped gives the owner of the current fragment, or null
        // when it lives in the activity's manager.
        Fragment parent = getFragmentFromBackStack(backStack.size() - 1, 1);
        Fragment child = getCurrentFragment();

        int parentContainerId;
        if (child != null && child.getView() != null && child.getView().getParent() != null) {
            parentContainerId = ((ViewGroup) child.getView().getParent()).getId();
        } else {
            parentContainerId = getContentView();
        }

        FragmentManager fm;
        if (parent != null) {
            fm = parent.getChildFragmentManager();
        } else {
            fm = getSupportFragmentManager();
        }
        // Above the base the current fragment's own back stack entry is popped first and the new
        // one is added under its title, so back pops it to the screen before the current one.
        boolean aboveBase = backStack.size() > 1 && child != null;
        if (aboveBase) {
            fm.popBackStack(child.getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(parentContainerId, fragment, title);
        if (aboveBase) {
            transaction.addToBackStack(title);
        }
        if (extra != null) {
            extra.extra(transaction, fm);
        }
        transaction.commitAllowingStateLoss();
        // The old top entry is removed before the new one is registered, so the stack size stays
        // the same. Replacing A in [root, A] with B gives [root, B].
        if (backStack.size() > 0) {
            removeLastBackStackEntry();
        }
        // Runs the queued pop and replace, so the new fragment resolves by tag when it is
        // registered.
        fm.executePendingTransactions();
        registerBackFragment(parent, fragment, isUp);

        callUpdateNavigation();
    }

    public void showDialogFragment(DialogFragment dialog)
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Only a dialog tagged "dialog" in the activity's manager is removed. The removal and the
        // new dialog share one transaction placed on that manager's back stack.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        dialog.show(ft, "dialog");
    }

    private void showBackStack(String header)
    {
    }

    /**
     * True while this class itself pops or backs. onBackStackChanged ignores callbacks in that
     * window, and the caller resyncs once afterwards.
     */
    boolean inProgress = false;

    @Override
    public void onBackStackChanged()
    {
        // Framework-driven changes, such as a child manager popping on its own, resync the entry
        // list and then the up arrow.
        if (!inProgress) {
            updateInternalStateOfBackStack();
            callUpdateNavigation();
        }
    }

    public static void showDialog(FragmentActivity activity, DialogFragment dialog)
    {
        // Nothing is shown for a null activity or for a FragmentActivityBase that is not running.
        if (activity == null) {
            return;
        }
        if ((activity instanceof FragmentActivityBase) && !((FragmentActivityBase) activity).isRunning()) {
            return;
        }
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm;
        // When the dialog has a target fragment, the target's manager is used, so the "dialog"
        // lookup and the transaction happen in that manager rather than the activity's.
        if (dialog.getTargetFragment() != null) {
            fm = dialog.getTargetFragment().getFragmentManager();
        } else {
            fm = activity.getSupportFragmentManager();
        }
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        dialog.show(ft, "dialog");
    }

    /**
     * Hook called after an entry becomes the new top. The default does nothing.
     */
    protected void addedFragmentInNavigation(Fragment fragment, Entry entry)
    {

    }

    /**
     * Intent started when up has no parent activity and this activity is its task's root. The
     * default null means up just finishes.
     */
    public Intent getBaseIntent()
    {
        return null;
    }

    /**
     * Hook called after an entry leaves the stack, whether through an explicit pop or through the
     * resync in updateInternalStateOfBackStack.
     */
    protected void removedFragmentInNavigation(Entry entry)
    {
    }
}
