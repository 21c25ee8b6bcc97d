/*
 * Extends AbstractResponse and carries a ForgotPasswordResult in result, which is null until set.
 */
package com.valvilio.android.customer.profile.service.model.response

import com.valvilio.android.customer.base.service.AbstractResponse

class ResponseForgotPassword : AbstractResponse() {

    var result: ForgotPasswordResult? = null
}
