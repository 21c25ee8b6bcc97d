/*
 * Holds a city id and name, which default to "1" and "Bengaluru" when they are left out.
 */
package com.valvilio.android.customer.profile.service.model.response.profile.relation

data class City(
    val id: String = "1",
    val defaultCityName: String = "Bengaluru"
)
