/*
 * Callback that passes the chosen AvailableService to its listener.
 */
package com.valvilio.android.customer.order.callbacks

import com.valvilio.android.customer.order.service.model.response.review_order.AvailableService

interface AvailableServiceSelectedListener {
    fun onServiceSelected(service: AvailableService)
}
