/*
 * Feedback kinds; reordering the constants changes their ordinal values.
 */
package com.valvilio.android.customer.constants;

public enum FeedbackType {
    PHLEBO,
    BOOKING,
    SKIP,
}
