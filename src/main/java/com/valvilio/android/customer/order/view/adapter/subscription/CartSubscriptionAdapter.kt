/*
 * Shows the cart's subscription items in a RecyclerView and passes remove and view-benefits taps
 * to a listener. The adapter sets itself as the click handler for both buttons when a holder is
 * created. onBindViewHolder stores the row position in each button's tag, and onClick reads that
 * tag to find the item. updateList replaces the list by reference, while
 * removeSubscriptionCartItem changes it in place and redraws every row.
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
import com.valvilio.android.customer.order.service.model.response.cart.CartSubscription
import com.valvilio.android.customer.utils.Utils

class CartSubscriptionAdapter(
    private val context: Context,
    private val listener: CartSubscriptionOptionListener) :
    RecyclerView.Adapter<CartSubscriptionAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Null until updateList is called, and getItemCount reports zero rows while it is null.
     */
    private var subscriptionItems: MutableList<CartSubscription>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_order_subscription, parent, false)
        val viewHolder = ViewHolder(view)
        // Listeners are attached once per holder, not on every bind, so the row is found later
        // from the tag written in onBindViewHolder.
        viewHolder.llRemoveTest.setOnClickListener(this)
        viewHolder.tvViewBenefits.setOnClickListener(this)

        return viewHolder
    }

    override fun getItemCount(): Int {
        return subscriptionItems?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        subscriptionItems?.let {
            val subscriptionItem = it.get(position)
            // The tag holds the position at bind time, and onClick casts it back to Int to index
            // subscriptionItems.
            holder.llRemoveTest.tag = position
            holder.tvViewBenefits.tag = position
            holder.tvItemName.text = subscriptionItem.name
            holder.tvValidity.text = "${subscriptionItem.validity} days"
            // The price text is set only when finalPrice carries a value; Utils.getPriceUnit maps
            // the unit and Utils.formatAmount formats the amount as a Double.
            subscriptionItem.finalPrice.value?.let{value ->
                holder.tvFinalPrice.text = String.format(
                    context.getString(R.string.holder_price),
                    Utils.getPriceUnit(context, subscriptionItem.finalPrice.unit),
                    Utils.formatAmount(value.toDouble())
                )
            }
        }
    }

    override fun onClick(view: View?) {
        view?.let {
            when (it.id) {
                // The tagged position is sent along with the id, matching the index that
                // removeSubscriptionCartItem expects.
                R.id.ll_remove_test -> subscriptionItems?.let {subscriptionList->
                    listener.onItemSubscriptionRemoved(subscriptionList.get(view.tag as Int).id, view.tag as Int)
                }
                R.id.tvViewBenefits -> subscriptionItems?.let { subscriptionList ->
                    listener.onSubscriptionViewBenefits(subscriptionList[view.tag as Int].id)
                }
                else -> {}
            }
        }

    }

    /**
     * Removes the entry at position from the held list and rebinds all rows, which rewrites every
     * tag so positions line up with the shortened list again. Does nothing while no list has been
     * set.
     */
    fun removeSubscriptionCartItem(position: Int) {
        subscriptionItems?.let {
            it.removeAt(position)
            notifyDataSetChanged()
        }
    }

    /**
     * Keeps the given list itself, not a copy, so later removals through this adapter also change
     * the caller's list; null empties the view.
     */
    fun updateList(subscriptionCartList: MutableList<CartSubscription>?) {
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

    interface CartSubscriptionOptionListener {
        fun onItemSubscriptionRemoved(id : String, position: Int)
        fun onSubscriptionViewBenefits(id: String)
    }

}
