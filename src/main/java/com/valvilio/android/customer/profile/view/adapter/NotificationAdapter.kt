/*
 * Renders notifications as rows with an icon chosen by type, a title, a body and a relative time,
 * and reports taps back as the row's position. updateList stores the list and redraws all rows.
 * Until updateList is first called, the list is null and nothing is shown. Each created row gets
 * the adapter as its click listener, onBindViewHolder tags the row with its position, and onClick
 * passes that Int to onAdapterResponded, which leaves the caller to look up the item.
 */
package com.valvilio.android.customer.profile.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.fcm.NotificationDetail
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils

class NotificationAdapter(
    private val context: Context,
    private val listener: AdapterResponseListener
) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>(), View.OnClickListener {
    /**
     * Null until updateList runs, and getItemCount maps null to zero.
     */
    private var listNotification: List<NotificationDetail>? = null

    fun updateList(list: List<NotificationDetail>) {
        this.listNotification = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_row_notification, parent, false)
        val viewHolder = NotificationViewHolder(view)
        // Clicks are wired once per holder. The position is carried by the tag that
        // onBindViewHolder sets.
        viewHolder.llNotificationItem.setOnClickListener(this)
        return viewHolder
    }

    override fun getItemCount(): Int = listNotification?.size ?: 0

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        listNotification?.let {
            val notificationDetail = it[position]
            // The row is re-tagged on each bind so a reused row reports the position it now
            // occupies.
            holder.llNotificationItem.tag = position
            // The icon comes from the payload's notificationType string. A missing payload passes
            // null, which leaves the icon cleared.
            setNotificationIcon(holder.imageViewNotification, notificationDetail.notificationPayload?.notificationType)
            TextUtils.setTextView(holder.textViewHeader, notificationDetail.notificationTitle)
            TextUtils.setTextView(holder.textViewBody, notificationDetail.notificationDescription)
            // The relative "ago" text is computed at bind time, so it changes only when the row is
            // bound again.
            TextUtils.setTextView(holder.textViewTimestamp, TimeUtils.getTimeInAgoFormat(notificationDetail.notificationTimestamp))
        }
    }

    override fun onClick(view: View?) {
        view?.apply {
            if (this.tag != null) {
                // The listener receives the adapter position, not the notification object.
                listener.onAdapterResponded(this.tag as Int)
            }
        }
    }

    private fun setNotificationIcon(imageView: ImageView, type: String?) {
        // Cleared first so that a recycled ImageView does not keep an icon left from another row's
        // type.
        imageView.setImageDrawable(null)
        if (TextUtils.isNotEmpty(type)) {
            if (type != null) {
                val imageResId : Int
                // toInt throws NumberFormatException for text that is not a whole number, so a
                // non-numeric type fails at this point.
                val typeInt = type.toInt()
                // Mapping: 1–10, 31 and 33 show the order icon, 11–15 the payment icon, and 32 the
                // green bell. Any other value leaves the ImageView empty.
                if ((typeInt in 1..10) || typeInt == 31 || typeInt == 33) {
                    imageResId = R.drawable.ic_not_order
                    imageView.setImageResource(imageResId)
                } else if ((typeInt in 11..15)) {
                    imageResId = R.drawable.ic_not_payment
                    imageView.setImageResource(imageResId)
                }else if ((typeInt == 32)) {
                    imageResId = R.drawable.ic_notification_green_bell
                    imageView.setImageResource(imageResId)
                }
            }
        }

    }


    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llNotificationItem: LinearLayout = itemView.findViewById(R.id.llNotificationItem)
        val imageViewNotification: ImageView = itemView.findViewById(R.id.ivNotificationIcon)
        val textViewHeader: TextView = itemView.findViewById(R.id.tvNotificationHeader)
        val textViewBody: TextView = itemView.findViewById(R.id.tvNotificationBody)
        val textViewTimestamp: TextView = itemView.findViewById(R.id.tvNotificationTimestamp)
    }

}
