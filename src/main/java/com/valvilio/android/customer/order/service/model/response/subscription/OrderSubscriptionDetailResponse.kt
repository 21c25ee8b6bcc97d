/*
 * Carries an OrderSubscriptionDetail in result, alongside whatever AbstractResponse adds; result
 * starts as null.
 */
package com.valvilio.android.customer.order.service.model.response.subscription

import com.valvilio.android.customer.base.service.AbstractResponse

class OrderSubscriptionDetailResponse: AbstractResponse() {
    var result: OrderSubscriptionDetail? = null
}
