/*
 * Shows one cell per availability date, with the day of the month and the short weekday name, and
 * keeps one date highlighted. updateList swaps in the data and a starting index, using 0 for any
 * negative index, and redraws every cell. A tap on the day number moves the selection to that date
 * and reports its 0-based index to the listener. A tap on the chosen date clears the selection
 * without reporting, and a tap on a disabled date leaves the selection as it was. Disabled dates
 * get a grey background whatever their selection state.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.order.service.model.slots.SlotAvailabilityModel
import com.valvilio.android.customer.utils.TimeUtils

class SlotDateAdapter(

    private val context: Context,
    private var mListener: AdapterResponseListener

) : RecyclerView.Adapter<SlotDateAdapter.ViewHolder>(), View.OnClickListener {

    private var list: List<SlotAvailabilityModel>? = null
    /**
     * Starts at 0, so the first date is chosen until a tap or updateList changes it; -1 means no
     * date is chosen.
     */
    private var selectedPosition: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.list_row_date,
            parent,
            false
        )

        return ViewHolder(view).apply {
            // Only the day number is clickable; the weekday text has no listener.
            tvSlotDetail.setOnClickListener(this@SlotDateAdapter)
        }
    }

    fun updateList(list: List<SlotAvailabilityModel>?, selectedPosition: Int) {
        this.list = list

        // A negative input such as -1 becomes 0, so a new list always opens with its first date
        // chosen.
        this.selectedPosition = if (selectedPosition >= 0) {
            selectedPosition
        } else {
            0
        }

        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The tag carries the position to onClick; it is reset at every bind and may be cleared
        // below.
        holder.tvSlotDetail.tag = position

        val data = list?.get(position)

        if (position == selectedPosition) {
            // isDayDisabled is forced non-null here, so a model without that flag throws during
            // bind.
            setSelection(holder, true, data?.isDayDisabled!!)
        } else {
            setSelection(holder, false, data?.isDayDisabled!!)
        }

        // Dates are read as month/day/year; the cell shows the two-digit day, and the weekday line
        // below shows the short day name from the same string.
        holder.tvSlotDetail.text = TimeUtils.convertDateFormat(
            data.date,
            "MM/dd/yyyy",
            "dd"
        )

        holder.tvSlotDay.text = TimeUtils.convertDateFormat(
            data.date,
            "MM/dd/yyyy",
            "E"
        )

        // A disabled date that is still chosen, for instance because updateList passed its index,
        // loses its tag, so onClick ignores taps on it.
        if (data.isDayDisabled && position == selectedPosition) {
            setDisabledSelection(holder)
            holder.tvSlotDetail.tag = null
        }

        // Applies the same choice again after the disabled case; for a disabled date both calls
        // set the same grey background.
        if (position == selectedPosition) {
            setSelection(holder, true, data.isDayDisabled!!)
        } else {
            setSelection(holder, false, data.isDayDisabled!!)
        }
    }

    override fun onClick(view: View?) {

        if (view!!.id == R.id.tv_slot_detail) {

            if (view.tag != null) {

                val previouslySelectedPosition = selectedPosition

                // Tapping the selected date again clears the selection
                selectedPosition =
                    if (selectedPosition != view.tag as Int) {
                        view.tag as Int
                    } else {
                        -1
                    }

                // Example: with date 0 chosen, a tap on enabled date 3 redraws 3 green, reports 3
                // and redraws 0 white; a second tap on 3 sets -1 and only redraws 3 white, with no
                // report.
                if (selectedPosition != -1) {

                    // A disabled date is rejected: the selection goes back to its former value,
                    // and nothing is redrawn or reported.
                    if (list?.get(selectedPosition)?.isDayDisabled != true) {

                        notifyItemChanged(selectedPosition)

                        if (previouslySelectedPosition != selectedPosition) {
                            // Reports the 0-based index of the newly chosen date.
                            mListener.onAdapterResponded(
                                selectedPosition
                            )

                            notifyItemChanged(
                                previouslySelectedPosition,
                                false
                            )
                        }
                    } else {
                        selectedPosition = previouslySelectedPosition
                    }
                } else {
                    // Clearing redraws the old cell as unselected and does not call the listener.
                    notifyItemChanged(previouslySelectedPosition)
                }
            }
        }
    }

    private fun setSelection(holder: ViewHolder, isSelected: Boolean, isDateDisabled: Boolean) {
        // Disabled takes precedence over selected; this branch sets only the background and leaves
        // the text colour as it was.
        if (isDateDisabled) {

            holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_grey_xlarge_rounded_corner)

        } else if (isSelected) {

            holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_green_xlarge_rounded_corner)
            holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))

        } else {

            holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_white_border_grey_xlarge_rounded_corner)
            holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
        }
    }

    /**
     * Sets the same grey background as the disabled branch of setSelection.
     */
    private fun setDisabledSelection(holder: ViewHolder) {
        holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_grey_xlarge_rounded_corner)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tvSlotDetail: TextView = itemView.findViewById(R.id.tv_slot_detail)
        val tvSlotDay: TextView = itemView.findViewById(R.id.tv_slot_day)
    }
}
