/*
 * Activity that shows a Beerbook as the root navigation fragment, passing its intent extras as
 * arguments; on recreation the restored fragment is kept.
 */
package nl.dralarex.bierapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BeerbookActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_toolbar);

		if(savedInstanceState == null) {
			Fragment fragment = new Beerbook();
			fragment.setArguments(getIntent().getExtras());
			showFragmentWithNavigationAsRoot(fragment, "root", null, true);
		}
	}

}
