package com.valvilio.android.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Session preferences under the keys in constants/PrefsConstants. clear() runs on logout, so
 * anything that must survive logout belongs in AppPrefs.
 */
public class Prefs {

    private static final String PREFS_NAME = "valvilio_prefs";
    private static SharedPreferences preferences;

    private Prefs() {
    }

    /**
     * Must be called once from the Application before any other method.
     */
    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setPrefs(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void setPrefs(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Returns "" when the key is missing, never null.
     */
    public static String getPrefsString(String key) {
        String value = preferences.getString(key, "");
        return value != null ? value : "";
    }

    public static boolean getPrefsBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * A null set removes the key.
     */
    public static void setStringSetPrefs(String key, Set<String> values) {
        if (values == null) {
            removePref(key);
        } else {
            preferences.edit().putStringSet(key, new HashSet<>(values)).apply();
        }
    }

    /**
     * Returns a modifiable copy, empty when the key is missing.
     */
    public static Set<String> getStringSetPrefs(String key) {
        Set<String> values = preferences.getStringSet(key, null);
        return values != null ? new HashSet<>(values) : new HashSet<String>();
    }

    public static void removePref(String key) {
        preferences.edit().remove(key).apply();
    }

    public static void clear() {
        preferences.edit().clear().apply();
    }
}
