/*
 * Immutable record of a patient's name, gender, birth date, phone and numeric id.
 */
package com.valvilio.android.customer.order.service.model.response.subscription

data class SubscriptionPatient(
    val date_of_birth: String,
    val gender: String,
    val name: String,
    val patient_id: Int,
    val phone: String
)
