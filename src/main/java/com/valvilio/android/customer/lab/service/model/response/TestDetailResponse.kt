/*
 * Response model whose result is one nullable TestDetail, on the AbstractResponse base.
 */
package com.valvilio.android.customer.lab.service.model.response

import com.valvilio.android.customer.base.service.AbstractResponse
import com.valvilio.android.customer.lab.service.model.common.TestDetail

class TestDetailResponse : AbstractResponse() {
    var result: TestDetail? = null
}
