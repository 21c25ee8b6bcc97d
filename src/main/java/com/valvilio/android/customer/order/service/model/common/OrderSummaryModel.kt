/*
 * Plain holder of order summary text in which every amount is a nullable String rather than a
 * number.
 */
package com.valvilio.android.customer.order.service.model.common

class OrderSummaryModel {
    var orderName: String? = null
    var orderType: String? = null
    var orderMessage: String? = null
    var orderAmount: String? = null
    var orderDiscountAmount: String? = null
    var orderAdditionalAmount: String? = null
}
