/*
 * Wraps the HomeAddress returned after an address is added; the result may be null.
 */
package com.valvilio.android.customer.profile.service.model.response.profile

import com.valvilio.android.customer.location.service.model.common.address.HomeAddress

class AddAddressResponse {
    var result: HomeAddress? = null
}
