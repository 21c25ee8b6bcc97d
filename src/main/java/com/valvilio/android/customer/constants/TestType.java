/*
 * Item type strings; the test kinds use hyphenated values while extra charges uses an underscore,
 * so values must match exactly.
 */
package com.valvilio.android.customer.constants;

public interface TestType {
    String TEST_HEALTH_PACKAGE = "health-package";
    String TEST_INDIVIDUAL = "individual-test";
    String TEST_GROUP = "group-test";
    String TEST_COMBINED = "combined-test";
    String EXTRA_CHARGES = "extra_charges";
    String ITEM_SUBSCRIPTION = "subscription";
}
