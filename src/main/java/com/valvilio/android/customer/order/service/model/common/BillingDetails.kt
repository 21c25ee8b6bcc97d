/*
 * Mutable holder for a bill's status, two ids, coupon and extra charges; every field starts null.
 */
package com.valvilio.android.customer.order.service.model.common

import com.valvilio.android.customer.order.service.model.response.order.Coupon

class BillingDetails {

    var bill_status: String? = null
    var bill_id: String? = null
    var custom_bill_id: String? = null
    var coupon_code: Coupon? = null
    var extra_charges: List<ExtraChargesOrderDetail>?=null
}
