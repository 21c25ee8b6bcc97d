/*
 * Shows TestDetail packages as cards and reports taps to a PackageSelectionListener.
 * updatePackageList replaces the whole list. Each bind writes the row position into two view tags,
 * and the shared onClick reads that tag back to pick the package. It uses the view id to tell a
 * card tap from a select tap. isAddedToCart changes the stored item and rebinds only that row, so
 * the green or grey border follows the item's flag.
 */
package com.valvilio.android.customer.home.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.lab.callbacks.PackageSelectionListener
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.utils.ScreenUtils
import com.valvilio.android.customer.utils.Utils

class PopularPackagesAdapter(
        private val context: Context,
        private val listener: PackageSelectionListener
) : RecyclerView.Adapter<PopularPackagesAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Stays null until updatePackageList runs. Until then getItemCount reports 0 and onClick does
     * nothing.
     */
    private var packagesList: List<TestDetail>? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewContainer: LinearLayout = itemView.findViewById(R.id.viewContainer)
        val tvPackageName: TextView = itemView.findViewById(R.id.tvPackageName)
        val tvTestCount: TextView = itemView.findViewById(R.id.tvTestCount)
        val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
        val btnSelect: Button = itemView.findViewById(R.id.btn_select)
        val expectedTat: TextView = itemView.findViewById(R.id.tvExpectedTat)
        val specialPriceView: TextView = itemView.findViewById(R.id.specialPriceView)
        val rlSelectPackage: LinearLayout = itemView.findViewById(R.id.rlSelectPackage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_row_popular_package, parent, false)
        // The card width is fixed to the screen width less 120dp converted to pixels, replacing
        // the layout's own width. The height still wraps its content.
        val childWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(120f, context)
        val lp = view.layoutParams as RecyclerView.LayoutParams
        lp.width = childWidth
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = lp
        return ViewHolder(view).apply {
            viewContainer.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
            // Both clickable views share the adapter as their listener, so onClick tells them
            // apart by view id.
            viewContainer.setOnClickListener(this@PopularPackagesAdapter)
            rlSelectPackage.setOnClickListener(this@PopularPackagesAdapter)
        }
    }

    fun updatePackageList(list: List<TestDetail>) {
        this.packagesList = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = packagesList?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The tags are rewritten on every bind because recycled holders move between positions.
        // onClick uses them as the list index.
        holder.viewContainer.tag = position
        holder.rlSelectPackage.tag = position
        packagesList?.get(position)?.let {
            holder.apply {
                expectedTat.visibility = View.GONE
                tvPackageName.text = it.name
                if (it.checkIfSpecialPriceApplicable()) {
                    specialPriceView.visibility = View.VISIBLE
                } else {
                    specialPriceView.visibility = View.GONE
                }
                it.tests?.let {
                    // The format gets the test count and a suffix of "s" when the count is above
                    // 1. For example, 1 test gives no suffix and 3 tests give "s".
                    tvTestCount.text = String.format(context.getString(R.string.holder_test_count), it.size, if (it.size > 1) "s" else "")

                }
                // If finalPrice is null, both the unit passed to Utils.getPriceUnit and the value
                // are null.
                tvPrice.text = String.format(context.getString(R.string.holder_price), Utils.getPriceUnit(context, it.finalPrice?.unit),
                        it.finalPrice?.value)
                setSelection(holder, it.isAddedToCart)
            }
        }
    }

    override fun onClick(view: View?) {
        packagesList?.let {
            when (view?.id) {
                R.id.rlSelectPackage -> {
                    if (view.tag != null)
                    listener.onPackageSelected(it[view.tag as Int], view.tag as Int)
                }
                R.id.viewContainer -> {
                    if (view.tag != null)
                    listener.onPackageDetailSelected(it[view.tag as Int], view.tag as Int)
                }
            }
        }
    }

    /**
     * Both branches set the button and the border together, so a recycled card never keeps another
     * row's look.
     */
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
     * Writes the flag into the stored TestDetail and rebinds only that position. A null list does
     * nothing.
     */
    fun isAddedToCart(isAdded: Boolean, position: Int) {
        packagesList?.let {
            it[position].isAddedToCart = isAdded
            notifyItemChanged(position)
        }
    }
}
