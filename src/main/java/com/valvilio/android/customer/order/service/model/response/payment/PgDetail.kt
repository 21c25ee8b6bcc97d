/*
 * Describes one gateway's enabled payment options plus its name; the flags default to false when
 * their keys are absent.
 */
package com.valvilio.android.customer.order.service.model.response.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PgDetail {
    @SerializedName("credit_card")
    @Expose
    var creditCard: Boolean = false

    @SerializedName("debit_card")
    @Expose
    var debitCard: Boolean = false

    /**
     * The JSON key isNetBanking maps here under a different Kotlin name.
     */
    @SerializedName("isNetBanking")
    var isNetBankingActive:Boolean = false

    @SerializedName("name")
    @Expose
    var name: String? = null
}
