/*
 * Reads and writes booleans in a private SharedPreferences file named by the package name followed
 * by a string resource; both methods build the same name, so they share one file. Writes use
 * apply, so the stored value changes in memory at once and reaches disk asynchronously.
 */
package com.mivotra.dejavu.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivotra.dejavu.R;

public class PrefUtils {
    public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName() + context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, defaultValue);
    }

    public static void putPrefBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName() + context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putBoolean(key, value).apply();
    }
}
