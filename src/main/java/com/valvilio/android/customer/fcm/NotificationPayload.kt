/*
 * Gson model of a notification's nested data: its id, type and body. notificationTitle binds by
 * its own property name.
 */
package com.valvilio.android.customer.fcm

import com.google.gson.annotations.SerializedName

class NotificationPayload {
    @SerializedName("id")
    var payloadId: String? = null

    @SerializedName("type")
    var notificationType: String? = null

    @SerializedName("notificationBody")
    var notificationDescription: String? = null


    var notificationTitle: String? = null

}
