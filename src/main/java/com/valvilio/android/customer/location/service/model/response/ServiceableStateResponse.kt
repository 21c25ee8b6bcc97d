/*
 * Carries a nullable ServiceableStateModel and, unlike AvailableCentreResponse, does not extend
 * AbstractResponse.
 */
package com.valvilio.android.customer.location.service.model.response

import com.valvilio.android.customer.location.service.model.common.ServiceableStateModel

class ServiceableStateResponse {
    var result: ServiceableStateModel? = null
}
