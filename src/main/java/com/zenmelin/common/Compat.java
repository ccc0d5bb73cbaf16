package com.zenmelin.common;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for compatibility
 */
public class Compat {

    /*
    Compat functions for < android11 (StringSet i.e.)
    */

    // get a stringset
    public static Set<String> getStringSet(@NonNull SharedPreferences pref, String name, Set<String> defaultValue) {
        // The stored type is checked first, because getStringSet throws ClassCastException when
        // the key holds a String.
        Object value = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) ? pref.getAll().get(name) : null;
        if (value instanceof Set) { // most common case
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                try {
                    return pref.getStringSet(name, defaultValue);
                } catch (ClassCastException e) {
                    // not stored as a set, read it as a string below
                }
            }
        }

        // The fallback form is a single String joined with '|'. Reading it back sorts the values
        // and merges duplicates. A value that contains '|' comes back as several entries.
        String stored = pref.getString(name, null);
        if (stored == null) {
            return defaultValue;
        } else {
            // split drops trailing empty strings, so "a|b|" gives {a, b}.
            String[] split = stored.split("\\|");
            TreeSet<String> set = new TreeSet<String>();
            Collections.addAll(set, split);
            return set;
        }
    }
    // ---------

    /**
     * helper
     * Returns a string containing the string representation of {@code objects}, each
     * separated by {@code separator}. If an element is null, {@code "null"} is used. In many
     * cases it will be desirable to ignore or replace nulls instead.
     */
    @Nullable
    static String combine(String separator, @NonNull String... objects) {
        // An empty array gives null. Storing it through putString(key, null) removes the key, so a
        // later read returns defaultValue rather than an empty set.
        int len = objects.length;
        if (len == 0) {
            return null;
        }
        // Example: combine("|", "a", "b", "c") gives "a|b|c".
        StringBuilder builder = new StringBuilder().append(objects[0]);
        for (int i = 1; i < len; i++) {
            builder.append(separator).append(objects[i]);
        }
        return builder.toString();
    }

    public static Editor putStringSetAsString(@NonNull Editor editor, String key, @NonNull Collection<String> values) {
        return editor.putString(key, combine("|", values.toArray(new String[values.size()])));
    }

    // put a stringset
    public static Editor putStringSet(@NonNull Editor editor, String key, final @NonNull Set<String> values) {
        // From API 11 the native set type is used; older versions store the '|' string.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            return editor.putStringSet(key, values);
        } else {
            return putStringSetAsString(editor, key, values);
        }
    }
}
