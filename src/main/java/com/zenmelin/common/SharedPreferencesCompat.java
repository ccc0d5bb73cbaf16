package com.zenmelin.common;

import android.content.SharedPreferences;

/**
 * Writes preferences in the background where the platform can.
 */
public class SharedPreferencesCompat {
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
