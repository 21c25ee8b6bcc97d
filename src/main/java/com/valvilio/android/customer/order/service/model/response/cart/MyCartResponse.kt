/*
 * Wraps a non-null cart result with a status that may be null.
 */
package com.valvilio.android.customer.order.service.model.response.cart

data class MyCartResponse(
    val status: MyCartResponseStatus?,
    val result: Cart
)
