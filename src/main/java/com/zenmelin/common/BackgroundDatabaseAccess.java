package com.zenmelin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Database access abstract class
 */
public abstract class BackgroundDatabaseAccess {
    /**
     * Called when a database must be created
     *
     * @param cxt    default context
     */
    public abstract void onCreate(Context cxt);

    /**
     * Called when the database instance was started (i.e. application startup)
     *
     * @param internalPrefs
     */
    public void onStart(@NonNull SharedPreferences internalPrefs) {
        // The stored version is keyed by getVersionString(). A missing key counts as version 0, so
        // on the first start onUpgrade(0, getVersion()) is called.
        String verStr = getVersionString();
        int oldVer = 0;
        if (internalPrefs.contains(verStr)) {
            oldVer = internalPrefs.getInt(verStr, 0);
        }
        int newVer = getVersion();
        // onUpgrade runs only when the stored version is lower. A downgrade skips it, but the
        // lower version is still stored below. A failed upgrade keeps the old version stored, so
        // the next start tries it again.
        if (oldVer < newVer) {
            try {
                onUpgrade(oldVer, newVer);
            } catch (Exception e) {
                return;
            }
        }
        // Writes to this prefs object are serialised by locking on it.
        synchronized (internalPrefs) {
            SharedPreferences.Editor edit = internalPrefs.edit();
            edit.putInt(verStr, newVer);
            SharedPreferencesCompat.apply(edit);
        }
    }

    @Nullable
    public abstract SQLiteDatabase getSQLiteDatabase();


    /**
     * Called when the database version was updated
     * @param oldVersion    version to update from
     * @param newVersion    version to update to
     */
    public abstract void onUpgrade(int oldVersion, int newVersion);

    /**
     * Version of the database
     *
     * @return version of the database, build this into the application
     */
    public abstract int getVersion();

    /**
     * String to distinguish database version in localdb.
     * Please use application name.
     * @return  localdb item name
     */
    @NonNull
    public abstract String getVersionString();
}
