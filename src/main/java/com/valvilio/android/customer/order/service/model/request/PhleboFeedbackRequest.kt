/*
 * Payload of a phlebo rating, tags and comment, with orderId written under the JSON key order.
 */
package com.valvilio.android.customer.order.service.model.request

import com.google.gson.annotations.SerializedName

class PhleboFeedbackRequest {

    @SerializedName("order")
    var orderId: String? = null

    var phleborating: Int? = null

    var phlebotags: List<String>? = null

    var phlebocomment: String? = null
}
