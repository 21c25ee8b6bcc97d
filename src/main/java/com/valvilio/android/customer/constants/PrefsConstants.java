/*
 * Keys under which login state, user details, cart contents, order details, location choice, app
 * config, city lists, push token data and onboarding visibility are stored; a stored value is only
 * found again while its key string stays unchanged, so renaming a value loses what was saved under
 * the old one.
 */
package com.valvilio.android.customer.constants;

/**
 * This interface provides implementation for Various Preferences related constants
 */
@SuppressWarnings("unused")
public interface PrefsConstants {

    String PREFS_IS_LOGGED_IN = "prefs_is_logged_in";
    String PREFS_USER_ID = "prefs_user_id";
    String PREFS_AUTH_TOKEN = "prefs_auth_token";
    String PREFS_USER_DETAIL = "prefs_user_detail";
    String PREFS_CART_ID = "prefs_cart_id";
    String PREFS_CART_ITEMS = "prefs_cart_items";
    String PREFS_CART_SUBSCRIPTIONS = "pref_cart_subscriptions";
    /**
     * The string differs from the constant name, so search by the value as well when tracing where
     * the stored config is read.
     */
    String APP_CONFIG_HUMAIN_HEALTH = "appConfigForValviLio";
    String APP_AVAILABLE_CITIES = "availableCities";
    String PREFS_ORDER_DETAILS = "prefsOrderDetails";
    String PREFS_TEST_LOCATION = "prefsSelectedTestLocation";
    String LOCATION_PERMISSION_ACCESS = "locationPermissionAccess";
    String FCM_TOKEN = "FCMToken";
    String IS_FCM_TOKEN_SYNCED = "isFCMTokenSynced";
    String ON_BOARDING_VISIBILITY = "onBoardingVisibility";
}
