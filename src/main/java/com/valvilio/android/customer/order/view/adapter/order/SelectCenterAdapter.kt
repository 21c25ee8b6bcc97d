/*
 * Lists test centres with a name, an address, an optional distance label and a selection border,
 * and lets the user pick one centre or open directions to it. The selection lives in each
 * CECModel's isSelected flag and is mirrored by selectedPosition, which binding updates whenever
 * it meets a selected item. handleItemClick clears the old item, marks the new one and redraws
 * only those two rows. The row and its directions button share the adapter as click handler and
 * read their position from tags set at bind time.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.location.service.model.common.address.CECModel
import com.valvilio.android.customer.utils.Utils

class SelectCenterAdapter(
    private val context: Context,
    private var listTestCenters: List<CECModel>
) : RecyclerView.Adapter<SelectCenterAdapter.ViewHolder>(), View.OnClickListener {

    // Position of the currently selected centre, -1 when none
    var selectedPosition = -1

    /**
     * Each looked-up view is cast to its widget type once, when the holder is created.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cvLocation: CardView = view.findViewById<View>(R.id.cv_location) as CardView
        val ivCheck: ImageView = view.findViewById<View>(R.id.iv_check) as ImageView
        val llLocation: LinearLayout = view.findViewById<View>(R.id.llLocation) as LinearLayout
        val tvCECName: TextView = view.findViewById<View>(R.id.tvCECNameItem) as TextView
        val tvCECAddress: TextView = view.findViewById<View>(R.id.tvCECAddressItem) as TextView
        val btnDirections: ImageButton = view.findViewById<View>(R.id.btnDirections) as ImageButton
        val tvDistance: TextView = view.findViewById<View>(R.id.tvDistance) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.list_row_select_center, parent, false)
        )
        // The same handler serves both views; onClick tells them apart by view id.
        viewHolder.llLocation.setOnClickListener(this)
        viewHolder.btnDirections.setOnClickListener(this)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return listTestCenters.size
    }

    /**
     * The list is replaced and all rows are redrawn, but selectedPosition is not reset here.
     * handleItemClick checks it against the new size before using it.
     */
    fun updateCentres(listTestCenters: List<CECModel>) {
        this.listTestCenters = listTestCenters
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listTestCenters[position]
        item.display_name?.let {
            holder.tvCECName.text = it
        }

        item.addressModel?.formattedAddress?.let {
            holder.tvCECAddress.text = it
        }

        //Distance
        holder.tvDistance.visibility = View.GONE
        // Distances above 100 use one fixed string and those below 0.1 use another. Anything in
        // between is formatted with its value, so 2.5 goes into the formatted string. A null, zero
        // or negative distance leaves the label hidden.
        item.distanceFromCurrentLocation?.let { distance ->
            if (distance > 0) {
                if (distance > 100) {
                    holder.tvDistance.text = context.resources.getString(R.string.distance_centre_100)

                } else if (distance < 0.1) {
                    holder.tvDistance.text =
                        context.resources.getString(R.string.distance_centre_less_than_100m)
                } else {
                    holder.tvDistance.text =
                        context.resources.getString(
                            R.string.distance_centre,
                            distance
                        )
                }
                holder.tvDistance.visibility = View.VISIBLE
            }
        }
        // Check the selection state and update the view
        val isSelected = item.isSelected
        // Any bound item that is selected becomes the recorded selection, so selectedPosition
        // follows the data as rows are bound.
        if (isSelected) {
            selectedPosition = position
        }
        // Both states are applied explicitly so a recycled row does not keep the previous row's
        // border and tick.
        toggleSelection(holder, isSelected)
        // These tags give onClick the position of the tapped row.
        holder.llLocation.tag = position
        holder.btnDirections.tag = position
    }

    // Method to toggle the border state based on selection
    private fun toggleSelection(holder: ViewHolder, isSelected: Boolean) {
        if (isSelected) {
            // Set green tick icon and green border when selected
            holder.ivCheck.setImageResource(R.drawable.ic_check_green_background)
            holder.cvLocation.setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)
        } else {
            // Set gray tick icon and gray border when unselected
            holder.ivCheck.setImageResource(R.drawable.ic_check_grey_background)
            holder.cvLocation.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        }
    }

    override fun onClick(view: View?) {
        view?.let {
            val tag = it.tag
            when (it.id) {
                R.id.btnDirections -> {
                    // A tag that is not an Int is ignored.
                    if (tag is Int) {
                        val item = listTestCenters[tag]

                        val latitude = item.addressModel?.geometry?.lat
                        val longitude = item.addressModel?.geometry?.lng

                        // Coordinates are passed as strings, or as null when the address has no
                        // geometry.
                        Utils.navigateDirection(
                            context,
                            latitude?.toString(),
                            longitude?.toString()
                        )
                    }
                }

                R.id.llLocation -> {
                    if (tag is Int) {
                        handleItemClick(tag)
                    }
                }
            }
        }
    }

    /**
     * The previous selection is cleared only when selectedPosition is a valid index, so -1 skips
     * that step. Clicking the row that is already selected clears it and marks it again, leaving
     * it selected. Only the affected rows are redrawn.
     */
    private fun handleItemClick(position: Int) {
        // Update selection state and refresh the views
        if (selectedPosition >= 0 && selectedPosition < listTestCenters.size) {
            listTestCenters[selectedPosition].isSelected = false
            notifyItemChanged(selectedPosition)
        }
        listTestCenters[position].isSelected = true
        notifyItemChanged(position)
        selectedPosition = position
    }
}
