package com.valvilio.android.customer.base.service.model

/**
 * An amount with its unit, e.g. 499.0 "INR"; the unit goes through Utils.getPriceUnit.
 */
class PriceDetails {
    var value: Double? = null
    var unit: String? = null
}
