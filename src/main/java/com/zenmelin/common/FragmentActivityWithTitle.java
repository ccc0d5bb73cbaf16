/*
 * Keeps the app bar in step with fragment navigation. The base class reports each pushed and
 * popped entry, and entries whose fragment implements ShowTitle are kept in a stack. Each
 * navigation update asks the topmost allowed one to fill a TitleBuilder. afterShowTitle then
 * applies that builder to the toolbar, the collapsing toolbar or scroll flags, the backdrop, the
 * tabs and the floating action button. The stack is saved and restored with the instance state,
 * and it is null until onCreate runs, so navigation callbacks must come after it; menu icons are
 * tinted white whenever the menu is prepared.
 */
package com.zenmelin.common;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class FragmentActivityWithTitle extends FragmentActivityWithNavigation {
    private static final boolean DEBUG = false;
    private static final String TAG = "FragActWithTitle";
    /**
     * Bundle key under which titleStack is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String TITLE_STACK_OF_FRAGMENTS = "FragActWithTitle_TITLE_STACK_OF_FRAGMENTS";
    /**
     * Navigation entries, oldest first, whose fragment was a ShowTitle when added;
     * updateTitleNavigation scans it from the end, so the newest qualifying entry wins.
     */
    @Nullable
    private ArrayList<FragmentActivityWithNavigation.Entry> titleStack = null;
    /**
     * The ShowTitle that last filled the app bar, or null when defaults were shown; it is compared
     * by identity to decide whether its backdrop view is reused or handed back to destroyTitle.
     */
    @Nullable
    private ShowTitle previousTitle = null;

    Handler mainHandler = new Handler();


    /**
     * Clears title and subtitle before running the builder's configurator, so text from the
     * previous fragment never survives; the builder's own non-null title and subtitle are set last
     * and override whatever the configurator set.
     */
    private void configToolbar(Toolbar toolbar, ShowTitle.TitleBuilder builder) {
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);

        ShowTitle.ToolbarConfigurator cfg = builder.getToolbarConfigurator();
        if (cfg != null)
            cfg.configurate(toolbar);

        if (builder.getTitle() != null) {
            toolbar.setTitle(builder.getTitle());
        }

        if (builder.getSubtitle() != null) {
            toolbar.setSubtitle(builder.getSubtitle());
        }
    }

    /**
     * Applies a filled builder to the shared views, called by updateTitleNavigation with either a
     * fragment's builder or the prototype holding only defaults.
     */
    public void afterShowTitle(ShowTitle.TitleBuilder builder) {
        configToolbar(toolbar, builder);

        // With a collapsing toolbar the title is displayed by it, so the text just set on the
        // toolbar is copied over; otherwise the toolbar's scroll flags come from the builder and
        // are written only when they differ.
        if (getCollapsingToolbar() != null) {
            getCollapsingToolbar().setTitle(toolbar.getTitle());
        } else {
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) getToolbar().getLayoutParams();
            if (lp.getScrollFlags() != builder.getScrollFlags()) {
                lp.setScrollFlags(builder.getScrollFlags());
            }
        }

        FrameLayout backdrop = getBackdrop();
        // The backdrop is rebuilt only when it does not already hold exactly the builder's view as
        // its single child, so a reused view stays attached; a null builder backdrop leaves the
        // container empty.
        if (backdrop != null && (getBackdrop().getChildCount() != 1 || getBackdrop().getChildAt(0) != builder.getBackdrop())) {
            getBackdrop().removeAllViews();
            if (builder.getBackdrop() != null) {
                getBackdrop().addView(builder.getBackdrop());
            }
        }
        restorePreviousState();

        ViewPager viewPager = builder.getPager();
        // Tabs are visible only when the builder supplies a pager, and passing null to
        // setupWithViewPager detaches any pager set up earlier.
        getTabLayout().setVisibility((viewPager == null) ? View.GONE : View.VISIBLE);
        getTabLayout().setupWithViewPager(viewPager);

        FloatingActionButton fab = findViewById(R.id.fab);
        if (fab != null) {
            // An icon resource of 0 means no button: it is hidden and its listener cleared, so a
            // hidden button keeps no earlier action.
            if (builder.getFABIcon() != 0) {
                fab.show();


                // The vector icon is loaded against the activity theme and tinted with the
                // background colour before being set on the button.
                final VectorDrawableCompat fabIcon = VectorDrawableCompat.create(this.getResources(), builder.getFABIcon(), getTheme());
                fabIcon.setTint(getResources().getColor(R.color.background) );
                fab.setImageDrawable(fabIcon);
                fab.setOnClickListener(builder.getFABClickListener());
            } else {
                fab.hide();
                fab.setOnClickListener(null);
            }

            // Anchor, gravity and margin change only when the builder gives non-zero or positive
            // values, otherwise the earlier layout values stay; one margin is applied to all four
            // sides, so 16 gives 16 on each edge.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            if (builder.getFABAnchorId() > 0) {
                lp.setAnchorId(builder.getFABAnchorId());
            }
            if (builder.getFABAnchorGravity() != 0) {
                lp.anchorGravity = builder.getFABAnchorGravity();
            }
            if (builder.getFABMargin() > 0) {
                int margin = builder.getFABMargin();
                lp.topMargin = margin;
                lp.bottomMargin = margin;
                lp.leftMargin = margin;
                lp.rightMargin = margin;
            }
        }

        // Forces the options menu to be rebuilt, which runs onPrepareOptionsMenu and its icon
        // tinting.
        supportInvalidateOptionsMenu();
    }

    /**
     * Detaches both toolbars from any parent and inserts the new one at index 0 of the app bar; on
     * Lollipop and later, running animations are cancelled first and the whole app bar fades in
     * from transparent over the medium animation duration.
     */
    private void transitionFromTo(final View oldToolbar, final View newToolbar) {
        if (oldToolbar.getParent() != null)
            ((ViewGroup) oldToolbar.getParent()).removeView(oldToolbar);
        if (newToolbar.getParent() != null)
            ((ViewGroup) newToolbar.getParent()).removeView(newToolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            oldToolbar.animate().cancel();
            newToolbar.animate().cancel();
            getAppBarLayout().animate().cancel();
        }

        newToolbar.setVisibility(View.VISIBLE);
        getAppBarLayout().addView(newToolbar, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newToolbar.setAlpha(1);
            getAppBarLayout().setAlpha(0);
            getAppBarLayout().animate().alpha(1.0f).setDuration(getMediumAnimationDuration()).setListener(null);
        }
        restorePreviousState();
    }


    @Override
    public void addedFragmentInNavigation(Fragment f, Entry entry) {
        // Only ShowTitle fragments are recorded, so the stack holds just entries able to provide a
        // title.
        if (f instanceof ShowTitle) {
            titleStack.add(entry);
        }
    }

    @Override
    public void removedFragmentInNavigation(Entry entry) {
        // Removal uses Entry equality, and an entry that was never added is simply not found.
        titleStack.remove(entry);
    }

    private void showTitleStack() {
    }


    /**
     * Hook for subclasses to skip a fragment's title; this default accepts every one, so the
     * newest stacked entry wins.
     */
    public boolean allowShowTitleOf(ShowTitle title) {
        return true;
    }

    /**
     * Hook for subclasses to preset values on the fresh builder before any fragment fills it;
     * these values are also what is shown when no fragment qualifies.
     */
    public void beforeShowTitle(ShowTitle.TitleBuilder prototype) {
    }

    @Override
    public void updateNavigation(int currentIndex, Fragment currentFragment) {
        updateTitleNavigation();
        // Up is enabled when the base counts as up or the index exceeds 1, e.g. index 2 enables it
        // while index 1 does not unless baseIsAlsoUp is set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(baseIsAlsoUp || currentIndex > 1);
    }


    /**
     * Rebuilds the app bar from the newest stacked entry whose fragment resolves and is allowed.
     * If the same ShowTitle is shown again, its existing backdrop view is placed in the builder
     * for reuse; if ownership moves, the old owner first gets its backdrop view to destroy. The
     * first match returns, so older entries are never asked.
     */
    public void updateTitleNavigation() {
        ShowTitle.TitleBuilder prototype = new ShowTitle.TitleBuilder(this);
        beforeShowTitle(prototype);
        for (int i = titleStack.size() - 1; i >= 0; i--) {
            Entry entry = titleStack.get(i);
            // Resolves the entry to its live fragment; a null or non-ShowTitle result fails the
            // instanceof check and the next older entry is tried.
            Fragment f = getFragmentFromNavigation(entry, 0);

            if (f instanceof ShowTitle) {

                ShowTitle currentTitle = (ShowTitle) f;
                if (allowShowTitleOf(currentTitle)) {

                    View child = null;

                    if (previousTitle == f) {
                        // Reuse backdrop...
                        if (getBackdrop() != null) {
                            child = getBackdrop().getChildCount() > 0 ? getBackdrop().getChildAt(0) : null;
                            prototype.setBackdrop(child);
                        }
                    } else {
                        // Destroy previous backdrop
                        if (previousTitle != null) {
                            if (getBackdrop() != null) {
                                child = getBackdrop().getChildCount() > 0 ? getBackdrop().getChildAt(0) : null;
                                previousTitle.destroyTitle(child);
                            }
                        }
                    }

                    currentTitle.showTitle(prototype);
                    afterShowTitle(prototype);
                    // Recorded only after afterShowTitle, so the next update compares ownership
                    // against the title now on screen.
                    previousTitle = currentTitle;

                    return;
                }
            }
        }
        // Use defaults; the previous owner cleans up its backdrop first.
        if (previousTitle != null && getBackdrop() != null) {
            previousTitle.destroyTitle(getBackdrop().getChildCount() > 0 ? getBackdrop().getChildAt(0) : null);
        }
        // The prototype holds only what beforeShowTitle set and supplies the defaults; clearing
        // previousTitle means the next titled fragment has nothing to destroy.
        afterShowTitle(prototype);
        previousTitle = null;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A missing key yields null, and both that and a fresh start end in an empty list
            // below, so titleStack is non-null once onCreate returns.
            titleStack = savedInstanceState.getParcelableArrayList(TITLE_STACK_OF_FRAGMENTS);
        }
        if (titleStack == null) {
            titleStack = new ArrayList<>();
        }

    }


    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the entries as Parcelables so title ownership survives activity recreation.
        outState.putParcelableArrayList(TITLE_STACK_OF_FRAGMENTS, titleStack);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tinting runs before the base handling on every menu preparation, including the one
        // triggered by afterShowTitle.
        tintAllIcons(menu, Color.WHITE);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Tints the included {@link MenuItem}'s icons with {@code color}
     *
     * @param menu  the menu to tint
     * @param color the color to apply
     */
    public static void tintAllIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            tintMenuItemIcon(color, menu.getItem(i));
        }
    }

    /**
     * Tints a {@link MenuItem}'s icon with {@code color}.
     * <p/>
     * In order to make the tint appear on the menu the parent {@link android.app.Activity} or
     * {@link android.support.v4.app.Fragment} should override
     * {@link android.app.Activity#onPrepareOptionsMenu(Menu)} or
     * {@link android.support.v4.app.Fragment#onPrepareOptionsMenu(Menu)} respectively
     * and call this utility there.
     *
     * @param color to apply
     * @param item  to tint
     */
    private static void tintMenuItemIcon(int color, MenuItem item) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            // Wrap the Drawable so that we can mutate it
            Drawable wrapped = DrawableCompat.wrap(drawable);

            // Mutate the wrapped Drawable so that any subsequent colour mutations will
            // not apply to any other Drawable which uses the same constant state
            drawable.mutate();

            // Finally set the tint on the wrapped Drawable
            DrawableCompat.setTint(wrapped, color);

            // To enable the tint, we need to re-set the Drawable to the MenuItem
            item.setIcon(wrapped);
        }
    }
}
