/*
 * Reports validation success, or failure with string-keyed error data.
 */
package com.valvilio.android.customer.order.callbacks

interface CustomRazorpayValidationListener {
    fun onValidationSuccessFul()
    fun onValidationFailed(errorData: MutableMap<String, String>)
}
