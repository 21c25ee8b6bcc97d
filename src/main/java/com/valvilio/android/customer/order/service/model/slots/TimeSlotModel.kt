/*
 * Pairs DailyTimeSlots configuration with per-date slot availability.
 */
package com.valvilio.android.customer.order.service.model.slots

class TimeSlotModel{
    var configuration: List<DailyTimeSlots>?=null
    var slotAvailability: List<SlotAvailabilityModel>?=null
}
