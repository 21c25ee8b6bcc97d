/*
 * Describes one extra charge with a base and a final price; every field is non-null and must be
 * given at construction.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

import com.valvilio.android.customer.base.service.model.PriceDetails

data class ExtraCharge(
    val basePrice: PriceDetails,
    val code: String,
    val finalPrice: PriceDetails,
    val id: Int,
    val name: String
)
