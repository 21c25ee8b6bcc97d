/*
 * Carries items and subscriptions for a cart; both lists are nullable.
 */
package com.valvilio.android.customer.order.service.model.request.cart

data class AddToCartRequest(
    val items: List<CartItemRequest>?,
    val subscriptions: List<SubscriptionItemRequest>?
)
