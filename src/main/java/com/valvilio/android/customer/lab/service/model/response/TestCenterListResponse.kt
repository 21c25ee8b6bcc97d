/*
 * Nullable list of CECModel results, without the AbstractResponse base the other response types
 * extend.
 */
package com.valvilio.android.customer.lab.service.model.response

import com.valvilio.android.customer.location.service.model.common.address.CECModel

class TestCenterListResponse {
    var result: List<CECModel>? = null
}
