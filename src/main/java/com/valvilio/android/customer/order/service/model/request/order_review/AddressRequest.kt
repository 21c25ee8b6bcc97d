package com.valvilio.android.customer.order.service.model.request.order_review

import com.valvilio.android.customer.location.service.model.common.address.AddressModel

/**
 * The order's address sent for review, with its pincode and city id.
 */
class AddressRequest : AddressModel() {
    var pincode: String? = null
    var city: IdValue? = null
}
