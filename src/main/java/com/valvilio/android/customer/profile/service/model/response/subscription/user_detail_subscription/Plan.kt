/*
 * Bundles a subscription with its price, type, active flag and nullable list of benefit groups.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription

data class Plan(
    val items_group: List<ItemsGroup>?,
    val price: String,
    val subscription: UserSubscriptinPlan,
    val type: String,
    val active: Boolean
)
