/*
 * Immutable patient record; being a data class, it takes equality, copy and toString from its five
 * fields.
 */
package com.valvilio.android.customer.order.service.model.common

data class Patient(
    val patientId: String? = null,
    val id: String? = null,
    val name: String? = null,
    val DOB: String? = null,
    val gender: String? = null,
)
