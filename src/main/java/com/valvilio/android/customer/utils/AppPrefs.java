package com.valvilio.android.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences kept in their own file so they survive the Prefs.clear() on logout, such as the
 * onboarding flag.
 */
public class AppPrefs {

    private static final String PREFS_NAME = "valvilio_app_prefs";
    private static SharedPreferences preferences;

    private AppPrefs() {
    }

    /**
     * Must be called once from the Application before any other method.
     */
    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setPrefs(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static boolean getPrefsBoolean(String key) {
        return preferences.getBoolean(key, false);
    }
}
