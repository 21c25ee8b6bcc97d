package com.valvilio.android.customer.order.service.model.common

/**
 * Start and end of a booked slot as "yyyy-MM-dd'T'HH:mm:ss". Neither may contain "/", because
 * the review request joins them as "from/to".
 */
class TimeSlot {
    var from: String? = null
    var to: String? = null
}
