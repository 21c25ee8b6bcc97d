/*
 * Shows lab test packages as selectable cards, each with a name, a test count, a price and a
 * special-price marker. One click handler, the adapter itself, serves the card, its select button
 * and the cart area of every row. Each bind stores the row position in those views' tags so the
 * handler can find the package and report it to the listener. After a package is added to or
 * removed from the cart, `isAddedToCart` updates that package and rebinds only its row, which
 * switches the button state and the border colour.
 */
package com.valvilio.android.customer.lab.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.lab.callbacks.PackageSelectionListener
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.utils.Utils

class TestsPackagesAdapter(private val context: Context, private val listener: PackageSelectionListener) : RecyclerView.Adapter<TestsPackagesAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * A null list counts as zero rows in `getItemCount`, and the other methods then do nothing.
     */
    private var list: List<TestDetail>? = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_row_packges_layout, parent, false)
        val viewHolder = ViewHolder(view)
        // Grey border as a starting state; `setSelection` sets the final border on every bind.
        viewHolder.viewContainer.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        // The same adapter instance handles clicks on all three views, and `onClick` tells them
        // apart by view id.
        viewHolder.viewContainer.setOnClickListener(this)
        viewHolder.btnSelect.setOnClickListener(this)
        viewHolder.ll_select_cart.setOnClickListener(this)
        return viewHolder
    }

    override fun getItemCount(): Int {
        var item = 0
        list?.let {
            item = it.size
        }
        return item
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Tags are rewritten on every bind because recycled holders move between positions, and
        // `onClick` reads the position from them.
        holder.viewContainer.tag = position
        holder.btnSelect.tag = position
        holder.ll_select_cart.tag = position
        list?.let {
            it[position]?.let { t ->
                holder.tvPackageName.text = t.name
                // Cleared first so that a recycled holder for a package with null tests does not
                // keep the previous row's count.
                holder.tvTestCount.text = ""
                // The second format argument makes the plural suffix: 1 test gives "", 3 tests
                // give "s".
                t.tests?.let { p ->
                    holder.tvTestCount.text = String.format(context.getString(R.string.holder_test_count), p.size, if (p.size > 1) "s" else "")
                }
                holder.expectedTat.visibility = View.GONE

                if (t.checkIfSpecialPriceApplicable()) {
                    holder.specialPriceView.visibility = View.VISIBLE
                } else {
                    holder.specialPriceView.visibility = View.GONE
                }
                // A null `finalPrice` passes null as both the unit and the value to the format.
                holder.tvPrice.text = String.format(context.getString(R.string.holder_price), Utils.getPriceUnit(context, t.finalPrice?.unit), t.finalPrice?.value)
                // Runs on every bind so a recycled holder always shows this package's cart state,
                // whether green or grey.
                setSelection(holder, t.isAddedToCart)
            }
        }
    }

    override fun onClick(v: View?) {
        list?.let {
            // The card opens the package details; the button and the cart area both toggle the
            // selection, and both report the package at the tagged position.
            when (v?.id) {
                R.id.cvContainer -> {
                    if (v.tag != null) {
                        listener.onPackageDetailSelected(it[v.tag as Int], v.tag as Int)
                    }
                }
                R.id.btn_select, R.id.ll_select_cart -> {
                    if (v.tag != null) {
                        listener.onPackageSelected(it[v.tag as Int], v.tag as Int)
                    }
                }
            }
        }
    }

    private fun setSelection(holder: ViewHolder, isSelected: Boolean) {
        if (isSelected) {
            holder.btnSelect.isSelected = true
            holder.viewContainer.setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)
        } else {
            holder.btnSelect.isSelected = false
            holder.viewContainer.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        }
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    fun updateList(list: List<TestDetail>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Changes the flag on the current list's item in place and rebinds only that row; position
     * must be a valid index, and nothing happens if the list is null.
     */
    fun isAddedToCart(isAdded: Boolean, position: Int) {
        list?.apply {
            this[position].isAddedToCart = isAdded
            notifyItemChanged(position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewContainer: CardView = itemView.findViewById(R.id.cvContainer) as CardView
        val tvPackageName: TextView = itemView.findViewById(R.id.tvPackageName) as TextView
        val tvTestCount: TextView = itemView.findViewById(R.id.tvTestCount) as TextView
        val expectedTat: TextView = itemView.findViewById(R.id.tvExpectedTat) as TextView
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice) as TextView
        val btnSelect: Button = itemView.findViewById(R.id.btn_select) as Button
        val specialPriceView: TextView = itemView.findViewById(R.id.specialPriceView) as TextView

        val ll_select_cart: LinearLayout = itemView.findViewById(R.id.ll_select_cart) as LinearLayout
    }
}
