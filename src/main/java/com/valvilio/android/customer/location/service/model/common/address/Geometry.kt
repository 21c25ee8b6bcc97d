package com.valvilio.android.customer.location.service.model.common.address

/**
 * Latitude and longitude in degrees. The defaults give Gson a no-argument constructor.
 */
class Geometry(
    val lat: Double? = null,
    val lng: Double? = null
)
