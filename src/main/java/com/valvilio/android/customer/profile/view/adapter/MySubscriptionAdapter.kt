/*
 * Shows the user's subscriptions as cards and reports the tapped subscription's id to the listener
 * passed in. updateList swaps the backing list and redraws every row. onBindViewHolder fills each
 * card and tags it with its adapter position. The one click handler shared by all cards reads that
 * tag back to find which subscription was chosen.
 */
package com.valvilio.android.customer.profile.view.adapter

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptionDetail
import com.valvilio.android.customer.utils.TimeUtils

class MySubscriptionAdapter(private val context: Context, private var listener: AdapterResponseListener) : RecyclerView.Adapter<MySubscriptionAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Starts empty rather than null, but updateList may set it to null, which getItemCount treats
     * as zero rows.
     */
    private var list: List<UserSubscriptionDetail>? = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_list_my_subscription, parent, false)
        val viewHolder = ViewHolder(view)
        // The adapter itself is the click listener for every card it creates. Because holders are
        // reused across positions, the clicked row is recovered from the tag set at bind time.
        viewHolder.container.setOnClickListener(this)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The tag is rewritten on every bind so a recycled card reports its current position, not
        // the position it was first bound to.
        holder.container.tag = position
        list?.let {
            val subscriptionDetail = it[position]
            holder.tvSubscriberPatientName.text = subscriptionDetail.patient.name
            holder.tvSubscriptionName.text = subscriptionDetail.plan.subscription.name
            // Reparses valid_till from yyyy-MM-dd into a two-digit day, the full month name, a
            // comma and the four-digit year.
            val validDate = TimeUtils.convertDateFormat(subscriptionDetail.valid_till, "yyyy-MM-dd", "dd MMMM, yyyy")
            // When conversion yields null, the savings/validity view keeps whatever text it
            // already had.
            validDate?.let {
                // Wraps the date in bold tags and inserts it into a string resource, and
                // Html.fromHtml turns the result into styled text.
                val validDateText = "<b>$it</b>"
                holder.tvSubscriptionSavingsAndValidity.text = Html.fromHtml(context.resources.getString(R.string.subscription_total_savings_and_validity, validDateText))
            }

        }
    }

    override fun onClick(v: View?) {
        // Only views with id R.id.container are handled, and their tag is cast straight to Int.
        if (v != null && v.id == R.id.container) {
            val position = v.tag as Int
            list?.let {
                val id = it[position].id
                val bundle = Bundle()
                // The subscription id travels under the key argExtra1, so the receiver must read
                // that same key.
                bundle.putString("argExtra1", id)
                listener.onAdapterResponded(bundle)
            }
        }
    }

    /**
     * Accepts null. notifyDataSetChanged redraws every row because no per-item difference is
     * computed.
     */
    fun updateList(list: List<UserSubscriptionDetail>?) {
        this.list = list
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var container: CardView = itemView.findViewById(R.id.container)
        var tvSubscriberPatientName: TextView = itemView.findViewById(R.id.tvSubscriberPatientName)
        var tvSubscriptionName: TextView = itemView.findViewById(R.id.tvSubscriptionName)
        var tvSubscriptionSavingsAndValidity: TextView = itemView.findViewById(R.id.tvSubscriptionSavingsAndValidity)
    }
}
