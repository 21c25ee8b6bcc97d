/*
 * Details of the person collecting an order, where SerializedName maps the short JSON keys id,
 * name, phone and image onto longer property names.
 */
package com.valvilio.android.customer.order.service.model.common

import com.google.gson.annotations.SerializedName

class PickUpPersonDetail {
    @SerializedName("id")
    var pickUpPersonId: String? = null

    @SerializedName("name")
    var pickUpPersonName: String? = null

    @SerializedName("phone")
    var pickUpPersonPhone: String? = null

    @SerializedName("image")
    var pickUpPersonImage: String? = null
}
