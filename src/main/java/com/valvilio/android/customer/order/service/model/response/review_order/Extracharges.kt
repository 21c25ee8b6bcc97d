/*
 * Wraps a list of extra charges; Price holds the same list type directly.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

class Extracharges(
    val charges: List<ExtraCharge>
)
