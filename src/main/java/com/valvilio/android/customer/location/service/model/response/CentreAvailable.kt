/*
 * Immutable value record for one centre, with country, id, name and state as non-null strings.
 */
package com.valvilio.android.customer.location.service.model.response

data class CentreAvailable(
    val country: String,
    val id: String,
    val name: String,
    val state: String
)
