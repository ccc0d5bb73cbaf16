/*
 * Shows a menu resource as rows of a ListView inside a navigation drawer. The constructor inflates
 * the resource into a MenuAdapterMenu, whose add calls build MenuAdapterMenuItem objects that
 * append themselves to the shared items list; only after that is the adapter attached to the list.
 * Row clicks are passed to the activity's onOptionsItemSelected, and the drawer closes only when
 * the activity is running and reports the item as handled. setChecked selects the row whose
 * condensed title equals an action string. Checked and unchecked rows switch the label between a
 * regular and a light sans-serif face.
 */
package com.zenmelin.common;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.view.CheckableItem;

import java.util.ArrayList;

/**
 * Row positions in the ListView include header views, while indexes in items do not, so click and
 * check handling subtract or add getHeaderViewsCount.
 */
public class MenuAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, CheckableItem.CheckedListener {
    private static final String TAG = "MenuAdapter";
    /**
     * Filled only by MenuAdapterMenuItem's constructor, in the order the inflater adds items, so
     * an index here is the adapter position.
     */
    ArrayList<MenuAdapterMenuItem> items;
    ListView list;
    /**
     * Row layout to inflate; a text1 TextView and an icon ImageView are each optional, because
     * getView skips whichever is absent.
     */
    int itemLayout;
    View drawer;
    FragmentActivityBase activity;
    DrawerLayout drawerLayout;
    LayoutInflater mInflater;
    /**
     * Applied to a row's text1 label when it becomes checked; the light face below is applied when
     * it becomes unchecked.
     */
    static Typeface normal = Typeface.create("sans-serif", Typeface.NORMAL);
    static Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /**
     * The overloads differ only in where the list, drawer and DrawerLayout come from and whether a
     * row layout is given; passing 0 selects the default row layout.
     */
    public static MenuAdapter applyMenuAdapter(FragmentActivityBase activity, int resid,
                                               ListView list, View drawer, DrawerLayout layout, int itmlayout) {
        return new MenuAdapter(activity, resid, list, drawer, layout, itmlayout);

    }

    /**
     * Takes the list, drawer view and DrawerLayout from the activity's own accessors.
     */
    public static MenuAdapter applyMenuAdapter(FragmentActivityWithDrawer activity, int resid, int itmlayout) {
        return new MenuAdapter(activity, resid,
                activity.getDrawerList(), activity.getDrawer(), activity.getDrawerLayout(), itmlayout);

    }

    public static MenuAdapter applyMenuAdapter(FragmentActivityBase activity, int resid,
                                               ListView list, View drawer, DrawerLayout layout) {
        return new MenuAdapter(activity, resid, list, drawer, layout, 0);

    }

    public static MenuAdapter applyMenuAdapter(FragmentActivityWithDrawer activity, int resid) {
        return new MenuAdapter(activity, resid, activity.getDrawerList(), activity.getDrawer(), activity.getDrawerLayout(), 0);

    }

    public MenuAdapter(FragmentActivityBase activity, int resid, ListView list, View drawer, DrawerLayout layout, int itmlayout) {
        this.activity = activity;
        this.drawer = drawer;
        this.list = list;
        // Any value of zero or below falls back to the drawer_icon layout.
        if (itmlayout > 0) {
            itemLayout = itmlayout;
        } else {
            itemLayout = R.layout.drawer_icon;
        }
        this.drawerLayout = layout;
        items = new ArrayList();
        mInflater = activity.getLayoutInflater();
        // Inflating before setAdapter means the list's first query already sees every item;
        // nothing here calls notifyDataSetChanged later.
        MenuInflater inflater = new MenuInflater(activity);
        inflater.inflate(resid, new MenuAdapterMenu());

        list.setAdapter(this);
        list.setOnItemClickListener(this);
    }


    /**
     * Finds the first item whose condensed title equals action and checks its row. A null action,
     * or one that matches nothing, clears all choices and returns false.
     */
    public boolean setChecked(String action) {
        if (action != null) {
            for (int h = 0; h < this.items.size(); h++) {
                if (action.equals(this.items.get(h).getTitleCondensed())) {
                    // Row position is the item index plus the header count; with one header, a
                    // match at index 2 checks list row 3.
                    list.setItemChecked(h + this.list.getHeaderViewsCount(), true);
                    return true;
                }
            }
        }
        this.list.clearChoices();
        this.list.requestLayout();
        return false;
    }

