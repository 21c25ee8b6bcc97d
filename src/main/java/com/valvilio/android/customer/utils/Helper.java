package com.valvilio.android.customer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Helpers that hand the user over to other apps.
 */
public class Helper {

    private Helper() {
    }

    /**
     * Opens this app's page in the Play Store app. Nothing happens when no store app is installed.
     */
    public static void redirectToPlayStore(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
