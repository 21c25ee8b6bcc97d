/*
 * Gson maps the JSON keys file1 and file2 to these two URL fields.
 */
package com.valvilio.android.customer.profile.service.model.response.file

import com.google.gson.annotations.SerializedName

class FileDetails {

    @SerializedName("file1")
    var file1Url: String? = null

    @SerializedName("file2")
    var file2Url: String? = null

}
