package com.valvilio.android.customer.search.view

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

/**
 * Adapter class utilised for displaying the search filter results for lab tests and packages.
 * Extends from Recyclerview Adapter to display the data.
 *
 * @property context Context used to inflate the rows and read resources.
 * @property listener callback for click actions on the list item.
 */
class AutoSuggestAdapter(private val context: Context, private val listener: TestSelectionListener):
        RecyclerView.Adapter<AutoSuggestAdapter.ViewHolder>(),
        View.OnClickListener {

    // Holds list of lab tests/packages fetched based on the search query.
    private var list: List<TestDetail>? = ArrayList()

    /**
     * Helper to set the list and update the view.
     *
     * @param list list of lab tests/packages fetched based on the search query.
     */
    fun updateList(list: List<TestDetail>?) {
        // Replaces the reference rather than copying, so later changes to the caller's list show
        // up here. A null list is allowed and shows as zero rows.
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(
            R.layout.list_row_tests_layout,
            parent,
            false)

        // All three clickable views share this adapter as one listener. onClick tells them apart
        // by view id, and the starting grey border matches the unselected state.
        return ViewHolder(itemView).apply {
            cvContainer.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
            cvContainer.setOnClickListener(this@AutoSuggestAdapter)
            btnSelect.setOnClickListener(this@AutoSuggestAdapter)
            ll_select_cart.setOnClickListener(this@AutoSuggestAdapter)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Holders are recycled, so the position tag is rewritten on every bind. onClick reads this
        // tag to find the item.
        holder.cvContainer.tag = position
        holder.ll_select_cart.tag = position
        holder.btnSelect.tag = position

        // Using the position to get the specific item from the list of tests/package fetched based on search.
        list?.let {
            it[position]?.run {
                // The alias is appended in parentheses only when present, e.g. name "A" and alias
                // "B" give "A( B )".
                holder.tvTestName.text = this.name + (if(this.searchAKA.isNullOrEmpty()) "" else "( "+this.searchAKA+" )")
                if (this.testType == "individual-test") {
                    holder.tvSampleType.text = this.sampleType?.sampleName
                } else if (this.testType == "health-package") {
                    this.tests?.let {
                        // The second argument is "s" only when there is more than one test, so 1
                        // gives "" and 3 gives "s".
                        holder.tvSampleType.text = String.format(context.getString(R.string.holder_test_count),
                                it.size, if(it.size > 1) "s" else "")
                    }

                }
                holder.expectedTat.visibility =  View.GONE//remove the expected tat
                holder.expectedTat.visibility =  View.GONE//remove the expected tat
                // The price text is set only when both finalPrice and its value are non-null. The
                // value is converted to Double before formatting.
                holder.tvPrice.text = ""
                finalPrice?.let { priceDetails ->
                    priceDetails.value?.let {
                        val price = it.toDouble()
                        holder.tvPrice.text = String.format(context.getString(R.string.holder_price),
                                Utils.getPriceUnit(context, priceDetails.unit), Utils.formatAmount(price))
                    }

                }

                // Visibility is set in both branches because a recycled holder may still show the
                // tag from an earlier item.
                if (this.checkIfSpecialPriceApplicable()) {
                    holder.specialPriceView.visibility =  View.VISIBLE
                }
                else {
                    holder.specialPriceView.visibility =  View.GONE
                }

                setSelection(holder,this.isAddedToCart)
            }
        }
    }

    override fun onClick(v: View?) {

        list?.let {
            // The tag holds the position from the most recent bind. Tapping the card opens the
            // detail, while the button and the cart row report a selection.
            when(v?.getId()) {
                R.id.cvContainer -> {
                    if (v.tag != null) {
                        listener.onTestDetailSelected(it[v.tag as Int], v.tag as Int)
                    }
                }
                R.id.btn_select,
                R.id.ll_select_cart ->{
                    if (v.tag != null) {
                        listener.onTestSelected(it[v.tag as Int], v.tag as Int)
                    }
                }
            }
        }
    }

    private fun setSelection(holder: ViewHolder, isSelected: Boolean) {
        // The selected state shows a green border and a selected button. The unselected state
        // resets elevation and restores the grey border.
        if (isSelected) {
            holder.btnSelect.run {
                this.setSelected(true)
            }
            holder.cvContainer.setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)

        } else {
            holder.cvContainer.cardElevation = ScreenUtils.dpToPx(
                context.resources.getDimension(R.dimen.elevation_none),
                context
            ).toFloat()
            holder.btnSelect.run {
                this.setSelected(false)
            }
            holder.cvContainer.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    /**
     * Helper to keep track of the views to be displayed.
     *
     * @property cvContainer CardView view.
     * @property tvTestName Textview to show the name of the lab test/package.
     * @property tvSampleType Textview to show the sample type/test count.
     * @property tvPrice Textview to display the price of the lab test/packages.
     * @property btnSelect Button to add the lab test by package to cart.
     * @property expectedTat Textview to show the Estimated TAT for test completion.
     * @property specialPriceView Textview which shows the special price tag.
     * @property ll_select_cart need to select the test and add it to cart.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val cvContainer: CardView = itemView.findViewById(R.id.cvContainer)
        val tvTestName: TextView = itemView.findViewById(R.id.tvTestName)
        val tvSampleType: TextView = itemView.findViewById(R.id.tvSampleType)
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val btnSelect: Button = itemView.findViewById(R.id.btn_select)
        val expectedTat: TextView = itemView.findViewById(R.id.tvExpectedTat)
        val specialPriceView: TextView = itemView.findViewById(R.id.specialPriceView)
        val ll_select_cart: LinearLayout = itemView.findViewById(R.id.ll_select_cart)
    }

    /**
     * Changes the flag on the item itself and redraws only that row. The position must be valid
     * for the current list.
     */
    fun isAddedToCart(isAdded: Boolean, position:Int) {
        list?.let {
            it[position].run {
                isAddedToCart = isAdded
                notifyItemChanged(position)
            }
        }
    }

}
