/*
 * Holds per-gateway credentials under the keys paytm and razorpay; either stays null when the
 * payload omits its key.
 */
package com.valvilio.android.customer.order.service.model.response.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PgCredentials {
    @SerializedName("paytm")
    @Expose
    var paytmDetails:PaytmDetails? = null

    @SerializedName("razorpay")
    @Expose
    var razorpayDetails: RazorpayDetails?=null
}
