/*
 * Tab positions starting at zero, where TAB_COUNT equals the number of tabs listed.
 */
package com.valvilio.android.customer.constants;

public interface HomeTabs {
    int TAB_HOME = 0;
    int TAB_TESTS = 1;
    int TAB_PROFILE = 2;
    int TAB_HELP = 3;
    int TAB_COUNT = 4;
}
