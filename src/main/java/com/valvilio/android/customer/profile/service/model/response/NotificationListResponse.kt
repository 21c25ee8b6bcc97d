/*
 * Extends AbstractResponse with a list of NotificationDetail entries in result, which is null
 * until set, unlike an empty list.
 */
package com.valvilio.android.customer.profile.service.model.response

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.fcm.NotificationDetail

class NotificationListResponse : AbstractResponse() {

    var result: List<NotificationDetail>? = null
}
