/*
 * Hosts any content layout inside a navigation drawer and keeps the action bar's drawer toggle in
 * step with fragment navigation. setContentView wraps the caller's layout in the drawer shell and
 * then wires the drawer views and toggle. updateNavigation, called on navigation changes and when
 * the drawer opens or closes, picks the hamburger or back-arrow icon and animates between them.
 * The root tag and the current base tag are shared state: set by showFragmentWithNavigationAsRoot
 * and switchToBaseFragment, read by updateNavigation, and saved and restored across recreation.
 * The drawer opens by itself once per install, and is locked closed while an action mode runs.
 */
package com.zenmelin.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class FragmentActivityWithDrawer extends FragmentActivityWithTitle {
    private final static String TAG = "FragActivityWithDrawer";
    /**
     * Bundle key under which currentBase is saved and restored.
     */
    private final static String CURRENT_BASE = "CURRENT_BASE";
    /**
     * Bundle key under which rootTag is saved and restored.
     */
    private final static String ROOT = "ROOT";
    /**
     * When true, the pre-ICS branch of updateNavigation always disables the drawer indicator.
     */
    private static final boolean DRAWER_UNDER_ACTION_BAR = false;
    /**
     * Preference key that records that the drawer has already been shown automatically.
     */
    protected static final String EXPANDED_DRAWER = "EXPANDED_DRAWER_MANUALLY_ONCE";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mDrawer;
    private ListView mDrawerList;
    /**
     * Tag of the root fragment, set by showFragmentWithNavigationAsRoot and kept across
     * recreation; null until a root is shown.
     */
    private String rootTag = null;
    private final static boolean DEBUG = false;
    /**
     * Tag of the base fragment shown by switchToBaseFragment; reset to null by updateNavigation
     * whenever the count drops to 1 or less.
     */
    private String currentBase = null;


    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Drawer handling
        if (this.mDrawerToggle != null) {
            this.mDrawerToggle.onConfigurationChanged(config);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start both tags stay null; only a recreated activity gets them back.
        if (savedInstanceState != null) {
            currentBase = savedInstanceState.getString(CURRENT_BASE);
            rootTag = savedInstanceState.getString(ROOT);
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The requested layout is not set directly: the drawer shell is loaded and the caller's
        // layout is inflated into it below.
        super.setContentView(R.layout.main_drawer);
        LayoutInflater inflater = LayoutInflater.from(this);


        ViewGroup drawerLayout = findViewById(R.id.drawer_layout);
        // Filling main layout
        View main = inflater.inflate(layoutResID, drawerLayout, false);
        // Index 0 matters: DrawerLayout treats its first child as the main content and later
        // children as drawers.
        drawerLayout.addView(main, 0);

        // Both calls look up views in the shell, so they must follow addView; mDrawerLayout is
        // assigned only here, so setContentView must run before onPostCreate.
        setupBase();
        setUpDrawer();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        /****************************************************************
         * Display the navigation panel on install
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Opens only on a fresh creation with the flag unset. E.g. first launch: flag false,
        // drawer opens, flag set; later launches and rotations (saved state present) skip it.
        boolean expandedManually = prefs.getBoolean(EXPANDED_DRAWER, false);
        if (savedInstanceState == null && !expandedManually) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(EXPANDED_DRAWER, true);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();
        }
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (this.mDrawerToggle != null) {
            this.mDrawerToggle.syncState();
        }
    }

    private void setUpDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);


        mDrawer = findViewById(R.id.drawer);
        mDrawerList = findViewById(R.id.drawer_list);
        // Add the drawer header as a list header (scrolling)
        View header = findViewById(R.id.drawer_header);
        // Assumes the header sits in a FrameLayout; its width and height are copied into
        // AbsListView params because ListView needs that type for its rows.
        FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams)
                header.getLayoutParams();
        AbsListView.LayoutParams listLp = new AbsListView.LayoutParams(lparams.width, lparams.height);
        header.setLayoutParams(listLp);
        ((ViewGroup) header.getParent()).removeView(header);
        mDrawerList.addHeaderView(header);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                             /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.drawer_open,                  /* "open drawer" description for accessibility */
                R.string.drawer_close                  /* "close drawer" description for accessibility */
        ) {
            boolean closed = true;

            public void doUpdate() {
                // Re-evaluates the icon from the current back stack depth and visible fragment.
                updateNavigation(getNavigationCount(), getCurrentFragment());
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                closed = false;
                doUpdate();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                closed = true;
                doUpdate();
                // After closing, title and menu are refreshed for the content now visible.
                updateTitleNavigation();
                supportInvalidateOptionsMenu();
            }
        };


        // As a listener the toggle receives slide events and moves its icon with the drawer.
        mDrawerLayout.addDrawerListener(this.mDrawerToggle);

        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    protected void setDrawerLogo(int logo) {
        // Sets the header icon and hides the header text; setDrawerIcon below changes only the
        // icon.
        ImageView logodrawer = findViewById(R.id.drawer).findViewById(android.R.id.icon);
        logodrawer.setImageDrawable(getResources().getDrawable(logo));

        hideDrawerTitle();
    }

    protected void setDrawerIcon(int logo) {
        ImageView logodrawer = findViewById(R.id.drawer).findViewById(android.R.id.icon);
        logodrawer.setImageDrawable(getResources().getDrawable(logo));
    }

    protected void hideDrawerTitle() {
        TextView textView = findViewById(R.id.drawer).findViewById(android.R.id.text1);
        textView.setVisibility(View.GONE);
    }

    protected void setDrawerTitle(CharSequence title) {
        TextView textView = findViewById(R.id.drawer).findViewById(android.R.id.text1);
        textView.setVisibility(View.VISIBLE);
        textView.setText(title);
    }

    @Override
    public void updateTitleNavigation() {
        super.updateTitleNavigation();
    }

    /**
     * Set a new root fragment.
     */
    @Override
    public int showFragmentWithNavigationAsRoot(@NonNull Fragment fragment, String rootTag,
                                                @Nullable Extra extra, boolean addToBackStack) {
        // Stored before delegating so getRootFragment can find the fragment by this tag.
        this.rootTag = rootTag;
        return super.showFragmentWithNavigationAsRoot(fragment, rootTag, extra, addToBackStack);
    }

    public Fragment getRootFragment() {
        return getSupportFragmentManager().findFragmentByTag(rootTag);
    }

    public String getRootFragmentTag() {
        return rootTag;
    }


    public void switchToRootFragment() {
        backTo(1);
    }


    /**
     * Goes back to the root and then shows the given fragment as the new base,
     * unless a fragment with the same tag already exists.
     */
    public void switchToBaseFragment(final Fragment fragment, final String tag) {
        // Nothing to do while the activity is going away
        if (isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())) {
            return;
        }
        // A fragment with the same tag is already there
        if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        // Go back to base frame and then switch to base
        backTo(1, new Runnable() {
            public void run() {
                // The tag is recorded only after backTo has run, so updateNavigation can match it
                // against the new current fragment.
                currentBase = tag;
                Log.i(TAG, "new base fragment with tag " + tag);
                FragmentActivityWithNavigation.showFragmentWithNavigation(FragmentActivityWithDrawer.this, fragment, tag, null, true);
                // Runs the transaction now so the fragment manager already holds the new fragment
                // when this returns.
                getSupportFragmentManager().executePendingTransactions();
            }
        });
    }

    /**
     * Called once there is a navigation change
     */
    @Override
    public void updateNavigation(int count, Fragment currentFragment) {
        // mDrawerToggle must never be null, otherwise something is wrong
        updateTitleNavigation();
        // A count of 1 or less means only the root is shown, so no base remains.
        if (count <= 1) {
            currentBase = null;
        }
        ActionBar actionBar = getSupportActionBar();
        // Animate and toggle the home button
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (DRAWER_UNDER_ACTION_BAR || getBaseIsAlsoUp() || (count > 1 && !(count == 2 && currentBase != null && currentFragment != null && currentBase.equals(currentFragment.getTag())))) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Back arrow emerge when not the current base fragment
        final boolean isdrawerIndicatorEnabled = !getBaseIsAlsoUp()
                && (count <= 1 || count == 2 && currentBase != null && currentFragment != null && currentBase.equals(currentFragment.getTag()));
        // Animate only if not in the same state as current one. A running animation has forced the
        // indicator on, so it is replaced even when the states match.
        if (mDrawerToggle.isDrawerIndicatorEnabled() == isdrawerIndicatorEnabled
                && (backArrowAnimation == null || !backArrowAnimation.isRunning())) {
            // Nothing to animate when the indicator already matches and no animation is in
            // progress.
            return;
        }
        // The indicator must be on while animating, otherwise the slide offsets fed below would
        // not show.
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // Target offset: 0 draws the hamburger, 1 the arrow. E.g. towards the arrow value is 1, so
        // the animation runs 0 to 1.
        float value = isdrawerIndicatorEnabled ? 0.0f : 1.0f;
        if (backArrowAnimation != null) {
            // Stops the previous animation so only one drives the toggle.
            backArrowAnimation.cancel();
        }
        // Choose where to start if not arrow then start at 0f slide
        backArrowAnimation = ValueAnimator.ofFloat(1.0f - value, value);
        backArrowAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                // Reuses the toggle's drawer-slide drawing to morph the icon without moving the
                // drawer.
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
            }
        });

        backArrowAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                    // Leaves the indicator in the computed state once the morph finishes.
                    mDrawerToggle.setDrawerIndicatorEnabled(isdrawerIndicatorEnabled);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                {
                    ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                    // An interrupted animation also ends in its computed state.
                    mDrawerToggle.setDrawerIndicatorEnabled(isdrawerIndicatorEnabled);
                }
            }
        });
        backArrowAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Twice the short animation duration.
        backArrowAnimation.setDuration(2 * getShortAnimationDuration());
        backArrowAnimation.start();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        // Close the drawer if it is used (else problem with toolbar animation)
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // With the back arrow shown, home closes an open drawer before any navigation.
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawer)) {
                mDrawerLayout.closeDrawer(mDrawer);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and goes no further.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.closeDrawer(mDrawer);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The single arrow animation; null until the first animated change, replaced on each new one.
     */
    ValueAnimator backArrowAnimation = null;
    /**
     * The running action mode, or null when none is active.
     */
    ActionMode actionMode = null;

    public
    @Nullable
    ListView getDrawerList() {
        // Null until setContentView has run.
        return mDrawerList;
    }

    public
    @Nullable
    View getDrawer() {
        return mDrawer;
    }

    public
    @Nullable
    DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        // The given callback is wrapped so the drawer can be unlocked when the mode ends.
        actionMode = super.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return callback.onCreateActionMode(actionMode, menu);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return callback.onPrepareActionMode(actionMode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return callback.onActionItemClicked(actionMode, menuItem);
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clears the field and unlocks the drawer before the caller's own cleanup runs.
                FragmentActivityWithDrawer.this.actionMode = null;
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                callback.onDestroyActionMode(actionMode);
            }
        });
        // The drawer stays locked closed for the whole action mode; onDestroyActionMode unlocks it
        // and clears the field. No mode started (null), no lock.
        if (actionMode != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        return actionMode;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the base and root tags across recreation.
        outState.putString(CURRENT_BASE, currentBase);
        outState.putString(ROOT, rootTag);
    }
}
