package com.zenmelin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/*
 * CHANGE LOG
 * ----------
 *
 * This class is solely responsible for tracking/displaying new features in
 * new app versions.
 *
 *
 * EXPLANATION
 * -----------
 *
 * To determine whether a new version is being run the given version name is
 * used, or else the "versionName" attribute from the manifest.
 * The latest version name of the app is stored (using SharedPreferences).
 * If the last-known version is different to the current version then the
 * user has upgraded (or downgraded).
 * The methods "firstRun" and "firstRunEver" are therefore possible.
 *
 *
 * CHANGE LOG FILE
 * ---------------
 *
 * The change log is read from a raw text resource, each line starts with a
 * marker:
 *
 * $1.0				-- $ indicates first line of VERSION 1.0
 * %New features		-- % indicates a bold TITLE
 * *Everything is now 3D	-- * indicates normal BULLETED LIST item
 * #Internal note		-- # lines are skipped
 * Fixed this-and-that bug	-- Normal text is unmodified
 *
 */

public class ChangeLogSimple {
    private static final String TAG = "ChangeLog";

    // this is the key for storing the version name in SharedPreferences
    private static final String VERSION_KEY = "PREFS_VERSION_KEY";

    /**
     * An empty string here means no version was ever stored.
     */
    private String lastVersion;
    private String thisVersion;

    /**
     * Raw resource id of the change log. It is set only by the res constructors and stays 0 with
     * the SharedPreferences constructor.
     */
    private int res;

    @NonNull
    private final Context context;

	/**
	 * Constructor
	 * 
	 * Retrieves the version names and stores the new version name in
	 * SharedPreferences
	 * 
	 * @param context the context to use.
	 */
    public ChangeLogSimple(@NonNull Context context, int res,  String thisVersion) {
		// themeResId 0 means the context is used without a theme wrapper.
		this(context, res, thisVersion, 0);
	}

    public ChangeLogSimple(@NonNull Context context, int res,  String thisVersion, int themeResId) {
        // this() must come first, so res is assigned after the main constructor has already stored
        // the version.
        this(context, thisVersion , PreferenceManager.getDefaultSharedPreferences(context), themeResId);
        this.res = res;
    }

	/**
	 * Constructor
	 * 
	 * Retrieves the version names and stores the new version name in
	 * SharedPreferences
	 * 
	 * @param context the context to use.
	 * @param sp the desired SharedPreferences to use.
	 */
    public ChangeLogSimple(@NonNull Context context, String thisVersion,  @NonNull SharedPreferences sp, int themeResId) {

        // The theme wrapper makes the dialog and the padding lookup use the given theme.
        this.context = themeResId == 0 ? context : new ContextThemeWrapper(context, themeResId);

        this.lastVersion = sp.getString(VERSION_KEY, ""); // get last version name
        this.thisVersion = thisVersion;

		// A null version falls back to the manifest versionName, or to "?" if the package can't be
		// found.
		if (this.thisVersion == null) {
			// get current version name
			try {
                this.thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
                this.thisVersion = "?";
				Log.e(TAG, "could not get version name from manifest!");
				e.printStackTrace();
			}
		}

		// save new version number to preferences
		SharedPreferences.Editor editor = sp.edit();
		// The current version is stored at construction. A second instance created in the same run
		// therefore sees firstRun() as false.
		editor.putString(VERSION_KEY, this.thisVersion);
		editor.apply();
	}

	/**
	 * @return The version name last time the user used the app. An empty string
	 *         if the app is being run for the first time.
	 */
	public String getLastVersion() {
		return lastVersion;
	}

	/**
	 * @return The version name of the currently running app.
	 */
	public String getThisVersion() {
		return thisVersion;
	}

	/**
	 * @return true if this version of your app is being run for the first time
	 *         (ever OR since upgrading). false otherwise.
	 */
	public boolean firstRun() {
		// Any difference counts, including a downgrade.
		return !lastVersion.equals(thisVersion);
	}

	/**
	 * @return true if this version of your app is being run for the first time
	 *         ever.
	 */
	public boolean firstRunEver() {
		return "".equals(lastVersion);
	}

	/**
	 * @return an AlertDialog with the change log of the newest versions displayed.
	 */
    @NonNull
    public AlertDialog getLogDialog(int newVersions) {
        // newVersions is how many sections after the current version's section are also shown.
        return getDialog(false, newVersions);
    }

    /**
     * @return an AlertDialog with a full change log displayed.
     */
    @NonNull
    public AlertDialog getFullLogDialog() {
        // In full mode the count is never consulted.
        return getDialog(true, Integer.MAX_VALUE);
    }

