/*
 * Builds the app's settings screen: a host activity puts one preference fragment at the root of
 * its navigation, and the fragment wires each keyed preference to an action such as opening a
 * page, a dialog, a share or an outgoing mail. Account code adds and refreshes some of the entries
 * and reports a version string. The fragment keeps that string in a field while resumed and puts
 * it into mail subjects. Leaving the screen posts an event on the shared bus so other code can
 * pick up changed values.
 */
package nl.dralarex.bierapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenmelin.common.Callback;
import com.zenmelin.common.ChangeLogSimple;
import com.zenmelin.common.FragmentActivityWithNavigation;
import com.zenmelin.common.ShowTitle;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.sync.Account;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

public class SettingsActivity extends BaseActivity {

    /**
     * Its Account subscription is started in onResume and ended in onPause, so no version callback
     * runs while the fragment is paused.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
	implements ShowTitle {

	private static final String TAG = "SettingsFragment";

	/**
	 * Handle for the Account refresh started in onResume; null while paused.
	 */
	private RxSubscription subscription;

	/**
	 * Filled by the Account callback and empty until that first fires, so a mail sent before then
	 * carries an empty version in front of the " / " separator.
	 */
	String version = "";

	@Override
	public void onCreatePreferences(Bundle savedInstanceState,
					String rootKey) {
	    // Account entries are added before the XML ones and the version entries after them; each
	    // lookup below is null-checked, so a key the screen lacks simply gets no listener.
	    Account.addPreferences(this);
	    addPreferencesFromResource(R.xml.preferences);

	    Account.addPreferencesVersion(this);

	    Preference pref;

	    if ((pref = findPreference("colofon")) != null) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
			    Info info = new Info();
			    // The info dialog receives this fragment's own arguments.
			    info.setArguments(getArguments());
			    FragmentActivityWithNavigation.showDialog(
				getActivity(), info);
			    return true;
			}
		    });
	    }

	    if ((pref = findPreference("privacy")) != null) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
			    Bundle bundle = new Bundle();
			    bundle.putString(Web.ARGS_TITLE, getString(R.string.privacy));
			    bundle.putString(Web.ARGS_URL, "http://www.app-site.example/privacy-beleid/");
			    Web web = new Web();
			    web.setArguments(bundle);
			    // The tag is this fragment's tag plus a suffix, so the privacy and join pages are
			    // shown under distinct tags.
			    FragmentActivityWithNavigation.showFragmentWithNavigation(
				getActivity(), web, getTag() + "-privacy", null, true);				
			    return true;
			}
		    });
	    }

	    if ((pref = findPreference("join")) != null) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
			    Bundle bundle = new Bundle();
			    bundle.putString(Web.ARGS_TITLE, getString(R.string.join));
			    bundle.putString(Web.ARGS_URL, "file:///android_asset/join.html");
			    Web web = new Web();
			    web.setArguments(bundle);
			    FragmentActivityWithNavigation.showFragmentWithNavigation(
				getActivity(), web, getTag() + "-join", null, true);				
			    return true;
			}
		    });
	    }

	    if ((pref = findPreference("changelog")) != null) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {

			    ChangeLogSimple changeLog = new ChangeLogSimple(getActivity(), R.raw.changelog, "0.23");
			    changeLog.getFullLogDialog().show();
			    return true;
			}
		    });
	    }

	    if ((pref = findPreference("feedback")) != null) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {

			    Intent i = new Intent(Intent.ACTION_SEND);
			    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app-site.example"});
			    // The two subject placeholders get the version followed by " / " and a
			    // manufacturer:model:release device string.
			    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_mail_subject,
								       version + " / ",
								       Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE));
			    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_mail_body));
			    i.setType("message/rfc822");
			    // The chooser lets the user pick any app that accepts the mail type.
			    startActivity(Intent.createChooser(i, getString(R.string.send_support_email)));

			    return true;
			}
		    });
	    }

	    if ((pref = findPreference("bugreport")) != null) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {

			    // The body is the intro text, then one "key: value" line per default shared
			    // preference, using each value's string form, then the footer.
			    StringBuffer text = new StringBuffer();
			    text.append(getString(R.string.bugreport_mail_body));

			    SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			    Map<String, ?> map = mySharedPreferences.getAll();
			    for (Map.Entry<String, ?> entry : map.entrySet()) {
				text.append(entry.getKey());
				text.append(": ");
				text.append(entry.getValue());
				text.append("\n");
			    }

			    text.append(getString(R.string.bugreport_mail_footer));

			    Intent i = new Intent(Intent.ACTION_SEND);
			    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app-site.example"});
			    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bugreport_mail_subject,
								       version + " / ",
								       Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.VERSION.RELEASE));
			    i.putExtra(Intent.EXTRA_TEXT, text.toString());
			    i.setType("message/rfc822");

			    // Any failure while zipping or building the URI goes to the app's handler, and the
			    // mail is still offered, only without an attachment.
			    try {
				Context cxt = getActivity().getApplicationContext();

				File inputDir = cxt.getFilesDir();
				File outputZipFile = new File(inputDir, "feedback.zip");

				// Packs the sync, beer and beer-backup database files into one zip in the app's
				// private files directory.
				Compress c = new Compress(Arrays.asList(
								cxt.getDatabasePath("sync").toString(),
								cxt.getDatabasePath("beer").toString(),
								cxt.getDatabasePath("beer-backup").toString()),
							      outputZipFile.toString());
				c.zip();
				Log.i(TAG, "fileprovider: " + cxt.getPackageName() + ".fileprovider");
				// The authority must match a FileProvider declared for this package whose paths
				// cover the files directory; otherwise getUriForFile throws and the catch skips
				// the attachment.
				i.putExtra(Intent.EXTRA_STREAM,
					   FileProvider.getUriForFile(getContext(), cxt.getPackageName() + ".fileprovider", outputZipFile));
				// Lets the receiving app read the content URI without holding a file permission of
				// its own.
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    } catch (Exception e) {
				MainApplication.handleException(e);
			    }

			    startActivity(Intent.createChooser(i, getString(R.string.send_support_email)));

			    return true;
			}
		    });
	    }

	    if ((pref = findPreference("facebook")) != null) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
			    Intent intent;

			    try {
				// getPackageInfo throws when the named app is not installed, which sends control
				// to the catch and its browser page.
				getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
				/* app installed */

				/* open facebook page in app */
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
				intent.setPackage("com.facebook.katana");

			    } catch (Exception e) {
				/* app not installed */

				/* open facebook page in browser */
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/app-site-page"));
			    }

			    // Either intent may find no handler, in which case a short toast is shown instead
			    // of a crash.
			    try {
				startActivity(intent);
			    } catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), R.string.activity_not_found,
					       Toast.LENGTH_SHORT).show();
			    }

			    return true;
			}
		    });
	    }

	    if ((pref = findPreference("share")) != null) {
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
			    // A plain-text share, so any app that accepts text can receive the fixed message.
			    Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, "Ik gebruik nu de BierApp om nieuw bier te ontdekken. Download via http://www.app-site.example voor Android en iOS #appsite");
			    try {
				startActivity(intent);
			    } catch (ActivityNotFoundException ex) {
				Toast.makeText(getActivity(), R.string.activity_not_found,
					       Toast.LENGTH_SHORT).show();
			    }
			    return true;
			}
		    });
	    }
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Ends a refresh that is still running first, so two callbacks never both write version.
	    if (subscription != null) {
		subscription.unsubscribe();
	    }
	    subscription = Account.updatePreferences(this, new Callback<String>() {
		    @Override
		    public void got(String _version) {
			version = _version;
		    }
		});
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Posted on every pause, whether or not any value changed.
	    MainUtil.getEventBus().post(new MainUtil.Prefs.PreferencesUpdated());
	    if (subscription != null) {
		subscription.unsubscribe();
	    }
	    // Nulled so the next onResume starts with no subscription to end.
	    subscription = null;
	}

	@Override
	public void showTitle(TitleBuilder title) {
	    title.setTitle(R.string.settings);
	}

	/**
	 * showTitle sets only the title, so there is nothing here to tear down.
	 */
	@Override
	public void destroyTitle(View view) {
	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main_toolbar);

        // On recreation the framework restores the fragment by itself; adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
	    showFragmentWithNavigationAsRoot(new SettingsFragment(), "root", null, true);
        }
    }

    @Override
    public String getNavDrawerItem() {
        return "settings";
    }
}
