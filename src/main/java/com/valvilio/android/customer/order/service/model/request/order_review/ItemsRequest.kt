/*
 * Groups the item references of an order into packages, subscriptions and tests, each a nullable
 * list.
 */
package com.valvilio.android.customer.order.service.model.request.order_review

class ItemsRequest {
    var packages: List<IdValue>? = null
    var subscriptions: List<IdValue>? = null
    var tests: List<IdValue>? = null
}
