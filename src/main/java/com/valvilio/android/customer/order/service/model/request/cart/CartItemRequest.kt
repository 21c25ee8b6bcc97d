/*
 * One cart item with a required id, plus an optional type and an optional IdValue patient list.
 */
package com.valvilio.android.customer.order.service.model.request.cart

import com.valvilio.android.customer.order.service.model.request.order_review.IdValue

data class CartItemRequest (
        val itemId: String,
        val itemType: String?,
        val patients: List<IdValue>?
)
