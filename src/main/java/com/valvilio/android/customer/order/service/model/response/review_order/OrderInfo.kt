/*
 * Collects the reviewed order's details: items, patient, price, time slot and order type. Only
 * discounts and location may be null, and discounts defaults to null when omitted.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

import com.valvilio.android.customer.order.service.model.common.Discount
import com.valvilio.android.customer.order.service.model.common.Patient

data class OrderInfo(
    val discounts: List<Discount>? = null,
    val items: Items,
    val location: Location?,
    val orderType: String,
    val patient: Patient,
    val price: Price,
    val timeSlot: String
)
