/*
 * Integer action codes from 101 to 113, one per action, passed along to tell a screen which flow
 * to run; the numbers 101 to 103 also appear in RequestCodes, so a number alone cannot tell the
 * two sets apart.
 */
package com.valvilio.android.customer.constants;

/**
 * This interface provides implementation for Various fragments or actions constants
 */
public interface RequestAction {
    int ACTION_LOGIN = 101;
    int ACTION_SIGN_UP = 102;
    int ACTION_GEOCODE = 103;
    int ACTION_SET_LOCATION = 104;
    int ACTION_PLACE_NEW_ORDER = 105;
    int ACTION_OPEN_ORDER_FLOW = 106;
    int ACTION_OPEN_SEARCH_FLOW = 107;
    int ACTION_OPEN_NOTIFICATION_FLOW = 108;
    int ACTION_OPEN_CART_FLOW = 109;
    int ACTION_OPEN_CEC = 110;
    int ACTION_OPEN_HOME = 111;
    int ACTION_CHOOSE_DIFFERENT_ORDER_LOCATION = 112;
    int ACTION_EDIT_ORDER_LOCATION = 113;
}
