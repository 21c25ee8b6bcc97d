/*
 * Extends AbstractResponse with a nullable signup Result that holds the id and the OTP flag.
 */
package com.valvilio.android.customer.profile.service.model.response.signup

import com.valvilio.android.customer.base.service.AbstractResponse

class SignupResponse: AbstractResponse() {
    var result: Result? = null
}
