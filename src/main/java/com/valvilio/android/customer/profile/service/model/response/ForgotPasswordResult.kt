/*
 * Holds the single success string that ResponseForgotPassword carries in its result.
 */
package com.valvilio.android.customer.profile.service.model.response

data class ForgotPasswordResult(val success: String)
