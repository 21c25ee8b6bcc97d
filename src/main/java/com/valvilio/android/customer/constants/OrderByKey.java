/*
 * Sort strings in field:direction form, with 1 or -1 as the direction.
 */
package com.valvilio.android.customer.constants;

public interface OrderByKey {
    String ORDER_BY_POPULARITY_ASC = "popularityOrder:-1";
    String ORDER_BY_POPULARITY_DESC = "popularityOrder:1";
}
