/*
 * Pairs a test identifier with a type label, holding no logic.
 */
package com.valvilio.android.customer.order.service.model.common

class OrderItemInfo {
    var testId: String? = null
    var testType: String? = null
}
