/*
 * Wraps a list of FamilyMember entries in result, which is null until set, and extends nothing.
 */
package com.valvilio.android.customer.profile.service.model.response.family

import com.valvilio.android.customer.profile.service.enitites.FamilyMember

class ResponseFamilyList {

    var result: List<FamilyMember>? = null
}
