/*
 * Pairs a numeric status code with its message text.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

data class Status(
    val code: Int,
    val msg: String
)
