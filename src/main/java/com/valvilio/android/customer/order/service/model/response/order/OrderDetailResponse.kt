/*
 * Adds a single OrderDetail result to whatever AbstractResponse carries; result stays null until
 * it is set.
 */
package com.valvilio.android.customer.order.service.model.response.order

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.order.service.model.common.OrderDetail

class OrderDetailResponse : AbstractResponse() {
    var result:OrderDetail? = null
}
