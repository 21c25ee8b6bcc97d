/*
 * Zero-based tab positions, home appointment first, then centre appointment.
 */
package com.valvilio.android.customer.constants;

public interface TestLocationTabs {
    int TAB_HOME_APPOINTMENT = 0;
    int TAB_CEC_APPOINTMENT = 1;
}
