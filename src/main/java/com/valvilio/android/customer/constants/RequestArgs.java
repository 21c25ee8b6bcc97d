/*
 * Key strings for extras passed between screens; the sender and the reader must use the same key,
 * and the keys must stay distinct from each other, since two extras put under one repeated string
 * would overwrite each other. The keys mix camelCase, snake_case and plain words, so copy each key
 * exactly instead of retyping it from its constant name.
 */
package com.valvilio.android.customer.constants;

/**
 * This interface provides implementation for Various fragments or actions data parameters
 */
public interface RequestArgs {

    //Intent data terms
    String ARG_REQ_FRAGMENT = "reqReqFragment";
    String ARG_REQ_ACTION = "reqAction";
    String ARG_SHORT_ORDER_ID = "shortOrderId";
    String ARG_HAS_SUBSCRIPTION_ORDER = "is_subscription_order";
    String ARG_REVIEW_ORDER_PAY_NOW = "reviewOrderPayNow";
    String ARG_INDEX = "index";
    String ARG_IS_HOME_COLLECTION = "is_home_collection";
    // pass any extra value
    String ARG_REQ_EXTRA = "reqExtra";
    /**
     * Generic slots for values that have no dedicated key; the meaning of each slot is set by the
     * screen that fills it, so the sending and receiving screens must agree on it.
     */
    String ARG_EXTRA_1 = "argExtra1";
    String ARG_EXTRA_2 = "argExtra2";
    String ARG_EXTRA_OBJECT = "argExtraObject";
    String ARG_FCM_INAPP_NOTIFICATION = "argInAppNotification";
    String ARG_EXTRA_OBJECT_NOTIFICATION = "argExtraObjectNotification";
    // edit family related
    String ARG_EXTRA_IS_EDIT_MODE = "isInEditMode";
    String ARG_EXTRA_IS_PRIMARY_USER = "isPrimaryUser";
    // use family related
    String ARG_EXTRA_FIRST_NAME = "firstName";
    String ARG_EXTRA_LAST_NAME = "lastName";
    String ARG_EXTRA_GENDER = "gender";
    String ARG_EXTRA_EMAIL = "email";
    String ARG_EXTRA_PHONE_NO = "phone_no";
    String ARG_EXTRA_RELATION = "relation";
    String ARG_EXTRA_MEMBER_ID = "memberId";
    String ARG_TEST_DETAILS  = "argTestDetails";
    String ARG_REVIEW_ORDER = "argReviewOrder";
    String ARG_ORDER_CONTAINS_ONLY_SUBSCRIPTION = "isOrderContainsSubscription";
    String ARG_CENTRE_ID = "centre_id";
    String ARG_CITY_ID = "city_id";
    String ARG_ACTION_CALL = "call";
    String ARG_LATITUDE = "latitude";
    String ARG_LONGITUDE = " longitude";
    // for otp verification
    String ARG_SIGNUP_TEMP_ID = "sign_up_temp_id";
    String ARG_OTP_USER_ACTION = "user_action_otp";
    String ARG_VIEW_REPORTS = "viewReports";
    String ARG_ORDER_ID = "orderId";
    String ARG_FEEDBACK_TYPE = "feedbackType";
    String ARG_SUBSCRIPTION_VIEW_BENEFITS = "viewBenefitsSubscription";
    String ARG_SOURCE_SCREEN = "sourceScreen";
    /**
     * Paired keys for the start and end of a chosen time slot.
     */
    String ARG_FROM_TIME_SLOT = "fromTimeSlot";
    String ARG_TO_TIME_SLOT = "toTimeSlot";
}
