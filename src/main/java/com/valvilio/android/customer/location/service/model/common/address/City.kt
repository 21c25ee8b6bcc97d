/*
 * Holds a city's id, name, country and state; the private setters block assignment from other
 * code.
 */
package com.valvilio.android.customer.location.service.model.common.address

class City {
    var id: String? = null
        private set
    var name: String? = null
        private set
    var country: String? = null
        private set
    var state: String? = null
        private set
}
