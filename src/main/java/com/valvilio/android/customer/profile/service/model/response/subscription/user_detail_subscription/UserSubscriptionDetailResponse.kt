/*
 * A response whose result carries one UserSubscriptionDetail, or null when no result is set.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription

import com.valvilio.android.customer.base.service.AbstractResponse

class UserSubscriptionDetailResponse : AbstractResponse() {
    var result: UserSubscriptionDetail? = null
}
