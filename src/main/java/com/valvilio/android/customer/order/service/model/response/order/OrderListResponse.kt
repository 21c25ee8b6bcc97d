/*
 * Like OrderDetailResponse, but result is a nullable List of OrderDetail, so callers must handle
 * both null and an empty list.
 */
package com.valvilio.android.customer.order.service.model.response.order

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.order.service.model.common.OrderDetail

class OrderListResponse : AbstractResponse() {
    var result:List<OrderDetail>? = null

}
