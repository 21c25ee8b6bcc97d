package com.valvilio.android.customer.profile.service.model.response.otp;

/**
 * Registers this device's FCM token for the signed-in user.
 */
public class FCMTokenSyncRequest {
    private String deviceId;
    private String deviceToken;
    /**
     * 1 is Android.
     */
    private int deviceType;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
