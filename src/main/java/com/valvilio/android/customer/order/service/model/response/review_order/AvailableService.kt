/*
 * Describes one service offered when reviewing an order, with a code, a name and both a base and a
 * final price.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

import com.valvilio.android.customer.base.service.model.PriceDetails

class AvailableService {
    var basePrice: PriceDetails? = null
        private set

    var code: String? = null
        private set

    var finalPrice: PriceDetails? = null
        private set

    var id: Int? = null
        private set

    /**
     * This is the only field with a public setter, so callers can toggle selection; it starts as
     * false.
     */
    var isSelected = false

    var name: String? = null
        private set

    var requires_user_selection: Boolean? = null
        private set

}
