/*
 * Holds a nullable order id for one use of an item group.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription

data class UsageOrder(
    val order_id: String?
)
