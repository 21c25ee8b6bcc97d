package com.valvilio.android.customer.order.service.model.response.order

/**
 * The reasons offered for a bad rating; the picked ones go back as the feedback tags.
 */
class FeedbackTags {
    var tags: List<String>? = null
        private set
}
