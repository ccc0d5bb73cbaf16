/*
 * Base activity that reads the system animation durations when created, tracks whether it is
 * resumed and whether its state has been saved, and looks up optional toolbar, app bar, tab and
 * content views by id. Subclasses call setupBase after setting a layout that holds those views;
 * any view the layout lacks leaves its field null. The duration getters throw until onCreate has
 * run, because the fields start at -1.
 */
package com.zenmelin.common;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

/**
 * Private base class for base activity
 */
public class FragmentActivityBase extends AppCompatActivity {
    private static final String TAG = "FragmentActivityBase";

    /**
     * -1 means not yet read; onCreate replaces each with at least 1, so a negative value in a
     * getter shows it was called before onCreate.
     */
    private int mShortAnimationDuration = -1, mMediumAnimationDuration = -1, mLongAnimationDuration = -1;
    Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private FrameLayout backdrop;
    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBarLayout;
    private TabLayout tabLayout;
    private FrameLayout mainContent;
    /**
     * True only between onResume and the next onPause.
     */
    private boolean running = false;
    /**
     * Set by onSaveInstanceState and cleared again by onCreate, onStart and onResume, so it is
     * true only while saved state is current.
     */
    private boolean _isInstanceSaved = false;

    static {
        // Runs once when the class loads, before any activity exists, so AppCompat can inflate
        // vector drawables from resources in every subclass.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public FragmentActivityBase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newly created instance has no saved state yet.
        _isInstanceSaved = false;

        // animation durations of the system, at least 1 ms
        mShortAnimationDuration = Math.max(getResources().getInteger(android.R.integer.config_shortAnimTime), 1);
        mMediumAnimationDuration = Math.max(getResources().getInteger(android.R.integer.config_mediumAnimTime), 1);
        mLongAnimationDuration = Math.max(getResources().getInteger(android.R.integer.config_longAnimTime), 1);
    }

    /**
     * Override of Android onStart() event
     */
    @Override
    public void onStart() {
        super.onStart();
        // Clears the flag when the activity becomes visible again after being stopped.
        _isInstanceSaved = false;
    }

    /**
     * Override of Android onResume() event
     */
    @Override
    public void onResume() {
        super.onResume();
        _isInstanceSaved = false;
        running = true;
    }

    /**
     * Override of Android onPause() event
     */
    @Override
    public void onPause() {
        super.onPause();
        running = false;
    }

    /**
     * Override of Android onSaveInstanceState() event
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Set after the framework has written the state into the bundle.
        _isInstanceSaved=true;
    }
    /**
     * Returns the short animation time value
     *
     * @return short animation duration in milliseconds
     */
    public int getShortAnimationDuration() {
        // A negative value means onCreate has not run yet, so no duration was read.
        if (mShortAnimationDuration<0)
            throw new IllegalStateException("FragmentActivityBase was not initialised (call this method after onCreate()");
        return mShortAnimationDuration;
    }

    /**
     * Returns the medium animation time value
     *
     * @return medium animation duration in milliseconds
     */
    public int getMediumAnimationDuration() {
        if (mMediumAnimationDuration<0)
            throw new IllegalStateException("FragmentActivityBase was not initialised (call this method after onCreate()");
        return mMediumAnimationDuration;
    }

    /**
     * Returns the long animation time value
     *
     * @return long animation duration in milliseconds
     */
    public int getLongAnimationDuration() {
        if (mLongAnimationDuration<0)
            throw new IllegalStateException("FragmentActivityBase was not initialised (call this method after onCreate()");
        return mLongAnimationDuration;
    }

    /**
     * Setup base components (toolbar, collapsingToolbar)
     */
    public void setupBase() {
        // findViewById returns null when the layout has no such view or no layout is set yet, so
        // this must run after setContentView; the toolbar becomes the action bar only when
        // present.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        backdrop = findViewById(R.id.backdrop);

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

        appBarLayout = findViewById(R.id.appbar);

        coordinatorLayout = findViewById(R.id.coordinator);

        // Uses the framework's tabs id, not one from this package's resources.
        tabLayout = findViewById(android.R.id.tabs);

        mainContent = findViewById(R.id.main_content);
    }

    public CoordinatorLayout getCoordinator() {
        return this.coordinatorLayout;
    }

    public Toolbar getToolbar() {
        return this.toolbar;
    }

    public FrameLayout getBackdrop() {
        return this.backdrop;
    }

    public CollapsingToolbarLayout getCollapsingToolbar() {
        return collapsingToolbar;
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public FrameLayout getMainContent() {
        return this.mainContent;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isInstanceSaved() {
        return _isInstanceSaved;
    }
}
