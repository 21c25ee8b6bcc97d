/*
 * Pairs a cart address with a city id; neither may be null.
 */
package com.valvilio.android.customer.order.service.model.request.cart

import com.valvilio.android.customer.order.service.model.response.cart.CartAddress

data class RequestSetAddress(
        val address: CartAddress,
        val city_id: String
)
