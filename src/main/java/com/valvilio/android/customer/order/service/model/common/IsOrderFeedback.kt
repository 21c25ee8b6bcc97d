/*
 * Holds separate nullable isFeedbackSubmitted values for booking and phlebo.
 */
package com.valvilio.android.customer.order.service.model.common

class IsOrderFeedback {
    var booking: isFeedbackSubmitted? = null
    var phlebo: isFeedbackSubmitted? = null
}
