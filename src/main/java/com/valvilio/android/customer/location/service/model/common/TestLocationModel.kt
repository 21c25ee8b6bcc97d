/*
 * Bundles a collection centre, a home address and the order pickup type so they travel together as
 * one test location choice.
 */
package com.valvilio.android.customer.location.service.model.common

import com.valvilio.android.customer.location.service.model.common.address.CECModel
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.order.service.model.common.OrderPickUpType

class TestLocationModel {
    var cecModel: CECModel? = null
    var homeAddress: HomeAddress? = null
    var orderPickUpType: OrderPickUpType? = null
}
