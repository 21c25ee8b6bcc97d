/*
 * Holds one coupon code with its allowed and remaining counts, validity strings and linked
 * patients.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription

data class Coupon(
    val allowed_count: Int,
    val coupon_cd: String,
    val patients: List<Patient>,
    val remaining_count: Int,
    val valid_from: String,
    val valid_till: String
)
