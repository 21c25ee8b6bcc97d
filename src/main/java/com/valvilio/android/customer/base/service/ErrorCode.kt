/*
 * Mutable holder for a nullable integer code, null until something assigns it.
 */
package com.valvilio.android.customer.base.service

class ErrorCode {
    var code: Int? = null
}
