/*
 * Shows a row of slot dates, each as a day-of-month label over a weekday label, and tracks one
 * selected position. The host supplies data through updateList, which replaces the list and
 * redraws every row. onBindViewHolder stores each row's position in the date view's tag. onClick
 * reads that tag back to move, clear or refuse the selection, then reports the new position to the
 * AdapterResponseListener. Days flagged isDayDisabled are drawn grey and cannot become the
 * selection by a tap.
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

class RescheduleSlotDateAdapter(
    private val context: Context,
    private var mListener: AdapterResponseListener
) :

    RecyclerView.Adapter<RescheduleSlotDateAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Null until updateList is called, and getItemCount then reports zero rows.
     */
    private var list: List<SlotAvailabilityModel>? = null
    /**
     * -1 means no date is selected; otherwise it is an index into list.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_row_date, viewGroup, false)
        val holder = ViewHolder(view)
        // The adapter itself is the click listener for every row, and it finds the row later
        // through the view's tag rather than a captured position.
        holder.tvSlotDetail.setOnClickListener(this)
        return holder
    }

    /**
     * A negative selectedPosition keeps the current selection, so a plain refresh can pass -1
     * without clearing the user's pick.
     */
    fun updateList(list: List<SlotAvailabilityModel>?, selectedPosition: Int) {
        this.list = list
        if (selectedPosition >= 0) {
            this.selectedPosition = selectedPosition
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // onClick turns this tag back into a position, so it is set before any styling.
        holder.tvSlotDetail.tag = position
        val slotModel = list?.get(position)
        if (position == selectedPosition) {
            setSelection(holder, true, slotModel?.isDayDisabled!!)
        } else {
            setSelection(holder, false, slotModel?.isDayDisabled!!)
        }
        holder.tvSlotDetail.text =
            TimeUtils.convertDateFormat(slotModel?.date, "MM/dd/yyyy", "dd")
        holder.tvSlotDay.text =
            TimeUtils.convertDateFormat(slotModel.date, "MM/dd/yyyy", "E")
        // A disabled day that is still the selection, for example one passed in through
        // updateList, loses its tag, so onClick ignores taps on it.
        if (slotModel.isDayDisabled && position == selectedPosition) {
            setDisabledSelection(holder)
            holder.tvSlotDetail.tag = null
        }
        if (position == selectedPosition) {
            setSelection(holder, true, slotModel.isDayDisabled)
        } else {
            setSelection(holder, false, slotModel.isDayDisabled)
        }
    }

    override fun onClick(v: View?) {
        // Rows whose tag was cleared during binding fall through here and do nothing.
        if (v!!.id == R.id.tv_slot_detail && v.tag != null) {
            val preSelection = selectedPosition
            // Tapping the selected date again clears the selection
            selectedPosition = if (selectedPosition != v.tag as Int) v.tag as Int else -1

            // Picking a disabled day is undone by restoring the previous position. The listener is
            // told when the selection moves to a different enabled day or is cleared.
            if (selectedPosition != -1) {
                // Example: with date 2 selected, tapping enabled date 5 redraws row 5, reports 5
                // and redraws row 2. Tapping disabled date 3 restores 2 without redrawing or
                // reporting.
                val disabled = list?.get(selectedPosition)?.isDayDisabled ?: false
                if (!disabled) {
                    notifyItemChanged(selectedPosition)
                    if (preSelection != selectedPosition) {
                        mListener.onAdapterResponded(selectedPosition)
                        notifyItemChanged(preSelection, false)
                    }
                } else {
                    selectedPosition = preSelection
                }
            } else {
                // Example: tapping date 5 again while it is selected sets -1, redraws row 5 as
                // unselected and reports -1 to the listener.
                notifyItemChanged(preSelection)
                mListener.onAdapterResponded(selectedPosition)
            }
        }
    }

    /**
     * The disabled flag takes precedence over isSelected: the row gets the grey background and its
     * text colour is left as it was.
     */
    private fun setSelection(holder: ViewHolder, isSelected: Boolean, disabled: Boolean) {
        if (disabled) {
            holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_grey_xlarge_rounded_corner)
        } else {
            if (isSelected) {
                holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_green_xlarge_rounded_corner)
                holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
            } else {
                holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_white_border_grey_xlarge_rounded_corner)
                holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
            }
        }
    }

    private fun setDisabledSelection(holder: ViewHolder) {
        holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_grey_xlarge_rounded_corner)
    }

    /**
     * Looks up the day-of-month and weekday views once for each inflated row.
     */
    class ViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val tvSlotDetail: TextView = row.findViewById(R.id.tv_slot_detail)
        val tvSlotDay: TextView = row.findViewById(R.id.tv_slot_day)
    }

}
