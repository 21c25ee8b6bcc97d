// Stand-in for Crashlytics (com.crashlytics.android): not served; nothing is reported anywhere.
package com.crashlytics.android;

public class Crashlytics {

    public static void setUserName(String name) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }
}
