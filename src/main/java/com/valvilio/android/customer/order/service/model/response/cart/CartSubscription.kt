/*
 * Immutable subscription in a cart that pairs base and final price with the covered patients, and
 * every field is non-null.
 */
package com.valvilio.android.customer.order.service.model.response.cart

import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.order.service.model.common.Patient

data class CartSubscription(
    val basePrice: PriceDetails,
    val finalPrice: PriceDetails,
    val id: String,
    val name: String,
    val patients: List<Patient>,
    val updatedAt: String,
    val validity: String
)
