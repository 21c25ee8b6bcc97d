/*
 * Shows TestDetail items as cards with name, sample type, formatted price and a special-price
 * badge, and reports taps to a TestSelectionListener. The adapter itself handles clicks for each
 * row's card, select button and cart layout: row positions go into view tags on bind and are read
 * back in onClick. Cart state lives on each TestDetail and is drawn by setSelection.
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
import com.valvilio.android.customer.lab.callbacks.TestSelectionListener
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.utils.ScreenUtils
import com.valvilio.android.customer.utils.Utils

import java.util.ArrayList

class TestsListAdapter(
    private val context: Context,
    private val listener: TestSelectionListener
) : RecyclerView.Adapter<TestsListAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * When null, getItemCount reports 0, and onClick and isAddedToCart do nothing.
     */
    private var list: List<TestDetail>? = ArrayList()

    fun updateList(list: List<TestDetail>?) {
        this.list = list
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cvContainer: CardView = itemView.findViewById(R.id.cvContainer)
        val tvTestName: TextView = itemView.findViewById(R.id.tvTestName)
        val tvSampleType: TextView = itemView.findViewById(R.id.tvSampleType)
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val btnSelect: Button = itemView.findViewById(R.id.btn_select)
        val expectedTat: TextView = itemView.findViewById(R.id.tvExpectedTat)
        val specialPriceView: TextView = itemView.findViewById(R.id.specialPriceView)
        val ll_select_cart: LinearLayout = itemView.findViewById(R.id.ll_select_cart)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.list_row_tests_layout, parent, false)
        val holder = ViewHolder(view)
        holder.cvContainer.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        // One shared listener serves all three views, and onClick tells them apart by view id.
        holder.cvContainer.setOnClickListener(this)
        holder.btnSelect.setOnClickListener(this)
        holder.ll_select_cart.setOnClickListener(this)
        return holder
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // These tags are set before the null check, so each clickable view carries the position it
        // was last bound at.
        holder.cvContainer.tag = position
        holder.ll_select_cart.tag = position
        holder.btnSelect.tag = position
        list?.let {
            val item = it[position] ?: return@let
            holder.tvTestName.text = item.name
            holder.tvSampleType.text = item.sampleType?.sampleName

            // Recycled rows are reset here, so an item without a final price or value shows an
            // empty price rather than the previous row's.
            holder.expectedTat.visibility = View.GONE
            holder.tvPrice.text = ""
            item.finalPrice?.let { finalPrice ->
                finalPrice.value?.let { value ->
                    val price = value.toDouble()
                    // The value is converted to Double, then formatAmount and the unit from
                    // getPriceUnit fill the holder_price format string.
                    val mrpPrice = String.format(
                        context.getString(R.string.holder_price),
                        Utils.getPriceUnit(context, finalPrice.unit),
                        Utils.formatAmount(price)
                    )
                    holder.tvPrice.text = mrpPrice
                }
            }
            if (item.checkIfSpecialPriceApplicable()) {
                holder.specialPriceView.visibility = View.VISIBLE
            } else {
                holder.specialPriceView.visibility = View.GONE
            }
            setSelection(holder, item.isAddedToCart)
        }
    }

    /**
     * Card taps go to onTestDetailSelected and button or cart taps go to onTestSelected. Other
     * ids, a null tag or a null list are ignored.
     */
    override fun onClick(view: View?) {
        list?.let {
            when (view?.id) {
                R.id.cvContainer -> {
                    if (view?.tag != null) {
                        listener.onTestDetailSelected(it[view.tag as Int], view.tag as Int)
                    }
                }

                R.id.btn_select, R.id.ll_select_cart -> {
                    if (view?.tag != null) {
                        listener.onTestSelected(it[view.tag as Int], view.tag as Int)
                    }
                }
            }
        }
    }

    /**
     * A selected card gets the elevation_extra_small dimension, a selected button and a green
     * border. An unselected card gets elevation_none passed through dpToPx, an unselected button
     * and a grey border.
     */
    private fun setSelection(holder: ViewHolder, isSelected: Boolean) {
        if (isSelected) {
            holder.cvContainer.cardElevation =
                context.resources.getDimension(R.dimen.elevation_extra_small)
            holder.btnSelect.isSelected = true
            holder.cvContainer.setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)
        } else {
            holder.cvContainer.cardElevation =
                ScreenUtils.dpToPx(context.resources.getDimension(R.dimen.elevation_none), context).toFloat()
            holder.btnSelect.isSelected = false
            holder.cvContainer.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        }
    }

    /**
     * Writes the flag onto the item in place and rebinds that row so setSelection redraws it. The
     * position must be a valid index into the current list.
     */
    fun isAddedToCart(isAdded: Boolean, position: Int) {
        list?.let {
            it[position].isAddedToCart = isAdded
            notifyItemChanged(position)
        }
    }

    companion object {
        const val specialPrice = "special_price"
    }
}
