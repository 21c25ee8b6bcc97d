/*
 * Holds a nullable token number, OTP and Room, all null until set.
 */
package com.valvilio.android.customer.profile.service.enitites

import com.google.gson.annotations.SerializedName
import com.valvilio.android.customer.lab.service.model.common.Room

class Token {

    /**
     * Gson maps the JSON key token to this field.
     */
    @SerializedName("token")
    var token_no: Int? = null
    var otp: Int? = null
    var room: Room? = null
}
