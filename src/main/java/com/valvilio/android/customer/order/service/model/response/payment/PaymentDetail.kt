package com.valvilio.android.customer.order.service.model.response.payment

import com.valvilio.android.customer.base.service.model.PriceDetails

/**
 * The payment as payment/initiate returns it: the fields of a verified payment plus what the
 * gateway checkout needs. Razorpay prefill requires email and phone.
 */
class PaymentDetail : PaymentVerificationDetail() {
    var pgType: String? = null

    var pgOrderId: String? = null

    var pgAmount: PriceDetails? = null

    var email: String? = null

    var phone: String? = null
}
