/*
 * Shows each order item as a row with its name, a test count or sample name, a final price, and a
 * struck-through base price when the two prices differ. A shield icon appears on every row when
 * the subscription discount flag is set. updateList replaces the whole list along with that flag
 * and redraws all rows. Each row's remove area uses the adapter as its click handler.
 * onBindViewHolder stores the row position in that view's tag, and onClick uses it to find the
 * item and pass its id and test type to the listener.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.graphics.Paint
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.order.service.model.response.review_order.OrderItem
import com.valvilio.android.customer.utils.Utils

class ReviewOrderItemsAdapter(
    private val context: Context,
    private val listener: CartItemOptionSelectionListener,
) : RecyclerView.Adapter<ReviewOrderItemsAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Null until updateList is first called, and getItemCount then reports zero rows.
     */
    private var orderItems: List<OrderItem>? = null
    private var isSubscriptionDiscountApplied: Boolean = false

    /**
     * The list and the discount flag are replaced together and every row is redrawn, because the
     * flag applies to all rows alike.
     */
    fun updateList(list: List<OrderItem>?, isSubcriptionApplied: Boolean) {
        orderItems = list
        isSubscriptionDiscountApplied = isSubcriptionApplied
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.list_row_selected_test, parent, false)
        ).apply {
            // One handler, the adapter, serves every row; the clicked row is identified later
            // through the tag set in onBindViewHolder.
            llRemoveTest.setOnClickListener(this@ReviewOrderItemsAdapter)
        }
    }

    override fun getItemCount(): Int {
        return orderItems?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Set on every bind so a recycled view carries its current position rather than the one it
        // last showed.
        holder.llRemoveTest.tag = position
        orderItems?.get(position)?.let { item ->
            holder.tvItemName.text = item.name
            // With a tests list, the description is a count whose second argument is "s" only when
            // the count is above one: 3 tests passes "s", 1 test passes no suffix. With no tests
            // list it falls back to sampleName.
            holder.tvItemDescription.text =
                item.tests
                    ?.let {
                        String.format(
                            context.getString(R.string.holder_test_count),
                            it.size, if (it.size > 1) {
                                "s"
                            } else {
                                ""
                            }
                        ) ?: item.sampleName
                    }
                    ?: item.sampleName
            // Only a positive expectedTat fills in the report time; zero or negative hides the
            // view.
            item.expectedTat?.let { doubleValue ->
                if (doubleValue > 0) {
                    holder.expectedTat.text = Html.fromHtml(
                        "Report available in <B>${
                            Utils.getReportExpectedTime(doubleValue)
                        }</B>"
                    )
                    holder.expectedTat.visibility = View.VISIBLE
                } else {
                    holder.expectedTat.visibility = View.GONE
                }
            }

            holder.expectedTat.visibility = View.GONE

            // Visibility is set in both branches so a recycled row does not keep another row's
            // icon state.
            if (isSubscriptionDiscountApplied) {
                holder.ivShield.visibility = View.VISIBLE
            } else {
                holder.ivShield.visibility = View.GONE
            }

            // Equal values, including both null, hide the base price; base 500 with final 400
            // shows 500 struck through beside 400.
            if (item.basePrice?.value == item.finalPrice?.value) {
                holder.tvBasePrice.visibility = View.GONE
            } else {
                holder.tvBasePrice.visibility = View.VISIBLE
                holder.tvBasePrice.text = String.format(
                    context.getString(R.string.holder_price),
                    Utils.getPriceUnit(context, item.basePrice?.unit), item.basePrice?.value
                )
                holder.tvBasePrice.paintFlags =
                    holder.tvBasePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            }
            holder.tvFinalPrice.text = String.format(
                context.getString(R.string.holder_price),
                Utils.getPriceUnit(context, item.finalPrice?.unit), item.finalPrice?.value
            )
        }
    }

    override fun onClick(view: View?) {
        // Clicks are ignored while no list has been set.
        orderItems?.let {
            view?.let {
                when (view.id) {
                    R.id.ll_remove_test -> {
                        // The tag holds the Int position stored at bind time.
                        view.tag?.let { position ->
                            val orderItem = this.orderItems?.get(position as Int)
                            listener.onOrderItemRemoved(
                                id = orderItem?.id!!,
                                testType = orderItem.testType
                            )
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * The caller acts on removal; the adapter does not change its own list here.
     */
    interface CartItemOptionSelectionListener {
        fun onOrderItemRemoved(id: String, testType: String?)
    }

    /**
     * Row views are looked up once when the holder is created, so binding does not search the
     * layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvItemName: TextView = itemView.findViewById(R.id.tvItemName)
        val tvItemDescription: TextView = itemView.findViewById(R.id.tvItemDescription)
        val tvFinalPrice: TextView = itemView.findViewById<TextView>(R.id.tvPrice)
        val tvBasePrice: TextView = itemView.findViewById<TextView>(R.id.tvActualPrice)
        val llRemoveTest: LinearLayout = itemView.findViewById(R.id.ll_remove_test)
        val expectedTat: TextView = itemView.findViewById(R.id.tvExpectedTat)
        val ivShield: ImageView = itemView.findViewById(R.id.ivShield)
    }
}
