package com.valvilio.android.customer.order.service.model.response.cart

import com.valvilio.android.customer.location.service.model.common.address.AddressModel
import com.valvilio.android.customer.location.service.model.common.address.City

/**
 * A saved address is sent by id alone; an unsaved one carries the address fields instead.
 */
class CartAddress : AddressModel() {
    var id: String? = null
    var pincode: String? = null
    var city: City? = null
}
