/*
 * Wraps the time slot data returned under result.
 */
package com.valvilio.android.customer.order.service.model.response

import com.valvilio.android.customer.order.service.model.slots.TimeSlotModel

class TimeSlotResponse {
    var result: TimeSlotModel? = null
}
