/*
 * Wraps an order feedback result in the shared response base type.
 */
package com.valvilio.android.customer.order.service.model.response

import com.valvilio.android.customer.base.service.AbstractResponse

class OrderFeedbackResponse: AbstractResponse() {
    var result: OrderFeedback? = null
}
