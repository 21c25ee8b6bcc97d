package com.valvilio.android.customer.profile.service.model.request;

/**
 * Carries either phone or email, whichever the user typed.
 */
public class RequestForgotPassword {
    private String phone;
    private String email;
    private String userType;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}
