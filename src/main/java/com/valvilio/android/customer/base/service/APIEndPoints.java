/*
 * Relative URL paths for the backend's REST calls, held as interface constants so they are
 * implicitly public static final compile-time strings and can sit inside the Retrofit HTTP
 * annotations in APIServices. No path has a leading slash, so Retrofit resolves each one against
 * the base URL's own path. Segments in braces such as {id} are filled at call time from a @Path
 * argument of the same name. Some entries share one string, and the methods that use them are told
 * apart only by HTTP verb, body type or query key.
 */
package com.valvilio.android.customer.base.service;

public interface APIEndPoints {

    //User API's
    String API_USER_LOGIN = "patient/login";

    //User SignUp
    String API_SIGNUP = "patient/signup";
    /**
     * Signup OTP verification has its own path, separate from otp/verify below, although
     * APIServices sends the same RequestOTP body type to both.
     */
    String API_SIGNUP_OTP = "patient/signup/otp/verify";

    //Config
    String API_GET_CONFIG = "configurations/userapp/android";

    //Otp
    String API_OTP_REQUEST = "otp/request";
    String API_OTP_VERIFY = "otp/verify";

    //Individual Test Detail
    String API_INDIVIDUAL_TEST_DETAIL = "individual-test/{id}";

    //TEST
    String API_GET_COMBINED_TEST_LIST = "combined-tests/";
    String API_SEARCH_LIST_NEW = "combined-tests/auto-suggest";
    String API_TRENDING_AUTO_SUGGEST = "combined-tests/trending";

    //Health package
    String API_GET_HEALTH_PACKAGE_LIST = "health-package/";
    String API_PREVENTIVE_PACKAGES = "combined-tests/preventive";

    //Package detail
    String API_GET_PACKAGE_DETAIL = "health-package/{id}";

    //Available centre
    String API_GET_AVAILABLE_CENTRES = "cities/list";

    //Serviceable
    String API_GET_SERVICEABLE_STATE = "check-availability";

    //Test centre list
    String API_GET_TEST_CENTER_LIST = "cec/";

    //Payment modes
    String API_GET_PAYMENT_MODES = "payment-mode/";

    //Cart
    String API_CART = "cart/{id}";
    String API_CART_ANONYMOUS = "cart/anonymous";
    String API_CART_ASSOCIATION = "cart/{id}/association";
    String API_REMOVE_CART_ITEMS = "cart/{id}/items";
    /**
     * Holds the same string as API_REMOVE_CART_ITEMS, so both DELETE calls reach one route and
     * differ only by sending itemId or subscriptionId as the query key.
     */
    String API_REMOVE_SUBSCRIPTION_ITEMS = "cart/{id}/items";

    String API_CART_SET_ADDRESS = "cart/{id}/setAddress";
    String API_GET_CART_ITEMS = "cart/";

    //Order
    String API_ORDER = "order/";
    String API_GET_ORDER_DETAIL = "order/{id}";

    String API_CANCEL_ORDER = "order/{id}/cancel";
    String API_RESCHEDULE_ORDER = "order/{orderId}/reschedule";
    String API_VIEW_INVOICE = "order/order-invoice";
    String API_LIST_ORDER = "listApiOrder";
    String API_UPDATE_REACHED_CENTRE_ORDER_STATUS = "order/{id}/reached_centre";
    String API_HOME_CARD_ORDERS = "order/carousel/";

    //Order review
    String API_GET_ODER_REVIEW = "booking/review/{cartId}";
    String API_GET_ODER_REVIEW_PAY_LATER = "booking/review/";

    //Payment
    String API_GET_PAYMENT_DETAILS = "payment/initiate";
    String API_VERIFY_PAYMENT_DETAILS = "payment/verify";

    //Notification
    String API_GET_NOTIFICATIONS_LIST = "notifications/";

    //Order token
    String API_GET_ORDER_TOKEN = "order/token";

    //SavedAddress
    String API_GET_SAVED_ADDRESS_LIST = "address/";
    /**
     * Alias of the list path: a GET on address/ lists saved addresses and a POST on the same path
     * adds one.
     */
    String API_POST_ADDRESS = API_GET_SAVED_ADDRESS_LIST;
    String API_DELETE_SAVED_ADDRESS = "address/{id}";

    //Report
    String API_GET_REPORT_LIST = "combined-reports/";

    String API_GET_REPORT_BY_ORDER = "combined-reports/{orderId}";

    //File Upload
    String API_UPLOAD_FILE = "file-upload/";
    //Logout
    String API_LOGOUT = "logout";

    String API_FORGOT_PASSWORD = "forgot-password";
    String API_SYNC_FCM_TOKEN = "devices/";

    //Slot
    String API_GET_TIME_SLOTS_CEC = "slot/cec";
    String API_GET_TIME_SLOTS_HOME = "slot/phlebotomist";

    //Feedback
    String API_SUBMIT_FEEDBACK = "patient-order-feedback/";
    String API_GET_FEEDBACK_OPTIONS = "patient-order-feedback/tags/";
    //Order Feedback
    String API_GET_ORDER_FEEDBACK = "patient-order-feedback/order/{id}";
    // Subcription Order
    String API_SUBSCRIPTION_BUY = "buy_subscription_api";
    String API_LIST_AVAILABLE_SUBSCRIPTIONS = "subscriptions/";
    String API_AVAILABLE_SUBSCRIPTION_DETAIL = "subscriptions/{id}";
    String API_HOW_IT_WORKS_SUBSCRIPTIONS = "item/subscription/content";
    String API_USER_SUBSCRIPTIONS = "subscriptions/orders/";
    String API_USER_SUBSCRIPTION_DETAIL = "subscriptions/orders/{id}";


    // cart operations endpoint
    String ADD_CART_ITEM = "ADD_ITEM_TO_CART";
    String DELETE_CART_ITEM = "DELETE_CART_ITEM";
    String GET_CART_BYID = "GET_CART_BY_ID";
    String ADD_SUBSCRIPTION_TO_CART = "ADD_SUBSCRIPTION_TO_CART";
    String UPDATE_PATIENT_IN_CART = "UPDATE_PATIENT_IN_CART";
    String REMOVE_SUBSCRIPTION_FROM_CART = "REMOVE_SUBSCRIPTION_FROM_CART";

    //Family Members
    String API_GET_FAMILY_MEMBER = "patient/{id}/family/";
    String API_ADD_FAMILY_MEMBER = API_GET_FAMILY_MEMBER;
    String API_UPDATE_FAMILY_MEMBER = "patient/{id}/family/{memberId}";
    /**
     * Delete reuses the update path, so both PUT and DELETE on patient/{id}/family/{memberId} need
     * the patient id and the member id filled.
     */
    String API_DELETE_FAMILY_MEMBER = API_UPDATE_FAMILY_MEMBER;

    String API_GET_UPDATE_PROFILE = "patient/{id}";
    String API_VERIFY_EMAIL = "patient/email-verify";
}
