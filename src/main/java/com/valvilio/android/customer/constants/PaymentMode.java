/*
 * Lower-case payment mode identifiers covering cash on delivery, two payment gateways, wallet, net
 * banking and card.
 */
package com.valvilio.android.customer.constants;

public interface PaymentMode {
    String PAY_MODE_COD = "cod";
    String PAY_MODE_RAZORPAY = "razorpay";
    String PAY_MODE_PAYTM = "paytm";
    String PAY_MODE_HUMAIN_WALLET = "wallet";


    String PAY_MODE_NET_BANKING = "netbanking";
    String PAY_MODE_CARD = "card";
}
