/*
 * Pairs one extra charge's details with its amount; both start null.
 */
package com.valvilio.android.customer.order.service.model.common

class ExtraChargesOrderDetail {
    var extra_charge: ExtraChargeInfoOrder? = null
    var amount:Double?=null

}
