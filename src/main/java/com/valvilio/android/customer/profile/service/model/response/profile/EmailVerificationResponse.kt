/*
 * Extends AbstractResponse with a nullable EmailVerification result that carries the OTP flag.
 */
package com.valvilio.android.customer.profile.service.model.response.profile

import com.valvilio.android.customer.base.service.AbstractResponse

class EmailVerificationResponse: AbstractResponse() {
    var result: EmailVerification? = null
}
