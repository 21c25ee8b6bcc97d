/*
 * Immutable model of one cart: base, final and cashback totals, items, subscriptions, association,
 * time slot and location, with ids and timestamps held as strings.
 */
package com.valvilio.android.customer.order.service.model.response.cart

import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.location.service.model.common.TestLocationModel
import com.valvilio.android.customer.order.service.model.common.TimeSlot

/**
 * Only items, association and timeSlot may be null, and couponCode is typed Any, so readers must
 * check its runtime type.
 */
data class Cart(
    val _id: String,
    val baseTotal: PriceDetails,
    val finalTotal: PriceDetails,
    val couponCode: Any,
    val createdAt: String,
    val id: String,
    val association: CartAssociation?,
    val items: List<CartItem>?,
    val totalCashbackAmount: PriceDetails,
    val updatedAt: String,
    val userId: String,
    val timeSlot: TimeSlot?,
    val testLocationModel: TestLocationModel,
    val subscriptions: List<CartSubscription>
)
