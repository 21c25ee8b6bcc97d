/*
 * Holds a subscription's id, name, type and assets, each nullable and starting as null.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription

import com.valvilio.android.customer.order.service.model.response.subscription.SubscriptionAsset

class UserSubscriptinPlan {
    /**
     * Setters are private, so code outside this class can read these properties but never assign
     * them.
     */
    var assets: List<SubscriptionAsset>? = null
        private set

    var id: Int? = null
        private set

    var name: String? = null
        private set

    var subscription_type: String? = null
        private set
}
