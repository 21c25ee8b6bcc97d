/*
 * Shared values for building HTTP requests: a connect timeout in seconds, the form field name for
 * file uploads, header names, and the values sent for the source and accepted content types.
 */
package com.valvilio.android.customer.constants;

public interface APIRequestFragments {

    int CONNECT_TIMEOUT_SECS = 30;

    String KEY_FILE_UPLOAD = "file";

    String HEADER_CONTENT_TYPE = "Content-Type";
    String HEADER_AUTHORIZATION = "Authorization";
    String HEADER_DEVICE_TYPE = "device-type";
    String HEADER_SOURCE = "X-UA-Source";
    String HEADER_SOURCE_ANDROID = "hh_android_customer";
    String HEADER_APP_VERSION = "X-UA-Version";
    String RESPONSE_TYPE_JSON = "application/json";
    String RESPONSE_ALL_TYPE = "application/json, text/plain, */*";
}
