/*
 * Address category strings; the mixed capitalisation is part of each value.
 */
package com.valvilio.android.customer.constants;

public interface AddressType {
    String ADDRESS_HOME_COLLECTION = "city";
    String ADDRESS_HOME = "Home";
    String ADDRESS_OFFICE = "Office";
    String ADDRESS_OTHERS = "Other";
    String ADDRESS_CENTRE = "centre";
}
