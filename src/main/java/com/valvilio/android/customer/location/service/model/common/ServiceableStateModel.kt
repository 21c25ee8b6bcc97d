/*
 * A response that pairs a city with whether it is serviceable; the flag stays false unless set.
 */
package com.valvilio.android.customer.location.service.model.common

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.location.service.model.common.address.City

class ServiceableStateModel : AbstractResponse() {
    var city: City? = null
    var isServiceable: Boolean = false
}
