/*
 * Holds a nullable list of Subscription values; result defaults to null, not an empty list.
 */
package com.valvilio.android.customer.order.service.model.response.subscription

class AvailableSubscriptionResponse {
    var result: List<Subscription>? = null
}
