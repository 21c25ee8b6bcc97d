/*
 * Breaks an order's price into the items total, the extra charges, the cashback and the final
 * amount.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

import com.valvilio.android.customer.base.service.model.PriceDetails

data class Price(
    val extraCharges: List<ExtraCharge>,
    val finalAmount: PriceDetails,
    val itemsTotal: PriceDetails,
    val totalCashback: PriceDetails
)
