/*
 * Extends AbstractResponse and holds a ResponseOTPRequest in result, which is null until set.
 */
package com.valvilio.android.customer.profile.service.model.response.otp

import com.valvilio.android.customer.base.service.AbstractResponse

class ResponseOTPRequestWrapper : AbstractResponse() {

    var result: ResponseOTPRequest? = null
}
