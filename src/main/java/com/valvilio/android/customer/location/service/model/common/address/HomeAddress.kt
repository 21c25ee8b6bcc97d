package com.valvilio.android.customer.location.service.model.common.address

import com.google.gson.annotations.SerializedName

class HomeAddress {
    fun getAddressModel(): AddressModel? {
        return addressModel
    }

    fun setAddressModel(addressModel: AddressModel?) {
        this.addressModel = addressModel
    }

    fun setAddressType(addressType: String?) {
        this.addressType = addressType
    }

    fun getAddressType(): String? {
        return addressType
    }

    var id: String? = null
    var city_id: String? = null
    var pincode: String? = null

    /**
     * Maps the JSON key "address"; it is reached only through the accessors above.
     */
    @SerializedName("address")
    private var addressModel: AddressModel? = null
        private set
    private var addressType: String? = null

    /**
     * Transient, so Gson skips this flag in both directions.
     */
    @Transient
    var isSelected = false

    /**
     * Nullable, so a missing flag stays null rather than false.
     */
    var isDefault: Boolean? = null
}
