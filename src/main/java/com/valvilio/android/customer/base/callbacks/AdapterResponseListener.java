/*
 * Callback through which an adapter passes one untyped result to its listener.
 */
package com.valvilio.android.customer.base.callbacks;

public interface AdapterResponseListener {
    void onAdapterResponded(Object data);
}
