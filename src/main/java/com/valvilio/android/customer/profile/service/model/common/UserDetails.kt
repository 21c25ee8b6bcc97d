package com.valvilio.android.customer.profile.service.model.common

/**
 * Account contact details; any field may be null.
 */
class UserDetails {
    var id: String? = null
        private set
    var name: String? = null
        private set
    var email: String? = null
        private set
    var phone: String? = null
        private set
    var image: Photo? = null
        private set
}
