/*
 * Turns Firebase Cloud Messaging pushes into local notifications and records token refreshes. A
 * message with a non-empty data map is serialized to JSON, parsed into a NotificationPayload and
 * shown through NotificationHelper, and tapping it opens MainActivity with the raw JSON attached.
 * A new token is saved in Prefs, marked as not yet synced, and announced through a local broadcast
 * so a listener inside the app can upload it.
 */
package com.valvilio.android.customer.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.home.view.ui.SplashActivity;
import com.valvilio.android.customer.utils.JsonUtils;
import com.valvilio.android.customer.utils.Prefs;

import java.util.Objects;

public class FCMMessagingService extends FirebaseMessagingService {
    private final String TAG = FCMMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Guards the override against a null message before getData() is read.
        if (remoteMessage == null) {
            return;
        }

        // check if the message contains data.
        if (remoteMessage.getData().size() > 0) {
            // Parsing Data and showing in Notification bar from background and foreground.
            handleNotificationReceived((JsonUtils.jsonify(remoteMessage.getData())));
        }
    }


    private void handleNotificationReceived(String data) {
        NotificationHelper notificationHelper = new NotificationHelper(this);

        NotificationCompat.Builder notificationBuilder;

        // When objectify yields null, the method ends without showing anything.
        NotificationPayload payload = (NotificationPayload) JsonUtils.objectify(data, NotificationPayload.class);

        if (payload != null) {
            // Title and description are required: requireNonNull throws NullPointerException when
            // either is null, so no notification is built.
            notificationBuilder = notificationHelper.getDefaultNotification(Objects.requireNonNull(payload.getNotificationTitle()), Objects.requireNonNull(payload.getNotificationDescription()));

            Intent resultIntentHome = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            // The extra holds the full original JSON text, so the opened screen sees every data
            // field, not only those mapped into NotificationPayload.
            bundle.putString("argInAppNotification", data);
            resultIntentHome.putExtras(bundle);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(SplashActivity.class);

            // FLAG_ONE_SHOT lets this PendingIntent be sent only once. The request code follows the
            // payload, so each notification keeps its own extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, data.hashCode(), resultIntentHome, PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder.setContentIntent(resultPendingIntent);

            notificationHelper.notify(notificationBuilder);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // Both preferences are written before the broadcast, so a receiver reading Prefs already
        // sees the new token and the unsynced flag.
        Prefs.setPrefs("FCMToken", s);
        Prefs.setPrefs("isFCMTokenSynced", false);

        // The action string must match the one the in-app receiver registers for, or the sync
        // request goes unheard.
        Intent intent = new Intent("syncFCMToken");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
