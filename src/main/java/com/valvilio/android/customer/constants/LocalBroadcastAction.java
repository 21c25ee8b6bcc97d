/*
 * Action strings for in-app broadcasts; senders and receivers must use the same value for a
 * broadcast to match.
 */
package com.valvilio.android.customer.constants;

public interface LocalBroadcastAction {
    String ACTION_LOGOUT = "action_logout";
    String ACTION_APP_UPDATE = "action_app_update";
    String ACTION_NEW_NOTIFICATION = "newNotification";
    String ACTION_SYNC_FCM_TOKEN = "syncFCMToken";
}
