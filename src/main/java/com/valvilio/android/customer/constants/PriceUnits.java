/*
 * Rupee sign for display and the ISO currency code INR for server values.
 */
package com.valvilio.android.customer.constants;

public interface PriceUnits {
    String PRICE_UNIT_RUPEE = "\u20B9";
    String SERVER_PRICE_UNIT_RUPEE = "INR";
}
