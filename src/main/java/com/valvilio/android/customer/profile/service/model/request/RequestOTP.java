package com.valvilio.android.customer.profile.service.model.request;

/**
 * Body of OTP request, OTP verify, sign-up verify and password login. Java with getters and
 * setters because Kotlin callers use both the accessor and the property form. Null fields are
 * left out of the JSON, so each call sends only what it set.
 */
public class RequestOTP {
    /**
     * A valid phone number goes in phone, anything else in username.
     */
    private String phone;
    private String username;
    private String userType;
    private Integer otp;
    /**
     * The temporary sign-up id.
     */
    private String id;
    private String password;
    private String action;
    private String cartId;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public Integer getOtp() {
        return otp;
    }

    public void setOtp(Integer otp) {
        this.otp = otp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCartId() {
        return cartId;
    }

    public void setCartId(String cartId) {
        this.cartId = cartId;
    }
}
