/*
 * Packages and tests hold OrderItemInfo lists and subscriptions holds IdValue; each list may be
 * null.
 */
package com.valvilio.android.customer.order.service.model.common

import com.valvilio.android.customer.order.service.model.request.order_review.IdValue

class ItemOrderRequest{
    var packages: List<OrderItemInfo>? = null
    var subscriptions: List<IdValue>?=null
    var tests: List<OrderItemInfo>? = null
}
