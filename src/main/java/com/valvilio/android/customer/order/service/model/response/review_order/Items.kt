/*
 * Groups an order's packages, subscriptions and tests; packages and tests both use the OrderItem
 * shape, and any list may be null.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

import com.valvilio.android.customer.order.service.model.response.subscription.Subscription

data class Items(
    var packages: List<OrderItem>? = null,
    var subscriptions: List<Subscription>? = null,
    var tests: List<OrderItem>? = null
)
