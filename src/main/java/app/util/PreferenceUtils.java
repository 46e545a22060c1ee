/*
 * Reads and writes boolean flags in one private SharedPreferences file named by the package name
 * followed by the preference_file_key string, so both methods share that file.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivotra.dejavu.R;

/**
 * SharedPreferences 工具类
 * 提供便捷的键值存储方法
 */
public abstract class PreferenceUtils {

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName() + context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        return sharedPref.getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getPackageName() + context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // apply commits asynchronously, but the in-memory value is visible to getBooleanPref at
        // once.
        sharedPref.edit().putBoolean(key, value).apply();
    }
}
