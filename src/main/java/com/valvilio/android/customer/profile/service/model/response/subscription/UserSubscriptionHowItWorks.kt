/*
 * Extends AbstractResponse with a nullable HowItWorks result that code outside the class cannot
 * reassign.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription

import com.valvilio.android.customer.base.service.AbstractResponse

class UserSubscriptionHowItWorks: AbstractResponse() {
    var result: HowItWorks? = null
        private set
}
