/*
 * Wraps one FamilyMember in result and, unlike the AbstractResponse subclasses here, extends
 * nothing.
 */
package com.valvilio.android.customer.profile.service.model.response.family

import com.valvilio.android.customer.profile.service.enitites.FamilyMember

class ResponseAddFamily {

    var result: FamilyMember? = null
}
