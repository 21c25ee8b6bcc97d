/*
 * Holds one identifier string, used to reference an item in a request.
 */
package com.valvilio.android.customer.order.service.model.request.order_review

data class IdValue(
    val id: String
)
