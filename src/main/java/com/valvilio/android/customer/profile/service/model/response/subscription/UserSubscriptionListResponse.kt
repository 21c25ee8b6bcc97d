/*
 * Extends AbstractResponse with a nullable list of UserSubscriptionDetail entries.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptionDetail

class UserSubscriptionListResponse : AbstractResponse() {
    /**
     * The list and each entry in it may be null, so callers check both before use.
     */
    var result: List<UserSubscriptionDetail?>? = null
}
