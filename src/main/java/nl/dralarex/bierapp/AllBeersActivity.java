/*
 * Hosts AllBeers as the navigation root under the "all-beers" drawer item and passes it the
 * intent's extras; when the activity is recreated, the saved fragment is reused instead.
 */
package nl.dralarex.bierapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class AllBeersActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_toolbar);
		if (savedInstanceState == null) {
			Fragment f = new AllBeers();
			f.setArguments(getIntent().getExtras());
			showFragmentWithNavigationAsRoot(f, "root", null, true);
		}
	}

	@Override
	public String getNavDrawerItem() {
		return "all-beers";
	}
}
