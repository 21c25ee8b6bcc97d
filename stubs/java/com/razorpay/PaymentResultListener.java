// Stand-in for Razorpay's PaymentResultListener (com.razorpay): the result callbacks of a checkout.
package com.razorpay;

public interface PaymentResultListener {

    void onPaymentSuccess(String razorpayPaymentId);

    void onPaymentError(int code, String response);
}
