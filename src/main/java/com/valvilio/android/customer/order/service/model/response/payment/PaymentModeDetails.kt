/*
 * Groups gateway credentials under pg_credentials and a list of PgDetail under pg_details; each
 * stays null when its key is absent.
 */
package com.valvilio.android.customer.order.service.model.response.payment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PaymentModeDetails {
    @SerializedName("pg_credentials")
    @Expose
    var pgCredentials: PgCredentials? = null

    @SerializedName("pg_details")
    @Expose
    var pgDetails: List<PgDetail>? = null

}