	/**
	 * @return {@link AlertDialog} containing the change log. If
	 *         full is true then the full change log is displayed, otherwise
	 *         only a "what's new" since last version is displayed.
	 */
    @NonNull
    private AlertDialog getDialog(boolean full, int newVersions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        Pair<String,ArrayList<Pair<CharacterStyle,Pair<Integer,Integer>>>> changelog = getLog(full, newVersions);

        TextView tv = new TextView(builder.getContext());

        // Get the display metrics
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // padding of the dialog theme
        TypedValue tv2 = new TypedValue();
        // Reads the theme's dialogPreferredPadding. Without that attribute the padding is 0.
        int[] attribute = new int[] { R.attr.dialogPreferredPadding };
        TypedArray array = context.obtainStyledAttributes(tv2.data, attribute);
        int padding = array.getDimensionPixelSize(0, 0);
        array.recycle();

        tv.setPadding(padding, 0, padding, 0);

        tv.setText(changelog.first, TextView.BufferType.SPANNABLE);
        // setText with SPANNABLE stores a Spannable, which is why the cast holds.
        Spannable spannable = (Spannable) tv.getText();
        for(Pair<CharacterStyle,Pair<Integer,Integer>> att : changelog.second) {
            // Offsets come from getLog. Each span runs from start (inclusive) to end (exclusive).
            spannable.setSpan(att.first, att.second.first, att.second.second, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        ScrollView sv = new ScrollView(builder.getContext());
        sv.addView(tv);
        // Half the padding is put above the text.
        sv.setPadding(0, padding / 2, 0, 0);

        builder.setTitle(context.getResources().getString(full ? R.string.changelog_full_title : R.string.changelog_title))
                .setView(sv)
                .setCancelable(true)
                .setNegativeButton(context.getResources().getString(R.string.changelog_ok_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(@NonNull DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

		return builder.create();
	}

	/**
	 * @return the change log text and the bold spans within it
	 */

    @NonNull
    private Pair<String,ArrayList<Pair<CharacterStyle,Pair<Integer,Integer>>>> getLog(boolean full, int newVersions) {
        StringBuffer sbChanges = new StringBuffer();
        ArrayList<Pair<CharacterStyle,Pair<Integer,Integer>>> atts = new ArrayList<>();

        try {
            // get input stream for change log file
            InputStream changelogStream = context.getResources().openRawResource(res);

            // read the change log
            BufferedReader br = new BufferedReader(new InputStreamReader(changelogStream));

            boolean doAdd = false;
            String line;
            while((line = br.readLine()) != null) {
                // remove leading whitespace:
                line = line.trim();

                // An empty line gets marker 0. It falls through to default, which adds a blank
                // line while the section is shown.
                char marker = line.length() > 0 ? line.charAt(0) : 0;
                if(marker == '$') {
                    // begin a new version section, decide if this section
                    // should be added:
                    String version = line.substring(1).trim();
                    // doAdd starts false, so sections listed before the current version are never
                    // shown. After a section is shown, each later section is shown only while
                    // newVersions stays above 0. Once a section is hidden, later ones stay hidden
                    // unless one matches thisVersion. Example: sections $3.0, $2.0, $1.0 with
                    // thisVersion "3.0" and newVersions 1 show 3.0 and 2.0 but not 1.0.
                    boolean previousDoAdd = doAdd;
                    if (full || version.equals(thisVersion)) {
                        doAdd = true;
                    } else {
                        if (previousDoAdd) {
                            doAdd = newVersions-- > 0;
                        }
                    }
                    // separate version sections with an empty line
                    if(sbChanges.length() > 0) {
                        sbChanges.append("\n");
                    }
                } else {
                    switch (marker) {
                        case '#':
                            // comment line, skipped
                            break;
                        case '%': {
                            // add title
                            if(doAdd) {
                                // The bold span covers the title, not its newline, so it stays
                                // inside the text when the final trim drops that newline.
                                int start = sbChanges.length();
                                sbChanges.append(line.substring(1).trim());
                                int end = sbChanges.length();
                                sbChanges.append("\n");
                                atts.add(new Pair<CharacterStyle, Pair<Integer, Integer>>(new StyleSpan(Typeface.BOLD), new Pair<>(start, end)));
                            }
                            break;
                        }
                        case '*':
                            if (doAdd) {
                                // Middle-dot bullet.
                                sbChanges.append((char) 0x00B7);
                                sbChanges.append(" ");
                                sbChanges.append(line.substring(1).trim());
                                sbChanges.append("\n");
                            }
                            break;
                        default:
                            // Blank lines before any text are skipped, as the final trim would
                            // drop them and shift the span offsets.
                            if (doAdd && (line.length() > 0 || sbChanges.length() > 0)) {
                                // Plain lines are kept as trimmed, with no marker removed.
                                sbChanges.append(line);
                                sbChanges.append("\n");
                            }
                            break;
                    }
                }
            }
            // On an IOException the text read so far is still returned.
            br.close();
        } catch(IOException | Resources.NotFoundException e) {
            // A missing resource (res 0 with the SharedPreferences constructor) gives an empty log.
            e.printStackTrace();
        }

        // Trimming removes the last trailing newline.
        return new Pair<>(sbChanges.toString().trim(), atts);
    }

    /**
     * Changes only the in-memory value used by firstRun() and firstRunEver(). The stored
     * preference is not touched.
     */
    void setLastVersion(String version) {
        this.lastVersion = version;
    }
}
