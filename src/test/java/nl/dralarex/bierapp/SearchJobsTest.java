/*
 * Opens the search screen from the drawer, types queries into its SearchView and reads each tab
 * through the Search fragment's adapter pages. Rating beer 10 first makes it the only entry on the
 * third tab. Clicking a result row opens the beer screen. Clicking the row that offers to add the
 * typed text as a new beer opens a dialog with that text already in its name field. The second
 * test checks that MergeAdapter counts adapters added later, and that ArrayStringIndexer gives an
 * item whose string is null a section.
 */
package nl.dralarex.bierapp;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.syncserver.SyncServer;
import com.zenmelin.widget.ArrayStringIndexer;
import com.zennerel.adapter.MergeAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static nl.dralarex.bierapp.AllBeersJobsTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search in the app, from the drawer: results per tab while the user types.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * Depth-first, the root first, then children in order; returns the first match, or null when
     * no view has the type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The rows a tab shows, or its message when it has none. */
    private static String tab(Search search, int position) {
        // Reads the page from the adapter by position, so tabs that are not on screen can be read
        // too.
        View page = search.adapter.pages.get(position).getView();
        ListView list = page.findViewById(android.R.id.list);
        // A hidden list means the tab shows its empty-text message instead.
        if (list.getVisibility() != View.VISIBLE)
            return ((TextView) page.findViewById(android.R.id.empty)).getText().toString();
        List<String> rows = new ArrayList<>();
        // Counts only the rows the list has laid out as children, not the adapter's full count.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return rows.toString();
    }

    @Test
    public void searchShowsResultsPerTabAsTheUserTypes() throws Exception {
        SyncServer server = AppHost.startServer();
        try {
            Intent open = drawer(R.id.search);
            SearchActivity activity = AppHost.start(SearchActivity.class, open);
            AppHost.run(3000);
            UserData.UserBeer.SetRating(10, 8);
            // The Search fragment is looked up by its tag "root"; its adapter holds the tab pages.
            Search search = (Search) activity.getSupportFragmentManager().findFragmentByTag("root");
            TabLayout tabs = activity.findViewById(android.R.id.tabs);
            assertEquals("Alles Cafés Mijn bieren", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " "
                    + tabs.getTabAt(2).getText());
            // Before anything is typed, the first tab shows the search_start message.
            assertEquals(activity.getString(R.string.search_start), tab(search, 0));
            SearchView field = find(activity.getWindow().getDecorView(), SearchView.class);
            // false means the text is typed but not submitted.
            field.setQuery("kelder", false);
            AppHost.run(500);
            assertEquals("[Café De Gistkelder, \"kelder\" als nieuw bier toevoegen]", tab(search, 0));
            field.setQuery("porter", false);
            ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
            AppHost.run(500);
            // The first tab lists both porters, with the add-as-new-beer row last.
            assertEquals("[Nordlys Porter, Pod Mostem Baltic Porter, \"porter\" als nieuw bier toevoegen]", tab(search, 0));
            assertEquals(activity.getString(R.string.search_not_found), tab(search, 1));
            // only the beer the user rated
            assertEquals("[Nordlys Porter]", tab(search, 2));

            ListView all = search.adapter.pages.get(0).getView().findViewById(android.R.id.list);
            // Row 0 is the first porter, beer 10.
            all.performItemClick(all.getChildAt(0), 0, 0);
            assertEquals(10, shadowOf(activity).getNextStartedActivity().getIntExtra("beerID", 0));
            // Row 2 is the add row; it opens a dialog instead of an activity, so the typed text is
            // read from the dialog's name field.
            all.performItemClick(all.getChildAt(2), 2, 0);
            AppHost.run(200);
            EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.name);
            assertEquals("porter", name.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void listHelpersTakeLaterAdaptersAndItemsWithoutSection() {
        Context cxt = RuntimeEnvironment.getApplication();
        MergeAdapter merged = new MergeAdapter();
        merged.addAdapter(new ArrayAdapter<>(cxt, 0, Arrays.asList("a", "b")));
        // The merged count is the sum of its adapters: 2, then 3 after the second is added, and
        // position 2 is the second adapter's first item.
        assertEquals(2, merged.getCount());
        merged.addAdapter(new ArrayAdapter<>(cxt, 0, Arrays.asList("c")));
        assertEquals(3, merged.getCount());
        assertEquals("c", merged.getItem(2));

        ArrayStringIndexer<String> indexer = new ArrayStringIndexer<>(new ArrayAdapter<>(cxt, 0, Arrays.asList("a", "b", "x")),
                new ArrayStringIndexer.ConvertToString<String>() {
                    @Override
                    public String getString(String item) {
                        return item.equals("x") ? null : item;
                    }
                });
        // "b" at position 1 is section 1; "x" converts to null and still gets section 2.
        assertEquals(1, indexer.getSectionForPosition(1));
        assertEquals(2, indexer.getSectionForPosition(2));
    }
}
