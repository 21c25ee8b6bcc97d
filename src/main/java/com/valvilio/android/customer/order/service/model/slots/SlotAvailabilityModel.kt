/*
 * Holds one date's slot list, its day-disabled flag and a current-time string.
 */
package com.valvilio.android.customer.order.service.model.slots

class SlotAvailabilityModel{
    var date: String? = null
    var isDayDisabled:Boolean = false
    var slots:List<SlotsModel>?=null
    var currentTime: String? = null
}
