/*
 * Strings naming the two kinds of discount, subscription or coupon.
 */
package com.valvilio.android.customer.constants;

public interface DiscountType {
    String SUBSCRIPTION = "subscription";
    String COUPON = "coupon";
}
