/*
 * Describes one benefit group of a plan with its quantity, usage count and optional usage orders.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription

data class ItemsGroup(
    val benefit: String,
    val frequency: Any,
    val frequency_unit: Any,
    val id: Int,
    val is_open_group: Boolean,
    val name: String,
    val quantity: Int,
    val usage: Int,
    val used_on: List<UsageOrder>?
)
