/*
 * Wraps a FileDetails in result, which stays null until set.
 */
package com.valvilio.android.customer.profile.service.model.response.file

class FileUploadResponse {

    var result: FileDetails? = null
}
