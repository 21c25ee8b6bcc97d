package com.valvilio.android.customer.profile.service.model.request

/**
 * Body of patient/email-verify. No caller builds one, so it has no fields yet.
 */
class VerifyPatientEmailRequest
