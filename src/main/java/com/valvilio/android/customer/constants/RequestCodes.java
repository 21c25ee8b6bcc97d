/*
 * Request codes 100 to 103, used to match results to the requests that produced them.
 */
package com.valvilio.android.customer.constants;

public interface RequestCodes {
    int PERMISSION_LOCATION = 100;
    int LOCATION_PREDICTION_ADAPTER = 101;
    int REQ_PAYMENT = 102;
    int REQ_CODE_SEARCH_SEPARATION = 103;
}
