/*
 * Describes a selectable collection centre parsed from JSON, with the address key mapped to
 * addressModel, ordered by distance from the current location.
 */
package com.valvilio.android.customer.location.service.model.common.address

import com.google.gson.annotations.SerializedName

class CECModel : Comparable<CECModel> {
    var display_name: String? = null
    var id: String? = null
    var city: City? = null

    @SerializedName("address")
    var addressModel: AddressModel? = null

    var distanceFromCurrentLocation: Float? = null

    @Transient
    var isSelected = false

    /**
     * A null distance counts as 0, so 2.5 against null gives a diff of 2.5 and returns 1.
     */
    override fun compareTo(other: CECModel): Int {
        val diff =
            (distanceFromCurrentLocation ?: 0f) - (other.distanceFromCurrentLocation ?: 0f)
        return when {
            diff > 0 -> {
                1
            }
            diff < 0 -> {
                -1
            }
            else -> {
                0
            }
        }
    }
}
