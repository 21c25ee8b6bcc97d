/*
 * Adapter callback that sends untyped data with a type string, optionally with a position.
 */
package com.valvilio.android.customer.base.callbacks;

public interface AdapterTypeResponseListener {
    void OnAdapterTypeResponseListener(Object data, String type);
    void OnAdapterTypeResponseListener(Object data, String type, int position);
}
