/*
 * Holds one FeedbackTags result, null until assigned; unlike the order responses, it does not
 * extend AbstractResponse.
 */
package com.valvilio.android.customer.order.service.model.response.order

class FeedbackTagsResponse {
    var result: FeedbackTags? = null
}
