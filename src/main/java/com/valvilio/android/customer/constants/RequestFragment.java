/*
 * Integer codes naming which screen or bottom sheet to show, grouped by the app section given in
 * the comments. All values are distinct; a switch using them as case labels would fail to compile
 * on a duplicate, so check any new code against every existing one, including the four-digit
 * values.
 */
package com.valvilio.android.customer.constants;

/**
 * This interface provides implementation for Various fragments or actions constants
 */
public interface RequestFragment {
    int FRAG_LOGIN = 10001;
    int FRAG_VERIFY_OTP = 10002;
    int FRAG_SIGNUP = 1003;

    // startup
    int FRAG_DETECT_LOCATION = 40013;
    int FRAG_ENABLE_LOCATION_PERMISSION = 40016;
    int FRAG_SEARCH_BOTTOM_SHEET = 30009;

    // home section
    int FRAG_BOOK_APPOINTMENT_BOTTOM_SHEET = 30001;
    int FRAG_TESTS_PACKAGES = 20001;
    int FRAG_TEST_DETAIL = 20002;
    int FRAG_TEST_PACKAGE_DETAIL = 20003;
    int FRAG_TEST_LOCATION_CENTER = 30011;
    int FRAG_PATIENT_SELECTION = 30003;
    int FRAG_SELECT_SLOT = 30004;
    int FRAG_CART = 30008;
    int FRAG_WEB_VIEW = 40010;
    int FRAG_EXTRA_COST_BOTTOM_SHEET = 30007;
    int FRAG_HOME_LOCATION = 30014;
    int FRAG_FULL_ADDRESS = 30013;
    int FRAG_LOCATION_CENTRE = 30015;
    int FRAG_PAY_LATER = 30016;

    // profile section
    int FRAG_BASIC_PROFILE = 40001;
    int FRAG_FAMILY = 40003;
    int FRAG_EDIT_PROFILE = 4009;
    int FRAG_MY_BOOKING = 40004;
    int FRAG_MY_REPORT = 40005;

    // Invoice section
    int FRAG_PAYMENT_OPTIONS = 50001;
    int FRAG_ORDER_SUCCESS = 30006;
    int FRAG_ORDER_REVIEW = 30005;

    // Bookings listing screen
    int FRAG_TEST1_VIEW = 40011;
    int FRAG_NOTIFICATION = 40002;
    int FRAG_BOOKING_DETAIL = 40008;
    /**
     * Subscription codes form a small run from 2006 to 2009, split between this group and the user
     * subscription group below.
     */
    int FRAG_SUBSCRIPTION_LIST = 2006;
    int FRAG_SUBSCRIPTION_DETAIL = 2007;

    //Reports listing screen
    int FRAG_REPORT_DETAILS_VIEW = 40012;

    // Manage Order section
    int FRAG_RESCHEDULE_ORDER = 30010;
    int FRAG_FEEDBACK_ORDER = 40015;
    int FRAG_CANCEL_ORDER = 40014;

    // User Subscription
    int FRAG_USER_UBSCRIPTION_LIST = 2008;
    int FRAG_USER_SUBSCRIPTION_DETAIL = 2009;

    /**
     * These ungrouped profile-area codes continue the 40000 run after 40016, up to 40019.
     */
    int FRAG_MY_SUBSCRIPTION = 40017;
    int FRAG_EDIT_FAMILY = 40018;

    int FRAG_FORGOT_PASSWORD = 40019;
}
