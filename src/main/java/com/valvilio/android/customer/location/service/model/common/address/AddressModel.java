package com.valvilio.android.customer.location.service.model.common.address;

/**
 * A place as the app and the server share it. Java with getters and setters because Kotlin
 * callers use both the accessor and the property form. It stays open: CartAddress, the review
 * Address and AddressRequest extend it.
 */
public class AddressModel {
    private String formattedAddress;
    private Geometry geometry;
    private String landmark;
    private String placeId;

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public String getLandmark() {
        return landmark;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }
}
