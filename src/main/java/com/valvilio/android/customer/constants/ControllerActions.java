/*
 * Integer codes for the four HTTP verbs, numbered one to four.
 */
package com.valvilio.android.customer.constants;

public interface ControllerActions {
    int ACTION_GET = 1;
    int ACTION_POST = 2;
    int ACTION_PUT = 3;
    int ACTION_DELETE = 4;
}
