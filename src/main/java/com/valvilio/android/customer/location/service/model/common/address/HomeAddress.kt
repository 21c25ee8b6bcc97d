/*
 * Describes a saved home address with its city id, pincode and type, mapping the JSON address key
 * to addressModel.
 */
package com.valvilio.android.customer.location.service.model.common.address

import com.google.gson.annotations.SerializedName

class HomeAddress {
    var id: String? = null
    var city_id: String? = null
    var pincode: String? = null

    /**
     * Maps the JSON key "address".
     */
    @SerializedName("address")
    var addressModel: AddressModel? = null
    var addressType: String? = null

    /**
     * Transient, so Gson leaves this selection flag out of JSON.
     */
    @Transient
    var isSelected = false

    var isDefault: Boolean? = null
}
