/*
 * Three nullable read-only strings for an asset entry, each set to null.
 */
package com.valvilio.android.customer.order.service.model.response.subscription

class SubscriptionAsset {
    val asset_type: String? = null
    val device_type: String? = null
    val asset: String? = null
}
