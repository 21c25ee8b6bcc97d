/*
 * Shows coupons in RecyclerView rows, each with its code, validity date, remaining count and the
 * names of patients who redeemed it. The adapter is also the click listener for every row's code
 * view: a tap copies that code to the clipboard and shows a toast. updateList replaces the backing
 * list and redraws all rows.
 */
package com.valvilio.android.customer.profile.view.adapter

import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.Coupon
import com.valvilio.android.customer.utils.TimeUtils

class BulkSubscriptionCouponAdapter(private val context: Context) :
    RecyclerView.Adapter<BulkSubscriptionCouponAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * May be null after updateList(null); getItemCount and onBindViewHolder then treat it as no
     * rows.
     */
    private var coupons: MutableList<Coupon>? = ArrayList()

    fun updateList(list: MutableList<Coupon>?) {
        coupons = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.item_bulk_subscription_coupon,
            parent,
            false
        )
        val viewHolder = ViewHolder(
            view
        )
        // One listener is shared by all rows. It reads the text from the tapped view itself, so it
        // never needs the adapter position.
        viewHolder.tvCouponcode.setOnClickListener(this)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return if (coupons == null || coupons!!.isEmpty()) 0 else coupons!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (coupons != null && coupons!!.isNotEmpty()) {
            val coupon = coupons!![position]
            holder.tvCouponcode.text = coupon.coupon_cd
            // Reads a UTC timestamp with milliseconds and a literal Z and shows only the day,
            // month and year.
            holder.tvCouponValidity.text = TimeUtils.convertDateFormat(
                coupon.valid_till,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "dd/MM/yyyy"
            )
            holder.tvRemainingSubscriptions.text = (coupon.remaining_count).toString()
            // Patient names are joined with ", ", so two patients A and B show "A, B", and an
            // empty list shows empty text.
            holder.tvRedeemedSubscriptions.text = coupon.patients.joinToString(", ") {it.patient_name}
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Only this id is handled; taps on any other view do nothing.
            R.id.tvCouponCode -> {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setText((v as TextView).text)
                Toast.makeText(context, "Coupon Copied!", Toast.LENGTH_SHORT).show()
            }
        }
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCouponcode: TextView = itemView.findViewById(R.id.tvCouponCode)
        val tvCouponValidity: TextView = itemView.findViewById(R.id.tvCouponCodeValidity)
        val tvRemainingSubscriptions: TextView = itemView.findViewById(R.id.tvRemainingSubscriptions)
        val tvRedeemedSubscriptions: TextView = itemView.findViewById(R.id.tvRedeemedSubscriptions)

    }


}
