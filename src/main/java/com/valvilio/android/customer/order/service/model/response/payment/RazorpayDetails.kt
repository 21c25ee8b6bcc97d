/*
 * Carries the Razorpay merchantKey string, which stays null when the key is missing from the
 * payload.
 */
package com.valvilio.android.customer.order.service.model.response.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RazorpayDetails {
    @SerializedName("merchantKey")
    @Expose
    var merchantKey:String? = null
}
