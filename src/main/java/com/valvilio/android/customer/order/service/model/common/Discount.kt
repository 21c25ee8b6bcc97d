/*
 * Mutable discount holder: savings as PriceDetails, a type and code, and a Subscription in meta;
 * each starts null.
 */
package com.valvilio.android.customer.order.service.model.common

import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.order.service.model.response.subscription.Subscription

class Discount {

    var savings: PriceDetails? = null
    var type:String?=null
    var code: String? = null
    var meta: Subscription?=null
}
