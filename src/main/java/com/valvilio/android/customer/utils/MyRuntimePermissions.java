package com.valvilio.android.customer.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valvilio.android.customer.constants.RuntimePermissionsConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and Play services for one context. A null context counts every
 * permission as missing and Play services as unavailable.
 */
public class MyRuntimePermissions {

    private final Context context;

    public MyRuntimePermissions(Context context) {
        this.context = context;
    }

    /**
     * Returns the permissions that are not granted, empty when all are granted. Never null.
     */
    public List<String> checkMissingPermissions(String[] permissions) {
        List<String> missingPermissions = new ArrayList<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    missingPermissions.add(permission);
                }
            }
        }
        return missingPermissions;
    }

    /**
     * The list as an array for requestPermissions.
     */
    public String[] getMissingPermissions(List<String> missingPermissions) {
        return missingPermissions.toArray(new String[0]);
    }

    public boolean checkPermissionForCallPhone() {
        return isGranted(Manifest.permission.CALL_PHONE);
    }

    /**
     * True when Play services can be used. When the problem can be fixed by the user and the
     * context is an activity, Google's dialog for fixing it is shown with request code 10.
     */
    public boolean isPlayServiceAvailable() {
        if (context == null) {
            return false;
        }
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        if (availability.isUserResolvableError(result) && context instanceof Activity) {
            Dialog dialog = availability.getErrorDialog((Activity) context, result,
                    RuntimePermissionsConstants.REQUEST_CODE_PLAY_SERVICES_AVAILABILITY_CHECK);
            if (dialog != null) {
                dialog.show();
            }
        }
        return false;
    }

    private boolean isGranted(String permission) {
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
