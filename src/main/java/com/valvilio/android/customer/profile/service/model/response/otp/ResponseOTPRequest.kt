package com.valvilio.android.customer.profile.service.model.response.otp

/**
 * The app only checks that this result is present, so no field is read.
 */
class ResponseOTPRequest
