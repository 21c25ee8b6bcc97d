/*
 * Extends AbstractResponse with a User in result, which stays null until a value is set.
 */
package com.valvilio.android.customer.profile.service.model.response.otp

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.profile.service.enitites.User

class ResponseOTPVerifyWrapper : AbstractResponse() {

    var result: User? = null
}
