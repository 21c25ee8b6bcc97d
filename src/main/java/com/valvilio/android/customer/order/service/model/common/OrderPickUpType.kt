/*
 * Pickup mode of an order; OrderDetail treats only atHome == true as a home visit.
 */
package com.valvilio.android.customer.order.service.model.common

class OrderPickUpType {
    var atHome : Boolean? = null
    var cecId : String? = null
}
