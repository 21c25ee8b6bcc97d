/*
 * All five fields are non-null; image is typed Any.
 */
package com.valvilio.android.customer.order.service.model.common

data class Assignee(
    val id: String,
    val image: Any,
    val name: String,
    val phone: String,
    val type: Int
)
