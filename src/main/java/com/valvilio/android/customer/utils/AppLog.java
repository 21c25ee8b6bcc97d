/*
 * Wraps android.util.Log so that every call is dropped unless setShowLogs(true) has been called;
 * the flag starts as false. The overloads without a tag log under the fixed tag "TAG".
 */
package com.valvilio.android.customer.utils;

import android.util.Log;

public class AppLog {
    /**
     * Static and process-wide, so one call to setShowLogs switches logging for every caller at
     * once.
     */
    private static boolean showLogs;
    private static final String DEFAULT_TAG = "TAG";

    public static void setShowLogs(boolean showLogs) {
        AppLog.showLogs = showLogs;
    }

    public static boolean getShowLogs() {
        return showLogs;
    }

    public static void i(String tag, String message) {
        if (getShowLogs())
            Log.i(tag, message);
    }

    public static void i(String message) {
        if (getShowLogs())
            Log.i(DEFAULT_TAG, message);
    }

    public static void d(String tag, String message) {
        if (getShowLogs())
            Log.d(tag, message);
    }

    public static void d(String message) {
        if (getShowLogs())
            Log.d(DEFAULT_TAG, message);
    }

    public static void e(String message) {
        if (getShowLogs())
            Log.e(DEFAULT_TAG, message);
    }

    public static void e(String tag, String message) {
        if (getShowLogs())
            Log.e(tag, message);
    }
}
