/*
 * Flow names for login and sign-up, plus integer login modes starting at zero.
 */
package com.valvilio.android.customer.constants;

public interface LoginType {
    String LOGIN = "login";
    String SIGN_UP = "signup";
    int LOGIN_MODE_NONE = 0;
    int LOGIN_MODE_EMAIL = 1;
    int LOGIN_MODE_PHONE = 2;
}
