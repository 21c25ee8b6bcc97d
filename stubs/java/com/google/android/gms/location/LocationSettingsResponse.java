// Stand-in for Play services location's LocationSettingsResponse (com.google.android.gms.location).
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
