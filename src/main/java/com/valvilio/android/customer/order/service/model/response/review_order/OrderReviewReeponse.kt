/*
 * Outer response wrapper; result is null until set and has a public setter.
 */
package com.valvilio.android.customer.order.service.model.response.review_order

class OrderReviewReeponse {
    var result: OrderReview? = null
}
