/*
 * Backs up the app's default shared preferences through the platform backup service. After a
 * restore, it sets a restored flag in those preferences and posts a RestoreEvent on the app event
 * bus. onCreate registers the helper, and both restore callbacks run the base restore first and
 * then the private onRestore, so listeners see the restored values.
 */
package nl.dralarex.bierapp;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class BackupAgent extends BackupAgentHelper {
	private static final boolean DEBUG = true;
	private final static String TAG = "BackupAgent";
	static final String PREFS_BACKUP_KEY = "prefs";

	@Override
	public void onCreate() {
		// The package name plus "_preferences" is the file behind the default shared preferences,
		// the same ones read in onBackup and onRestore.
		SharedPreferencesBackupHelper helper = new
				SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
		addHelper(PREFS_BACKUP_KEY, helper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
						 ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
		if (DEBUG) {
			Map prefs = PreferenceManager.getDefaultSharedPreferences(this).getAll();
			for (String key : (Set<String>) prefs.keySet())
				Log.i(TAG, "backup up " + key + ": " + prefs.get(key));
		}
	}

	private void onRestore() {
		if (DEBUG) Log.i(TAG, "onRestore()");

		// Mark the preferences as restored and notify listeners
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("restored", true);
		// commit writes synchronously, so the flag is already stored when the event is posted
		// below.
		ed.commit();
		if (DEBUG) {
			Map all = prefs.getAll();
			for (Object key : all.keySet())
				Log.i(TAG, "restore key " + key + ": " + all.get(key));
		}

		if (DEBUG) Log.i(TAG, "onRestore(): posting restore event");
		MainUtil.getEventBus().post(new RestoreEvent());
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
		onRestore();
	}

	@Override
	public void onRestoreFile(ParcelFileDescriptor data, long size, File destination,
	                          int type, long mode, long mtime) throws IOException {
		super.onRestoreFile(data, size, destination, type, mode, mtime);
		onRestore();
	}

	/**
	 * Empty marker posted after each restore callback.
	 */
	public class RestoreEvent {
	}
}
