package com.valvilio.android.customer.constants;

/**
 * This class contains default values
 */
public interface ConfigDefaults {

    /**
     * The id is a string, and it must stay paired with cityName.
     */
    String cityId = "1"; // Bangalore
    String cityName = "Bengaluru";
}
