/*
 * Immutable data holder pairing a nullable force_update flag with a nullable version_code;
 * equality compares both.
 */
package com.valvilio.android.customer.base.service.model

data class AppRemoteConfig(
    val force_update: Boolean?,
    val version_code: Int?
)
