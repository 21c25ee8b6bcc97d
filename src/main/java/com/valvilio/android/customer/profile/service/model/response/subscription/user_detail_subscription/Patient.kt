/*
 * Pairs a patient id with a name; Coupon holds a list of these.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription

data class Patient(
    val patient_id: Int,
    val patient_name: String
)
