/*
 * Contract for screens that build and tear down a title area from a TitleBuilder. The builder only
 * stores settings that a ShowTitle implementation reads back through its getters: title and
 * subtitle, a ViewPager for tabs, app bar scroll flags, a floating action button's icon, click
 * listener and anchor, a toolbar configurator and a backdrop view. Its constructor picks the
 * default scroll flags from the screen width, and any later setScrollFlags call replaces that
 * choice.
 */
package com.zenmelin.common;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

public interface ShowTitle {
    public void showTitle(TitleBuilder builder);
    public void destroyTitle(View view);

    public class TitleBuilder {
        private Context context;
        private String title;
        private String subtitle;
        private ViewPager pager;
        /**
         * Default for narrow screens: the bar scrolls away and returns as soon as the content
         * scrolls back.
         */
        private int scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS;
        /**
         * 0 means no FAB icon was set; setFAB stores a resource id here together with the click
         * listener.
         */
        private int fabIcon = 0;
        private View.OnClickListener fabClick;
        /**
         * -1 means no anchor view was set; setFABAnchor or clearFABAnchor replace it.
         */
        private int fabAnchorId = -1;
        private int fabAnchorGravity = 0;
        private int fabMargin = -1;
        private ToolbarConfigurator toolbarConfigurator;
        private View backdrop;

        public TitleBuilder(Context context) {
            this.context = context;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            // wide screens (over 600dp) use snap scrolling
            if (width / metrics.density > 600) {
                scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
            }
        }

        public void setBackdrop(View backdrop) {
            this.backdrop = backdrop;
        }

        public View getBackdrop() {
            return this.backdrop;
        }

        public void setToolbarConfigurator(ToolbarConfigurator t) {
            toolbarConfigurator = t;
        }

        public ToolbarConfigurator getToolbarConfigurator() {
            return this.toolbarConfigurator;
        }

        /**
         * Resolves the string resource immediately through the builder's context.
         */
        public void setTitle(int title) {
            this.title = context.getString(title);
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getTitle() {
            return this.title;
        }

        public String getSubtitle() {
            return this.subtitle;
        }

        public void setTitle(String s) {
            this.title = s;
        }

        public void setupTabLayoutWith(ViewPager pager) {
            this.pager = pager;
        }

        public void setScrollFlags(int scrollFlags) {
            this.scrollFlags = scrollFlags;
        }

        public ViewPager getPager() {
            return pager;
        }

        public Context getContext() {
            return this.context;
        }

        public int getScrollFlags() {
            return this.scrollFlags;
        }

        public void setFAB(int fabIcon, View.OnClickListener fabClick) {
            this.fabIcon = fabIcon;
            this.fabClick = fabClick;
        }

        public void setFABAnchor(int id, int gravity) {
            this.fabAnchorId = id;
            this.fabAnchorGravity = gravity;
        }

        public int getFABIcon() {
            return this.fabIcon;
        }

        public View.OnClickListener getFABClickListener() {
            return this.fabClick;
        }

        public int getFABAnchorId() {
            return this.fabAnchorId;
        }

        public int getFABAnchorGravity() {
            return this.fabAnchorGravity;
        }

        /**
         * Does not remove the anchor; it resets it to the main_content view at its bottom end
         * corner.
         */
        public void clearFABAnchor() {
            setFABAnchor(R.id.main_content, Gravity.END | Gravity.BOTTOM);
        }

        public int getFABMargin() {
            return this.fabMargin;
        }
    }

    /**
     * Callback that receives the Toolbar so a screen can adjust it further.
     */
    interface ToolbarConfigurator {
        void configurate(Toolbar toolbar);
    }
}
