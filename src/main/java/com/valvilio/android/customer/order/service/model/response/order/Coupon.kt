/*
 * Immutable pair of a coupon_cd string and an integer id, both required constructor parameters.
 */
package com.valvilio.android.customer.order.service.model.response.order

data class Coupon(
    val coupon_cd : String,
    val id : Int
)
