package com.valvilio.android.customer.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.valvilio.android.customer.R

/**
 * Helper class to manage notification channels, and create notifications.
 */
class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {
      /**
       * Get the notification manager.
       *
       * Utility method as this helper works with it a lot.
       */
      private val manager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      }

      /**
       * Register the channel with the system.
       */
      init {
        // NotificationChannel exists only from API 26 (O), so older devices skip channel
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          val notificationChannel = NotificationChannel(
              PRIMARY_CHANNEL, getString(R.string.noti_channel_default),
              NotificationManager.IMPORTANCE_HIGH
          )
          notificationChannel.lightColor = Color.GREEN
          notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE


          // Registering an id that already exists does not reset importance or other settings the
          // user has changed.
          manager?.createNotificationChannel(notificationChannel)
        }
      }

      /**
       * Send a notification.
       *
       * @param notificationBuilder The builder to build the notification with.
       */
      fun notify(notificationBuilder: NotificationCompat.Builder) {
        val ln = notificationBuilder.build()
        // Set on the built notification as well, so a builder that never called setAutoCancel is
        // still dismissed on tap.
        ln.flags = ln.flags or Notification.FLAG_AUTO_CANCEL
        // Each call gets a fresh id, so notifications stack instead of replacing each other. Two
        // calls in the same millisecond share an id, and the later one replaces the earlier.
        val id = SystemClock.uptimeMillis().toInt()
        manager.notify(id, ln)
      }

      /**
       * Get the small icon for this app
       *
       * @return The small icon resource id
       */
      private val smallIcon: Int
        private get() = R.mipmap.ic_stat_notification

      /**
       * Get the large icon for this app
       *
       * @return The large icon resource id
       */
      private val largeIcon: Int
        private get() = R.mipmap.ic_launcher_round

      /**
       * Build a notification.
       *
       * Sets the title, text, small and large icon of the notification.
       *
       * @param title  The title of the notification
       * @param body  The body text of the notification
       * @return A ready-to-display notification
       */
      fun getDefaultNotification(
        title: String,
        body: String
      ): NotificationCompat.Builder {

        var notificationCompatBuilder: NotificationCompat.Builder;
        // On O and later, importance comes from the channel. Older devices have no channel, so
        // priority HIGH is set on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           notificationCompatBuilder =
                   NotificationCompat.Builder(applicationContext, PRIMARY_CHANNEL);

        } else {
          notificationCompatBuilder = NotificationCompat.Builder(applicationContext).setPriority(
              NotificationCompat.PRIORITY_HIGH);
        }

        return notificationCompatBuilder.setContentTitle(title).setContentText(body)  // required
            .setSmallIcon(this.smallIcon).setStyle(
                NotificationCompat.BigTextStyle().bigText(body)
            ).setLargeIcon(
                BitmapFactory.decodeResource(this.resources, this.largeIcon)
            ).setAutoCancel(true)

      }

      /**
       * Both the init registration and the builder use this id. A new value creates a second
       * channel, and the old one stays registered with its settings.
       */
      companion object {
        /**
         * The id of the channel.
         */
        val PRIMARY_CHANNEL: String = "default"
      }
    }
