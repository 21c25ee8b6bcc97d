/*
 * Payload of rating, tags and comment for an order; Gson writes orderId under the key order.
 */
package com.valvilio.android.customer.order.service.model.request

import com.google.gson.annotations.SerializedName

class FeedbackRequest {

    @SerializedName("order")
    var orderId: String? = null

    var rating: Int? = null

    var tags: List<String>? = null

    var comment: String? = null
}
