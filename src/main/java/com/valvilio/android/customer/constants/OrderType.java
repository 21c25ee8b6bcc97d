/*
 * Order type strings; the centre and home pairs each hold two different values, so they are not
 * interchangeable.
 */
package com.valvilio.android.customer.constants;

public interface OrderType {
    String TYPE_ORDER = "order";

    String ORDER_TYPE_CENTER = "centre";
    String ORDER_TYPE_CENTRE_BOOKING = "center";
    String ORDER_TYPE_HOME_COLLECTION = "home_collection";
    String ORDER_TYPE_HOME_BOOKING = "home";
}
