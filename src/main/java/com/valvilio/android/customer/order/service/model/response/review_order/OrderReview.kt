/*
 * Combines the available services, the order details and the response status.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

class OrderReview(
    val available_services: List<AvailableService>,
    val order_info: OrderInfo,
    val status: Status
)
