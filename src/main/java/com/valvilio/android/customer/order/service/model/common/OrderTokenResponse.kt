/*
 * Response wrapper that extends AbstractResponse and carries a single Token in result, null when
 * absent.
 */
package com.valvilio.android.customer.order.service.model.common

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.profile.service.enitites.Token

class OrderTokenResponse : AbstractResponse() {
    var result: Token? = null
}
