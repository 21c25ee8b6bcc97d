/*
 * Gson model where the JSON "id" and "type" become txnId and txnType.
 */
package com.valvilio.android.customer.lab.service.model.common

import com.google.gson.annotations.SerializedName

class TxnDetails {
    @SerializedName("id")
    var txnId: String? = null
    @SerializedName("type")
    var txnType: String? = null
    var shortId: String? = null
}
