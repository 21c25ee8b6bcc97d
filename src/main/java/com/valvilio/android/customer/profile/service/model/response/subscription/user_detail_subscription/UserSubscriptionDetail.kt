/*
 * Holds one subscription record: its patient, plan, price, payment status and active and corporate
 * flags, plus optional coupons and an optional valid_till, both of which may be null.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription

import com.valvilio.android.customer.order.service.model.response.subscription.SubscriptionPatient

data class UserSubscriptionDetail(
    val created_at: String,
    val discount: Int,
    val id: String,
    val is_active: Boolean,
    val is_corporate: Boolean,
    val patient: SubscriptionPatient,
    val payment_status: String,
    val plan: Plan,
    val coupons: List<Coupon>?,
    val price: String,
    val updated_at: String,
    val valid_till: String?
)
