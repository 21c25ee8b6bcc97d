/*
 * String keys for list filters, one reset key alongside three content kinds.
 */
package com.valvilio.android.customer.constants;

public interface FilterTypes {
    String FILTER_HEALTH_PACKAGE = "health_package";
    String FILTER_TESTS = "com/valvilio/android/customer/lab";
    String FILTER_REPORTS = "reports";
    String FILTER_RESET = "resetFilter";
}
