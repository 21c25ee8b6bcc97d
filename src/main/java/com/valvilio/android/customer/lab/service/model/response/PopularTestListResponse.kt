/*
 * Response model whose result holds a nullable list of popular TestDetail entries.
 */
package com.valvilio.android.customer.lab.service.model.response

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.lab.service.model.common.TestDetail

class PopularTestListResponse : AbstractResponse() {
    var result: List<TestDetail>? = null
}
