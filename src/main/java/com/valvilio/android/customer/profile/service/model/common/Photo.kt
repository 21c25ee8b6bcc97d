/*
 * Holds a media URL, media type and thumbnail URL, each null until set.
 */
package com.valvilio.android.customer.profile.service.model.common

class Photo {

    var mediaUrl: String? = null
    var mediaType: String? = null
    var thumbURL: String? = null
}
