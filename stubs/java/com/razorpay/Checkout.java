// Stand-in for Razorpay Checkout (com.razorpay): no gateway here, so every checkout ends unpaid (a payment error).
package com.razorpay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Checkout {

    private static final int UNPAID = 0;

    public static void preload(Context context) {
    }

    public void setKeyID(String keyId) {
    }

    public void setImage(int drawableResId) {
    }

    /**
     * Reports a payment error to the activity, later on the main thread, when it listens for
     * results; no path here reports a success.
     */
    public void open(Activity activity, JSONObject options) {
        if (activity instanceof PaymentResultListener) {
            PaymentResultListener listener = (PaymentResultListener) activity;
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onPaymentError(UNPAID, "Payment gateway not available"));
        }
    }
}
