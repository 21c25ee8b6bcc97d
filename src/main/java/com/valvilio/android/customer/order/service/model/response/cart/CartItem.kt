/*
 * Mutable cart line item whose properties all start as null.
 */
package com.valvilio.android.customer.order.service.model.response.cart

import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.lab.service.model.common.IndividualTestDetail

/**
 * This is a plain class rather than a data class, so equals compares references and there is no
 * copy.
 */
class CartItem {
    var expectedTat: Double? = null
    var finalPrice: PriceDetails? = null
    var sampleName: String? = null
    var itemId: String? = null
    var itemType: String? = null
    var itemName: String? = null
    var tests: List<IndividualTestDetail>? = null
}
