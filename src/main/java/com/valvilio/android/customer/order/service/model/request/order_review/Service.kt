/*
 * Identifies a requested service by its code string.
 */
package com.valvilio.android.customer.order.service.model.request.order_review

data class Service(
    val code: String
)
