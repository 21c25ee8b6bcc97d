package com.valvilio.android.customer.order.service.model.response.payment

/**
 * A row of the payment options list, built in the app. Not constants.PaymentMode.
 */
data class PaymentMode(
    val name: String?,
    val key: String?,
    val description: String? = null
) {
    var isSelected = false
}
