/*
 * Single callback telling the listener whether the item reached the cart.
 */
package com.valvilio.android.customer.order.callbacks

interface OnItemAddedToCartListener {
    fun onItemAdded(isAddedToCart: Boolean)
}
