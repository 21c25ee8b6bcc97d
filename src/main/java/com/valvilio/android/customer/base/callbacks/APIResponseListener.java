package com.valvilio.android.customer.base.callbacks;

/**
 * An interface for listening for API responses. The data object represents the response from the API.
 */
public interface APIResponseListener<T> {
    void onSuccess(String source, T data);
    /**
     * Argument order differs from onSuccess: the source comes last here.
     */
    void onError(String errorMessage, int code, String source);
}
