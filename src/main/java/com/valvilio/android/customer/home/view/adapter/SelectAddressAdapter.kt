/*
 * Shows saved addresses as cards in a list where one address at a time is marked selected. Every
 * card shares the adapter as its click listener, and onBindViewHolder stores the row index in the
 * card's tag so onClick can find the row. handleItemClick clears the old selection and marks the
 * new one, changing the isSelected flags in the list, then reports the new index to the
 * AdapterResponseListener. selectedPosition mirrors those flags and is filled in during binding as
 * well as on clicks.
 */
package com.valvilio.android.customer.home.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.utils.ScreenUtils

class SelectAddressAdapter(
    private val context: Context,
    private val listSavedAddress: List<HomeAddress>,
    private val onAdapterResponseListener: AdapterResponseListener
) : RecyclerView.Adapter<SelectAddressAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Row index of the current selection, or -1 when none is known yet. If several items arrive
     * with isSelected true, the last one bound wins.
     */
    var selectedPosition: Int = -1


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(
                R.layout.list_row_select_address,
                parent,
                false
            )
        val viewHolder = ViewHolder(view)
        // One listener serves every card, so the row is read from the card's tag rather than
        // captured here.
        viewHolder.cvAddress.setOnClickListener(this)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return listSavedAddress.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = listSavedAddress[position]

        val locationModel = data.addressModel

        // Text is written only when a formatted address exists.
        if (locationModel != null && locationModel.formattedAddress != null) {
            holder.tvAddressName.text = locationModel.formattedAddress
        }

        val addressType = data.addressType
        if (addressType != null) {
            // Check If Address Type Is Not Null
            holder.tvAddressType.text = addressType
        }

        // Binding picks up a selection that came in with the data, so a later click can clear it.
        // For example, item 3 bound with isSelected true sets selectedPosition to 3.
        val isSelected = data.isSelected
        if (isSelected) {
            // Check If Address Is Selected
            selectedPosition = position
        }

        // Toggles Between Address Selection
        toggleSelection(holder, isSelected)

        // Assigning Position Tag To Address Card For Toggle Address
        holder.cvAddress.tag = position
    }

    /**
     * This Function Applies The Selected Or Unselected Style To The Address Card
     *
     * @param holder is View Holder of Address Adapter
     * @param isSelected Is Address Selected
     */
    private fun toggleSelection(holder: ViewHolder, isSelected: Boolean) {
        if (isSelected) {

            // getDimension returns pixels, so the dimen resource sets the raised look of the
            // selected card.
            holder.cvAddress.cardElevation =
                context.resources.getDimension(R.dimen.elevation_extra_small)
            holder.ivCheck.setImageResource(R.drawable.ic_check_green_background)
            holder.cvAddress.setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)

        } else {

            holder.cvAddress.cardElevation =
                context.resources.getDimension(R.dimen.elevation_none)
            holder.ivCheck.setImageResource(R.drawable.ic_check_grey_background)
            holder.cvAddress.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)

        }

    }

    /**
     * This Function Update Particular Item
     *
     * @param position is Position of Selected Item
     */
    fun updateItem(position: Int) {
        // Clears the flag on the given row and redraws only that row. selectedPosition is left as
        // it is. The position must be inside the list or the lookup throws.
        val address = listSavedAddress[position]
        address.isSelected = false
        notifyItemChanged(position)
    }

    override fun onClick(view: View?) {
        if (view != null) {
            // The tag is read back and checked as an Int, so a view with no tag or a tag of
            // another type is ignored.
            val position = view.tag
            if (position is Int) {
                handleItemClick(position)
            }
        }
    }

    /**
     * This Function Activates View While Item Is Selected And Deactivates Previous Selected View
     *
     * @param position is Position of Selected Item
     */
    private fun handleItemClick(position: Int) {

        // Address Selection
        if (selectedPosition != -1) {
            // Clears the old row first. Both rows are then redrawn from their flags, so the style
            // comes from the data and not from the views. Clicking the selected row again clears
            // it and sets it back, and the listener still fires.
            listSavedAddress[selectedPosition].isSelected = false
            notifyItemChanged(selectedPosition)
        }
        listSavedAddress[position].isSelected = true
        notifyItemChanged(position)
        selectedPosition = position

        // Reports the index, not the address, so the caller looks the address up in its own copy
        // of the list.
        onAdapterResponseListener.onAdapterResponded(selectedPosition)
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAddressName: TextView = itemView.findViewById(R.id.tvSelectAddressItem)
        val cvAddress: CardView = itemView.findViewById(R.id.cv_address)
        val ivCheck: ImageView = itemView.findViewById(R.id.iv_check)
        val tvAddressType: TextView = itemView.findViewById(R.id.tvAddressType)
    }
}
