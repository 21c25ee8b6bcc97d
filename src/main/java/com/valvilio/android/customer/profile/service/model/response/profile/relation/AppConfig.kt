/*
 * Groups the default settings with a nullable list of relationship names whose entries may be
 * null.
 */
package com.valvilio.android.customer.profile.service.model.response.profile.relation

data class AppConfig(
    val defaults: Defaults?,
    val familyMemberRelationshipList: List<String?>?
)
