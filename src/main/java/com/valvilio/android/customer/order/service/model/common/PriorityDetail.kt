/*
 * Flags whether an order is on priority, false by default, with an optional amount given as
 * PriceDetails.
 */
package com.valvilio.android.customer.order.service.model.common

import com.valvilio.android.customer.base.service.model.PriceDetails

class PriorityDetail {
    var onPriority : Boolean = false
    var amount : PriceDetails? = null

}
