/*
 * Reads and writes boolean flags in the app's default shared preferences, looked up by key.
 */
package tap.unclege.autoclick.autotap.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Flags kept in the app's default shared preferences.
 */
public class Preferences {

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply saves to disk in the background, but a getBoolean right afterwards already sees
        // the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
}
