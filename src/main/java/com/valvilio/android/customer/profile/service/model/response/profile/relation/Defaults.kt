/*
 * Wraps a nullable default City inside the app configuration.
 */
package com.valvilio.android.customer.profile.service.model.response.profile.relation

data class Defaults(
    val city: City?
)
