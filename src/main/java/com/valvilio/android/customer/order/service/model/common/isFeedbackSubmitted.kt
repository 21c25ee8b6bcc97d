/*
 * Carries one flag for whether feedback was submitted; it defaults to false.
 */
package com.valvilio.android.customer.order.service.model.common

class isFeedbackSubmitted {
    var submitted: Boolean = false
}
