/*
 * Binds a nullable list of TestDetailsOrder into order summary rows that show a name, a type line
 * and a price. updateList swaps the list and rebinds everything; a null list shows no rows.
 */
package com.valvilio.android.customer.order.view.adapter.payment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.lab.service.model.common.TestDetailsOrder
import com.valvilio.android.customer.utils.Utils

class OrderDetailAdapter(private var context: Context) : RecyclerView.Adapter<OrderDetailAdapter.ViewHolder>() {
    private var list: List<TestDetailsOrder>? = null

    private val TOP_ITEM: Int = 100
    private val MIDDLE_ITEM: Int = 200

    fun updateList(list: List<TestDetailsOrder>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.list_row_order_summary, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list?.size ?: 0

    /**
     * The first row reports type 100 and every other row 200, but onCreateViewHolder inflates the
     * same layout for both.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TOP_ITEM
        } else {
            MIDDLE_ITEM
        }
    }

    override fun onBindViewHolder(holder: OrderDetailAdapter.ViewHolder, position: Int) {
        list?.let {
            val data = it[position]
            data.testType?.let {
                // testType picks the fields for the row. A health package shows its package name
                // and test count, an individual test its test name and sample name, and a
                // subscription its name and a fixed label. Extra charges set only the name.
                when (it) {
                    "health-package" -> {
                        val tempOrderSize = data.tests?.size
                        holder.textViewOrderName.text = data.package_name
                        holder.textViewOrderType.text = "$tempOrderSize Tests"
                    }
                    "individual-test" -> {
                        holder.textViewOrderName.text = data.test_name
                        holder.textViewOrderType.text = data.sample_type?.sampleName
                    }
                    "subscription" -> {
                        holder.textViewOrderName.text = data.name
                        holder.textViewOrderType.text = "Subscription"
                    }
                    "extra_charges" -> {
                        holder.textViewOrderName.text = data.name
                    }
                }
            }

            // The price is written only when final_price and its value are present; the value is
            // converted to Double, formatted by Utils.formatAmount and placed with the default
            // unit into the holder_price string.
            data.final_price?.value?.let {
                holder.textViewOrderAdditionalAmount
                        .text = String.format(context.getString(R.string.holder_price), context.getString(R.string.price_default_unit), Utils.formatAmount(it.toDouble()))
            }
        }

    }

    class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val textViewOrderName: TextView = itemView.findViewById(R.id.tvOrderSummaryName)
        val textViewOrderType: TextView = itemView.findViewById(R.id.tvOrderSummaryType)
        val textViewOrderAdditionalAmount: TextView = itemView.findViewById(R.id.tvOrderSummaryAmount)
    }
}
