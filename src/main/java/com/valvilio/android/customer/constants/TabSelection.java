/*
 * Tab selection keys; the tests value equals TestType.TEST_INDIVIDUAL.
 */
package com.valvilio.android.customer.constants;

public interface TabSelection {
    String TAB_SELECTION_HEALTH_PACKAGE = "package";
    String TAB_SELECTION_TESTS = "individual-test";
}
