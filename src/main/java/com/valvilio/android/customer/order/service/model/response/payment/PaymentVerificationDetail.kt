/*
 * Open, so subclasses can extend it; it carries the payment mode, the total as PriceDetails, and
 * transaction details.
 */
package com.valvilio.android.customer.order.service.model.response.payment

import com.google.gson.annotations.SerializedName
import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.lab.service.model.common.TxnDetails

open class PaymentVerificationDetail {
    var paymentMode: String? = null

    var totalAmount: PriceDetails? = null

    /**
     * Only this field renames its key; the other two map by their Kotlin names under Gson's
     * default naming.
     */
    @SerializedName("txn")
    var txnDetail: TxnDetails? = null
}
