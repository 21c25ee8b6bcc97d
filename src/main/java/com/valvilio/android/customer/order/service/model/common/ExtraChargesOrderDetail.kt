package com.valvilio.android.customer.order.service.model.common

/**
 * With no setters, these fields stay null unless reflection such as JSON parsing fills them.
 */
class ExtraChargesOrderDetail {
    private var extra_charge: ExtraChargeInfoOrder? = null
    private var amount:Double?=null

    fun getAmount(): Double? {
        return amount
    }

    fun getExtra_charge(): ExtraChargeInfoOrder? {
        return extra_charge
    }

}
