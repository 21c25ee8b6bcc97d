/*
 * Reads the same name key as CEC, stored as cec_name.
 */
package com.valvilio.android.customer.order.service.model.common

import com.google.gson.annotations.SerializedName

class CecDetails {

    @SerializedName("name")
    var cec_name: String? = null

}
