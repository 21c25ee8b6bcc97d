/*
 * Holds the signup outcome: a nullable id and a nullable flag for whether an OTP was sent.
 */
package com.valvilio.android.customer.profile.service.model.response.signup

data class Result(
    var id: String?,
    var otpSent: Boolean?
)
