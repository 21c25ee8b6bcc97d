/*
 * Groups a sample's barcode with the test ids it covers.
 */
package com.valvilio.android.customer.order.service.model.common

import com.google.gson.annotations.SerializedName
import com.valvilio.android.customer.lab.service.model.common.SampleType

class SampleDetail {

    var testIds: List<String>? = null
    var barCode: String? = null

    /**
     * Gson skips transient fields by default, which leaves this out of JSON in both directions.
     */
    @Transient
    @SerializedName("sample")
    var sampleDetail: SampleType? = null

}
