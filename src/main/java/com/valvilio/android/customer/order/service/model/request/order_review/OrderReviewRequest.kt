/*
 * Assembles an order review request from items, patient, services, discounts, location and time
 * slot; every field starts null and is filled in by the caller.
 */
package com.valvilio.android.customer.order.service.model.request.order_review

import com.valvilio.android.customer.order.service.model.common.Discount

class OrderReviewRequest {
    var items: ItemsRequest? = null
    var orderType: String? = null
    var patient: LimsId? = null
    var services: List<Service>? = null
    var discounts: List<Discount>? = null
    var location: LocationRequest? = null
    var timeSlot: String? = null
}
