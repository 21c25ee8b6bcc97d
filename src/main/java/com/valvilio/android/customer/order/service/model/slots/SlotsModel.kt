/*
 * A single time slot with its start and end given in several string forms and as epoch longs, plus
 * availability and a disabled flag.
 */
package com.valvilio.android.customer.order.service.model.slots

class SlotsModel{
    var startTime: String? = null
    var endTime: String? = null
    var startTimeString: String? = null
    var endTimeString: String? = null
    var from: String? = null
    var to: String? = null

    var startISTTime:String?=null
    var endISTTime:String?=null
    var startEpoch:Long?=null
    var endEpoch:Long?=null

    /**
     * Availability is 100 unless a value is set; it may also be null.
     */
    var availability: Int? = 100

    var isDisabled: Boolean = false

}
