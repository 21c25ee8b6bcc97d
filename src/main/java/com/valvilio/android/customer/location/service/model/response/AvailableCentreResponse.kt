/*
 * Wraps a nullable list of CentreAvailable entries on top of AbstractResponse; callers can read
 * result but cannot reassign it.
 */
package com.valvilio.android.customer.location.service.model.response

import com.valvilio.android.customer.base.service.AbstractResponse

class AvailableCentreResponse : AbstractResponse() {
    var result: List<CentreAvailable>? = null
        private set
}
