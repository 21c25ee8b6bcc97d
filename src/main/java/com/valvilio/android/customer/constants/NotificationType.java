/*
 * Integer notification type codes, not contiguous; a received code that matches none of them has
 * no named constant here.
 */
package com.valvilio.android.customer.constants;

public interface NotificationType {
    int NOT_TYPE_ORDER_CONFIRMED = 1;
    int NOT_TYPE_REPORT_READY = 10;
    int NOT_TYPE_PAYMENT_FAILURE = 11;
    int NOT_TYPE_DEBIT_AGAINST_ORDER = 15;
    int NOT_TYPE_DEPARTMENT_REPORT_READY = 31;
    int NOT_TYPE_CEC_ORDER_REMINDER = 32;
    int NOT_TYPE_CEC_ORDER_CONFIRMED = 33;
}
