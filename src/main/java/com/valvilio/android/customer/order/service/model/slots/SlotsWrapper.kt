/*
 * Wraps a nullable list of per-date slot availability entries.
 */
package com.valvilio.android.customer.order.service.model.slots

class SlotsWrapper{
    var result: List<SlotAvailabilityModel>? = null
}
