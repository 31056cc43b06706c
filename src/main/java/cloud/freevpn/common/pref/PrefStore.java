/*
 * Static wrapper around one private SharedPreferences file that holds every setting in the app.
 * init must run first, which CommonApplication.onCreate does; before that, every method throws
 * NullPointerException on the null field. Reads return fixed defaults (false, 0 or null), so
 * callers cannot tell a stored default from an absent key. Writes use apply, so reads see them at
 * once and they are saved to disk later.
 */
package cloud.freevpn.common.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, one SharedPreferences file, set up by the Application class.
 */
public class PrefStore {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the registering object must
     * stay referenced elsewhere to keep getting calls.
     */
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
