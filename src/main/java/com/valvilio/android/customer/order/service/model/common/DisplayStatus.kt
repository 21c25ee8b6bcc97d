/*
 * Immutable pair of a non-null display_name and key, compared by value.
 */
package com.valvilio.android.customer.order.service.model.common

data class DisplayStatus(
    val display_name: String,
    val key: String
)
