/*
 * Lists the subscriptions shown on order review, each with its name, its validity in days and a
 * price in the default unit. Remove and view-benefits taps reach a listener as the subscription
 * id. Clicks go through the adapter itself, which is registered once per holder in
 * onCreateViewHolder. onBindViewHolder tags both buttons with the row position, and onClick uses
 * that position to index the list. The list is only read here and is swapped whole by updateList.
 */
package com.valvilio.android.customer.order.view.adapter.subscription

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.order.service.model.response.subscription.Subscription
import com.valvilio.android.customer.utils.Utils

class OrderReviewSubscriptionAdapter(
    private val context: Context,
    private val listener: CartSubscriptionOptionListener) :
    RecyclerView.Adapter<OrderReviewSubscriptionAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Null until updateList is called, which makes getItemCount return 0.
     */
    private var subscriptionItems: List<Subscription>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_order_subscription, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.llRemoveTest.setOnClickListener(this)
        viewHolder.tvViewBenefits.setOnClickListener(this)

        return viewHolder
    }

    override fun getItemCount(): Int {
        return subscriptionItems?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // This position tag is what onClick casts back to Int to pick the subscription.
        holder.llRemoveTest.tag = position
        holder.tvViewBenefits.tag = position

        subscriptionItems?.let {
            val subscriptionItem = it.get(position)
            holder.tvItemName.text = subscriptionItem.name
            holder.tvValidity.text = "${subscriptionItem.validity} days"
            holder.tvFinalPrice.text = String.format(context.getString(R.string.holder_price),
                context.getString(R.string.price_default_unit),
                Utils.formatAmount(subscriptionItem.price.toDouble()))
        }
    }

    override fun onClick(view: View?) {
        view?.let {
            when (view.id) {
                // A null tag means the view has not been bound yet, so the tap is ignored.
                R.id.ll_remove_test -> if (view.tag != null) {
                    subscriptionItems?.let {subscriptionList->
                        listener.onItemRemoved(subscriptionList.get(view.tag as Int).id)
                    }

                }
                R.id.tvViewBenefits -> if (view.tag != null) {
                    subscriptionItems?.let { subscriptionList ->
                        listener.onViewBenefits(subscriptionList[view.tag as Int].id)
                    }
                }
            }
        }

    }

    /**
     * Replaces the list reference and redraws all rows; passing null leaves zero rows.
     */
    fun updateList(subscriptionCartList: List<Subscription>?) {
        subscriptionItems = subscriptionCartList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView = itemView.findViewById(R.id.tvItemName)
        val tvValidity: TextView = itemView.findViewById(R.id.tvValidity)
        val tvViewBenefits: TextView = itemView.findViewById(R.id.tvViewBenefits)
        val tvFinalPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val llRemoveTest: LinearLayout = itemView.findViewById(R.id.ll_remove_test)
    }

    /**
     * Callbacks receive only the subscription id, with no position, because this adapter has no
     * removal method of its own.
     */
    interface CartSubscriptionOptionListener {
        fun onItemRemoved(id: String)
        fun onViewBenefits(subscriptionId: String)
    }

}
