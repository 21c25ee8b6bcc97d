/*
 * Holds the non-null title and content text of one how-it-works entry.
 */
package com.valvilio.android.customer.profile.service.model.response.subscription

data class HowItWorks (
    val content: String,
    val title: String
)
