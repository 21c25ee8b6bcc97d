package com.valvilio.android.customer.order.service.model.response.payment

/**
 * Paytm credentials. Paytm checkout is not wired, so no field is read.
 */
class PaytmDetails
