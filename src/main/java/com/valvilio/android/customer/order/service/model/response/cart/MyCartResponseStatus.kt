/*
 * Status with a numeric code, a message and an optional list of cart items.
 */
package com.valvilio.android.customer.order.service.model.response.cart

data class MyCartResponseStatus(
    val code: Int,
    val data: List<CartItem>?,
    val message: String
)
