/*
 * Gson model that maps the JSON "name" field onto room_no.
 */
package com.valvilio.android.customer.lab.service.model.common

import com.google.gson.annotations.SerializedName

class Room {
    @SerializedName("name")
    var room_no: String? = null
}
