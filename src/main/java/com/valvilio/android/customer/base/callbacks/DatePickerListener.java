/*
 * Callback that receives a selected date as an already formatted String.
 */
package com.valvilio.android.customer.base.callbacks;

public interface DatePickerListener {
    void onDateSelected(String date);
}
