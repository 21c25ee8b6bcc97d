/*
 * Request codes and permission name arrays for runtime permission requests; each array lists the
 * Manifest permissions that are asked for together, and the request code identifies which request
 * a result belongs to.
 */
package com.valvilio.android.customer.constants;

import android.Manifest;

/**
 * This interface provides implementation for Various runtime permission related constants
 */
public interface RuntimePermissionsConstants {

    int REQUEST_CODE_LOCATION_PERMISSION = 5;

    int REQUEST_CODE_EXTERNAL_STORAGE_PERMISSION = 2;
    int REQUEST_CHECK_LOCATION_SETTINGS = 3;

    int REQUEST_CODE_CAMERA_PERMISSION = 3;
    int REQUEST_CODE_PLAY_SERVICES_AVAILABILITY_CHECK = 10;

    int REQUEST_CODE_CALL_PHONE_PERMISSION = 9;

    String GPS_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    String[] EXTERNAL_STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
                                             Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A camera request also asks for write storage in the same call.
     */
    String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA,
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE};

    String[] PHONE_CALL_PERMISSIONS = {Manifest.permission.CALL_PHONE};
}
