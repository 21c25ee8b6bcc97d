/*
 * Wraps a single Subscription under result, which starts as null.
 */
package com.valvilio.android.customer.order.service.model.response.subscription

class AvailableSubscriptionDetailResponse {
    var result: Subscription? = null
}
