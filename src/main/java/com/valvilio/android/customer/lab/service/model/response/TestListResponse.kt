/*
 * Response model whose result holds a nullable list of TestDetail entries for paged listings.
 */
package com.valvilio.android.customer.lab.service.model.response

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.lab.service.model.common.TestDetail

class TestListResponse : AbstractResponse() {
    var result: List<TestDetail>? = null
}
