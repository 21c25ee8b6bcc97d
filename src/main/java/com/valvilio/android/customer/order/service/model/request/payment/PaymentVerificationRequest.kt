/*
 * Carries the data used to verify a payment: transaction details, payment mode and results from
 * the payment gateway.
 */
package com.valvilio.android.customer.order.service.model.request.payment

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.valvilio.android.customer.lab.service.model.common.TxnDetails

class PaymentVerificationRequest {
    @SerializedName("txn")
    var txnDetails: TxnDetails? = null

    var paymentMode: String? = null

    /**
     * Stored under the key "razorpay_payment_id" rather than the property name.
     */
    @SerializedName("razorpay_payment_id")
    var razaorpayPaymentId: String? = null

    var paytmData: JsonObject? = null
}