    private void add(MenuAdapterMenuItem item) {
        items.add(item);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    /**
     * Ids come from the menu resource or from the generated counter, which is what lets
     * hasStableIds return true.
     */
    public long getItemId(int i) {
        return items.get(i).getItemId();
    }

    @Nullable
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = mInflater.inflate(itemLayout, viewGroup, false);
            // The checked listener is attached only when a view is freshly inflated; a recycled
            // view already carries it.
            if (view instanceof CheckableItem)
                ((CheckableItem) view).setListener(this);
        }

        MenuAdapterMenuItem item = items.get(i);
        TextView label = view.findViewById(android.R.id.text1);
        if (label != null) {
            // The label shows the item's toString, which is its stored title.
            label.setText(item.toString());
        }
        ImageView icon = view.findViewById(android.R.id.icon);
        if (icon != null) {
            icon.setImageDrawable(item.getIcon());
        }
        return view;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps on header views have no matching item and are ignored.
        if (position < this.list.getHeaderViewsCount()) {
            return;
        }
        MenuAdapterMenuItem item = items.get(position - this.list.getHeaderViewsCount());
        // If the activity is not running, onOptionsItemSelected is never called and the drawer
        // stays open.
        if (activity.isRunning() && activity.onOptionsItemSelected(item)) {
            drawerLayout.closeDrawer(drawer);
        }
    }

    /**
     * Called by a CheckableItem row when it loses the checked state; it switches the label to the
     * light face.
     */
    @Override
    public void unchecked(CheckableItem item) {
        TextView textview = item.findViewById(android.R.id.text1);
        if (textview != null) {
            textview.setTypeface(light, Typeface.NORMAL);
        }

    }

    @Override
    public void checked(CheckableItem item) {
        TextView textview = item.findViewById(android.R.id.text1);
        if (textview != null) {
            textview.setTypeface(normal, Typeface.NORMAL);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * MenuItem that keeps only id, title, condensed title and icon. Being an inner class, it
     * reaches the adapter's items list and the activity for resources.
     */
    public class MenuAdapterMenuItem implements MenuItem {
        Drawable icon;
        int itemId;
        String title, condensedTitle;

        MenuAdapterMenuItem(int itemid) {
            itemId = itemid;
            // Registering in the constructor is what fills the adapter, so any item created
            // through MenuAdapterMenu becomes a row.
            add(this);
        }

        public String toString() {
            return title;
        }

        public int getItemId() {
            return itemId;
        }

        /**
         * Apart from id, titles and icon, every getter returns a fixed default and every setter
         * returns this without storing anything.
         */
        public boolean collapseActionView() {
            return false;
        }

        public boolean expandActionView() {
            return false;
        }

        public ActionProvider getActionProvider() {
            return null;
        }

        public View getActionView() {
            return null;
        }

        public char getAlphabeticShortcut() {
            return 0;
        }

        public int getGroupId() {
            return 0;
        }

        public Intent getIntent() {
            return null;
        }

        @Nullable
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        public char getNumericShortcut() {
            return 0;
        }

        public int getOrder() {
            return 0;
        }

        @Nullable
        public SubMenu getSubMenu() {
            return null;
        }

        public boolean hasSubMenu() {
            return false;
        }

        public boolean isActionViewExpanded() {
            return false;
        }

        public boolean isCheckable() {
            return false;
        }

        public boolean isChecked() {
            return false;
        }

        public boolean isEnabled() {
            return true;
        }

        public boolean isVisible() {
            return true;
        }

        public MenuItem setVisible(boolean visible) {
            return this;
        }

        public MenuItem setActionProvider(ActionProvider actionProvider) {
            return this;
        }

        public MenuItem setActionView(int i) {
            return this;
        }

        public MenuItem setActionView(View view) {
            return this;
        }

        public MenuItem setAlphabeticShortcut(char c) {
            return this;
        }

        public MenuItem setCheckable(boolean b) {
            return this;
        }

        public MenuItem setChecked(boolean b) {
            return this;
        }

        public MenuItem setEnabled(boolean b) {
            return this;
        }

        public MenuItem setIntent(Intent intent) {
            return this;
        }

        public MenuItem setNumericShortcut(char c) {
            return this;
        }

        public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener onActionExpandListener) {
            return this;
        }

        public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
            return this;
        }

        public MenuItem setShortcut(char c, char c1) {
            return this;
        }

        public void setShowAsAction(int i) {
        }

        public MenuItem setShowAsActionFlags(int i) {
            return this;
        }

        public MenuItem setTitle(CharSequence charSequence) {
            this.title = charSequence == null ? null : charSequence.toString();
            return this;
        }

        public MenuItem setTitle(int i) {
            // Resolves the string resource at once through the activity, so later locale changes
            // are not reflected.
            this.title = activity.getString(i);
            return this;
        }

        @Nullable
        public CharSequence getTitle() {
            return title;
        }

        public MenuItem setTitleCondensed(CharSequence charSequence) {
            this.condensedTitle = charSequence == null ? null : charSequence.toString();
            return this;
        }

        @Nullable
        public CharSequence getTitleCondensed() {
            return this.condensedTitle;
        }

        public MenuItem setIcon(Drawable drawable) {
            this.icon = drawable;
            return this;
        }

        /**
         * Loads the resource as a VectorDrawableCompat themed by the activity; 0 removes the icon.
         */
        public MenuItem setIcon(int i) {
            if (i != 0)
                this.icon = VectorDrawableCompat.create(activity.getResources(), i,
                        activity.getTheme());
            else
                this.icon = null;
            return this;
        }

        @Nullable
        public Drawable getIcon() {
            return this.icon;
        }
    }

    /**
     * Menu target for MenuInflater; only the add overloads have an effect, and they route every
     * item into the adapter.
     */
    public class MenuAdapterMenu implements Menu {
        /**
         * Counter for generated ids. Each id-less add takes the current value and then increments
         * it, so generated ids differ within one menu.
         */
        int nextItemId = 342324;

        public MenuAdapterMenu() {
        }

        public MenuItem add(CharSequence charSequence) {
            return add(0, 0, 0, charSequence);
        }

        public MenuItem add(int i) {
            return add(0, 0, 0, "res:" + i);
        }

        public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
            // items without an id get a generated one
            if (itemId == 0) {
                itemId = nextItemId++;
            }
            // The item adds itself to the adapter's items in its constructor, so nothing else is
            // stored here.
            MenuAdapterMenuItem m = new MenuAdapterMenuItem(itemId);
            m.setTitle(title);
            return m;
        }

        public MenuItem add(int groupId, int itemId, int order, int titleRes) {
            return add(groupId, itemId, order, "res:" + titleRes);
        }

        /**
         * The remaining Menu methods do nothing: size reports 0, lookups return null and no
         * submenu is created, because the items live in the outer adapter.
         */
        public int addIntentOptions(int i, int i1, int i2, ComponentName componentName, Intent[] intents, Intent intent, int i3, MenuItem[] menuItems) {
            return 0;
        }

        public SubMenu addSubMenu(int i) {
            return null;
        }

        public SubMenu addSubMenu(int i, int i1, int i2, int i3) {
            return null;
        }

        public SubMenu addSubMenu(int i, int i1, int i2, CharSequence charSequence) {
            return null;
        }

        public SubMenu addSubMenu(CharSequence charSequence) {
            return null;
        }

        public void clear() {
        }

        public void close() {
        }

        @Nullable
        public MenuItem findItem(int i) {
            return null;
        }

        public MenuItem getItem(int i) {
            return null;
        }

        public boolean hasVisibleItems() {
            return false;
        }

        public boolean isShortcutKey(int i, KeyEvent keyEvent) {
            return false;
        }

        public boolean performIdentifierAction(int i, int i1) {
            return false;
        }

        public boolean performShortcut(int i, KeyEvent keyEvent, int i1) {
            return false;
        }

        public void removeGroup(int i) {

        }

        public void removeItem(int i) {
        }

        public void setGroupCheckable(int i, boolean b, boolean b1) {
        }

        public void setGroupEnabled(int i, boolean b) {
        }

        public void setGroupVisible(int i, boolean b) {
        }

        public void setQwertyMode(boolean b) {
        }

        public int size() {
            return 0;
        }
    }

}
