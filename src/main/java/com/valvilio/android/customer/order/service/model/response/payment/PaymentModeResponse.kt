/*
 * Wraps PaymentModeDetails under result, which stays null until parsed or assigned.
 */
package com.valvilio.android.customer.order.service.model.response.payment

import com.google.gson.annotations.Expose

class PaymentModeResponse{
    @Expose
    var result : PaymentModeDetails? = null
}
