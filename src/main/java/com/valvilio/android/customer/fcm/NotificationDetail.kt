/*
 * Gson model of one notification record; it maps the JSON keys to these properties and parses the
 * nested notificationData object into a NotificationPayload.
 */
package com.valvilio.android.customer.fcm

import com.google.gson.annotations.SerializedName

class NotificationDetail {
  @SerializedName("id")
  var notificationId: String? = null

  @SerializedName("notificationBody")
  var notificationDescription: String? = null

  @SerializedName("createdAt")
  var notificationTimestamp: Long = 0

  @SerializedName("status")
  var notificationStatus: String? = null

  @SerializedName("notificationData")
  var notificationPayload: NotificationPayload? = null

  /**
   * These two have no SerializedName, so Gson matches them by property name.
   */
  var notificationTitle: String? = null
  var notificationImageURL: String? = null

}
