package nl.dralarex.bierapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Activity showing the {@link Personal} fragment as its root.
 */

public class PersonalActivity extends BaseActivity {

    /**
     * Sets the layout and, on first creation, the root fragment.
     * @param savedInstanceState saved state, null on first creation
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the toolbar layout and, only on first creation, places Personal as the root
        // fragment.
        super.onCreate(savedInstanceState);

        // Set content view to the activity root view (i.e. the layout):
        setContentView(R.layout.main_toolbar);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would duplicate it.
        if (savedInstanceState == null) {
            // Transaction to initially show your root fragment, tag it with "root"
            final Fragment rootFragment = new Personal();
            // Intent extras become the fragment arguments that Personal clones when it opens
            // lists.
            rootFragment.setArguments(getIntent().getExtras());

            showFragmentWithNavigationAsRoot(rootFragment, "root", null, true);
        }

    }

    @Override
    public String getNavDrawerItem() {
        return "personal";
    }
}
