/*
 * Lists the extra charges included in an order review, one row per charge with its name and
 * formatted final price. The owner builds it with a context and pushes data through updateList,
 * which swaps the list and redraws. The context is used both to inflate rows and to resolve the
 * price string.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.order.service.model.response.review_order.ExtraCharge
import com.valvilio.android.customer.utils.Utils

import java.util.ArrayList

class ExtraChargesIncludedAdapter(private val context: Context) : RecyclerView.Adapter<ExtraChargesIncludedAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Starts empty rather than null, so the count is zero before the first update; updateList may
     * still set it to null.
     */
    private var list: MutableList<ExtraCharge>? = ArrayList()

    /**
     * Replaces the extra charges shown by the adapter and refreshes the view.
     *
     * @param list
     */
    fun updateList(list: MutableList<ExtraCharge>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Rows are inflated with the stored context rather than the parent's.
        val itemView = LayoutInflater.from(context).inflate(R.layout.list_item_extra_costs, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        list?.let { extraCharges ->
            extraCharges[position].let {
                holder.tvExtraChargeName.text = it.name

                // The amount text is cleared, then set only when finalPrice.value is non-null.
                holder.tvExtraChargeAmount.text = ""
                it.finalPrice.value?.let { value ->
                    holder.tvExtraChargeAmount.text = String.format(context.getString(R.string.holder_price), it.finalPrice.unit,
                        Utils.formatAmount(value.toDouble()))
                }

            }
        }
    }

    override fun onClick(view: View?) {
    }

    override fun getItemCount(): Int {
        // A null list reports zero rows.
        return list?.size ?: 0
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvExtraChargeName: TextView = itemView.findViewById(R.id.tvExtraChargeName)
        val tvExtraChargeAmount: TextView = itemView.findViewById(R.id.tvExtraChargeAmount)

    }

}
