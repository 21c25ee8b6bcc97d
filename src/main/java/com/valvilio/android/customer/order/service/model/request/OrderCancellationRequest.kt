/*
 * Cancellation payload with a reason; medium is app unless it is reassigned.
 */
package com.valvilio.android.customer.order.service.model.request

class OrderCancellationRequest {
    var reason: String? = null
    var medium = "app"
}
