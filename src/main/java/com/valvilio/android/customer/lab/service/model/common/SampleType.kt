/*
 * Gson model that maps the JSON "sample_type" field onto sampleName.
 */
package com.valvilio.android.customer.lab.service.model.common

import com.google.gson.annotations.SerializedName

class SampleType {
    @SerializedName("sample_type")
    var sampleName: String? = null
}
