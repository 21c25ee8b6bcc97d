/*
 * Carries the order address sent with a review request.
 */
package com.valvilio.android.customer.order.service.model.request.order_review

/**
 * Not com.google.android.gms LocationRequest.
 */
class LocationRequest {
    var address: AddressRequest? = null
}
