/*
 * Immutable record of one ordered subscription: its Plan, patient id, price, discount, payment
 * status and validity, with an optional BillingDetails.
 */
package com.valvilio.android.customer.order.service.model.response.subscription

import com.valvilio.android.customer.order.service.model.common.BillingDetails
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.Plan

data class OrderSubscriptionDetail(
    val created_at: String,
    val discount: Double,
    val id: Int,
    val is_active: Boolean,
    val is_corporate: Boolean,
    val patient: Int,
    val payment_status: String,
    val plan: Plan,
    val price: String,
    val updated_at: String,
    val bill: BillingDetails?,
    val valid_till: String,
)
