/*
 * Carries the new time slot requested when an order is rescheduled.
 */
package com.valvilio.android.customer.order.service.model.response

import com.valvilio.android.customer.order.service.model.common.TimeSlot

class RescheduleOrderRequest {
    var newTime: TimeSlot? = null
}
