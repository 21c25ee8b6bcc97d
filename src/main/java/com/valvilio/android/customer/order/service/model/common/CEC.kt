/*
 * Gson fills cecName from the JSON key name; otherwise it stays null.
 */
package com.valvilio.android.customer.order.service.model.common

import com.google.gson.annotations.SerializedName

class CEC {

    @SerializedName("name")
    var cecName: String? = null
}
