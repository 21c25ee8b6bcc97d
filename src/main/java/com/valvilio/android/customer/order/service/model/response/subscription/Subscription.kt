/*
 * Describes one subscription offer; only isAddedToCart can change, and it defaults to false.
 */
package com.valvilio.android.customer.order.service.model.response.subscription

data class Subscription(
    val assets: List<SubscriptionAsset>?,
    val benefits: List<String>,
    val corporate_name: String,
    val corporate_sub_heading: String,
    val id: String,
    val is_corporate: Boolean,
    val name: String,
    val price: Double,
    val secondary_subscribers_limit: Int,
    val sub_heading: Any,
    val type: String,
    val validity: Int,
    var isAddedToCart:Boolean = false
)
