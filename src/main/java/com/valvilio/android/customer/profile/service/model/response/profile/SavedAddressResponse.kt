/*
 * Holds a nullable list of saved HomeAddress entries, and each entry may also be null.
 */
package com.valvilio.android.customer.profile.service.model.response.profile

import com.valvilio.android.customer.location.service.model.common.address.HomeAddress

class SavedAddressResponse {
    var result: List<HomeAddress?>? = null
}
