package nl.dralarex.bierapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class Main extends BaseActivity
{
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.main_toolbar );

        // On recreation the fragment manager restores the fragment, so adding it again would
        // duplicate it.
        if ( savedInstanceState == null ) {
            // We are starting only on first creation, all others we defer to the fragment manager!
            Fragment venueList = new VenueList();
            // Launch extras are passed on as the fragment's arguments.
            Bundle args = getIntent().getExtras();
            venueList.setArguments( args );

            showFragmentWithNavigationAsRoot( venueList, "root", null, true );
        }
    }

    /**
     * Navigation drawer item to highlight for this activity.
     */
    @Override
    public String getNavDrawerItem() {
        return "venues";
    }

    private LocationHelper locationHelper;
}
