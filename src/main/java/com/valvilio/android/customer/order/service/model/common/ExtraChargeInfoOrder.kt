package com.valvilio.android.customer.order.service.model.common

import com.valvilio.android.customer.order.service.model.response.review_order.ExtraCharge

/**
 * The extra charge on an order's bill is the same entity as the review's ExtraCharge.
 */
typealias ExtraChargeInfoOrder = ExtraCharge
