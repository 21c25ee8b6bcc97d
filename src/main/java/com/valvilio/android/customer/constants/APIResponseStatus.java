/*
 * Response status codes: 401 is the HTTP unauthorized code, while 40001 lies outside the
 * three-digit HTTP range.
 */
package com.valvilio.android.customer.constants;

public interface APIResponseStatus {

    int ERROR_INTERNET_CONNECTION = 40001;
    int STATUS_INVALID_CREDENTIALS = 401;

}
