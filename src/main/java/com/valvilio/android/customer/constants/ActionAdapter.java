/*
 * String action keys passed with clicks or events so that a receiver can branch on the chosen
 * action; a receiver compares against these exact strings, so each value must stay distinct within
 * the set it checks.
 */
package com.valvilio.android.customer.constants;

public interface ActionAdapter {
    String ACTION_SHOW_BOOKING_DETAIL = "card_detail";
    String ACTION_VIEW_REPORTS = "action_view_reports";
    String ACTION_PHLEBO_CALL = "call";
    String ACTION_IAM_AT_CENTER = "iam_at_center";
    String ACTION_RATE_YOUR_EXPERIENCE = "rate_your_experience";

    String ACTION_BOOK_NEW_APPOINTMENT = "book_appointment";
    String ACTION_REVIEW_ORDER = "review_order";
    String ACTION_GENERATE_ORDER_TOKEN = "generate_order_token";

    String ACTION_KNOW_MORE_SUBSCRIPTION = "knowMoreSubscription";
    String ACTION_SUBSCRIPTION_ADD_TO_CART = "addSubscriptionToCart";

    String ARG_ACTION_DIRECTIONS = "directions";
}
