/*
 * Holds one nullable flag that tells whether an OTP check passed.
 */
package com.valvilio.android.customer.profile.service.model.response.profile

class EmailVerification {
    var isOTPVerified: Boolean? = null
}
