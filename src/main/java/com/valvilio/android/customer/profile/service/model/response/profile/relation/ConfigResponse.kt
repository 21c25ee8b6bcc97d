/*
 * Extends AbstractResponse with a nullable AppConfig that holds the defaults and the relationship
 * names.
 */
package com.valvilio.android.customer.profile.service.model.response.profile.relation

import com.valvilio.android.customer.base.service.AbstractResponse

class ConfigResponse: AbstractResponse() {
    var result: AppConfig? = null
}
