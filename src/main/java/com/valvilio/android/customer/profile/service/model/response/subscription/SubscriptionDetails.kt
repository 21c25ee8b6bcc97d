/*
 * Pairs a subscription Plan with a UserSubscriptinPlan, and either one may be null.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription

import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.Plan
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptinPlan

class SubscriptionDetails{
    /**
     * With private setters, other code can read both properties but cannot assign them.
     */
    var plan: Plan? = null
        private set
    var subscription: UserSubscriptinPlan? = null
        private set
}
