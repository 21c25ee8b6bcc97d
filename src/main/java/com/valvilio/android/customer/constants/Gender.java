/*
 * Gender strings in single-letter lower-case and full capitalised forms.
 */
package com.valvilio.android.customer.constants;

public interface Gender {
    String M = "m";
    String F = "f";
    String MALE = "Male";
    String FEMALE = "Female";
}
