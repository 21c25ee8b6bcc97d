package com.valvilio.android.customer.order.service.model.slots

/**
 * No field of it is read anywhere, so it has none.
 */
class DailyTimeSlots
