/*
 * Describes one package or test in an order, with base and final prices, a sample name and the
 * individual tests it covers. Most fields can only be read from outside the class.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.lab.service.model.common.IndividualTestDetail

class OrderItem {
    var basePrice: PriceDetails? = null
        private set
    var expectedTat: Double? = null
        private set
    var finalPrice: PriceDetails? = null
        private set
    var id: String? = null
        private set
    var name: String? = null
        private set
    var sampleName: String? = null
        private set
    /**
     * Unlike the other fields, this one has a public setter, so callers can change testType after
     * the object is built.
     */
    var testType: String? = null
    var tests: List<IndividualTestDetail>? = null
        private set
}
