/*
 * Zero-based tab positions for the profile form, self first, then someone else.
 */
package com.valvilio.android.customer.constants;

public interface ProfileFormTabs {
    int TAB_SELF = 0;
    int TAB_SOMEONE_ELSE = 1;
}
