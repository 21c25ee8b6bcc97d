// Stand-in for Play services location's LocationSettingsRequest (com.google.android.gms.location).
package com.google.android.gms.location;

/**
 * The check asks only whether a location provider is on, so the requests added are not kept.
 */
public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
