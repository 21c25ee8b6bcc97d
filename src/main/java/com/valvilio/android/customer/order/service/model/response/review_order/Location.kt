/*
 * Says where an order is served by address, id and type, all read-only from outside the class.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

class Location {
    var address: Address? = null
        private set
    var id: String? = null
        private set
    var type: String? = null
        private set
}
