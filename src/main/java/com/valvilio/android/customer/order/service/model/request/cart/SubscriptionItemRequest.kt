/*
 * One subscription with a required id and an optional IdValue list of patients.
 */
package com.valvilio.android.customer.order.service.model.request.cart

import com.valvilio.android.customer.order.service.model.request.order_review.IdValue

data class SubscriptionItemRequest(
        val id: String,
        val patients: List<IdValue>?
)
