/*
 * Cart association record in which only type is non-null.
 */
package com.valvilio.android.customer.order.service.model.response.cart

data class CartAssociation(
    val address: CartAddress?,
    val id: String?,
    val name: String?,
    val type: String
)
