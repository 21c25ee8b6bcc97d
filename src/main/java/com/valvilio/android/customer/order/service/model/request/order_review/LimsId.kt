/*
 * Carries a patient reference by its LIMSId value, which stays null until set.
 */
package com.valvilio.android.customer.order.service.model.request.order_review

class LimsId(
    var LIMSId: String? = null
)
