/*
 * Carries the sign-up fields, and any of them may be null.
 */
package com.valvilio.android.customer.profile.service.model.request

data class SignupRequest(
    var email: String?,
    var phone: String?,
    var DOB: String?,
    var firstName: String?,
    var lastName: String?,
    var gender: String?,
    var password: String?
)
