/*
 * Holds the payment details sent for an order: transaction data, payment mode and total amount.
 */
package com.valvilio.android.customer.order.service.model.request.payment

import com.google.gson.annotations.SerializedName
import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.lab.service.model.common.TxnDetails

class PaymentRequest {
    /**
     * The txnDetail property is written and read under the key "txn".
     */
    @SerializedName("txn")
    var txnDetail: TxnDetails? = null

    var paymentMode: String? = null

    var totalAmount: PriceDetails? = null
}
