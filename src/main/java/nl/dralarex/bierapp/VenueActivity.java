package nl.dralarex.bierapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Shows the details of a venue.
 */
public class VenueActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_collapsible_toolbar);

		// Only add the fragment when not restoring from a saved state
		if (savedInstanceState == null) {
			Venue venueDetails = new Venue();
			// The venue fragment receives the launching intent's extras as its arguments.
			venueDetails.setArguments(getIntent().getExtras());

			// Registered under the tag "root".
			showFragmentWithNavigationAsRoot(venueDetails, "root", null, true);
		}
	}
}
