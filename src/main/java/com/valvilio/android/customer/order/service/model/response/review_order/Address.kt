/*
 * A review-order address: the AddressModel fields plus a pincode that outside code can only read.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

import com.valvilio.android.customer.location.service.model.common.address.AddressModel

class Address : AddressModel() {
    var pincode: String? = null
        private set
}
