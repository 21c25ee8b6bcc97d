/*
 * Shows the time slots for one date and tracks a single chosen slot. updatelist replaces slotList
 * and the selected index, then redraws all rows. onBindViewHolder formats each slot's start time
 * and gives only enabled slots a position tag. onClick reads that tag and redraws the new and old
 * rows through Boolean payloads, which the three-argument onBindViewHolder turns into a plain
 * selection restyle. It then passes the chosen SlotsModel to OnTimeSelected. Disabled slots get a
 * null tag, so they are shown but cannot be picked.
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
import com.valvilio.android.customer.order.service.model.slots.SlotsModel
import com.valvilio.android.customer.utils.TimeUtils

class RescheduleSlotTimeAdapter(
    private val context: Context,
    var slotList: ArrayList<SlotsModel>,
    val listener: OnTimeSelected
) :

    RecyclerView.Adapter<RescheduleSlotTimeAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * -1 when nothing is chosen; a click can move it to another slot but never set it back to -1.
     */
    private var selectedPosition = -1

    /**
     * The host receives the chosen SlotsModel, typed as Any.
     */
    interface OnTimeSelected {
        fun selectedTime(data: Any)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.list_row_slots, viewGroup, false)
        val holder = ViewHolder(view)
        holder.tvSlotDetail.setOnClickListener(this)
        return holder
    }

    override fun getItemCount(): Int {
        return if (!slotList.isEmpty()) slotList.size else 0
    }

    /**
     * Any negative argument clears the selection to -1.
     */
    fun updatelist(slotList: ArrayList<SlotsModel>, selectedPosition: Int) {
        if (selectedPosition >= 0) {
            this.selectedPosition = selectedPosition
        } else {
            this.selectedPosition = -1
        }
        this.slotList = slotList
        this.notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (!slotList.isEmpty()) {
            val time: String =
                TimeUtils.getTime(slotList[position].startTime, "kk:mm", "hh:mm aaa")
            holder.tvSlotDetail.text = time
            if (position == selectedPosition) {
                setSelection(holder, true)
            } else {
                setSelection(holder, false)
            }
            // Disabled styling comes after setSelection so it overrides it. A disabled slot that
            // is also selected gets a green stroke on grey to mark the pick.
            if (slotList[position].isDisabled && position == selectedPosition) {
                setDisabledSelection(holder)
                holder.tvSlotDetail.tag = null
            } else if (slotList[position].isDisabled) {
                holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_grey_xlarge_rounded_corner)
                holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                holder.tvSlotDetail.tag = null
            } else {
                // Only enabled slots carry a position tag, and onClick needs that tag to act on a
                // tap.
                holder.tvSlotDetail.tag = position
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // A Boolean payload restyles only the selection colours, without re-reading the time or
        // the tag. Any other first payload leaves the row unchanged, and an empty payload list
        // falls back to a full bind.
        if (!payloads.isEmpty()) {
            if (payloads[0] is Boolean) {
                setSelection(holder, payloads[0] as Boolean)
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.tv_slot_detail && v.tag != null) {
            val preSelection = selectedPosition
            // Tapping the slot that is already selected keeps it selected rather than clearing it.
            selectedPosition = if (selectedPosition != v.tag as Int) v.tag as Int else selectedPosition
            // Sends true whenever a slot is selected, so the payload bind paints the row green.
            notifyItemChanged(selectedPosition, selectedPosition != -1)
            // The listener fires only when the selection moves to another slot. The old row gets a
            // false payload to draw it unselected, or a full bind when it is disabled.
            if (preSelection != selectedPosition && selectedPosition != -1) {
                // A null payload reaches onBindViewHolder as an empty payload list, which forces
                // the full bind that redraws a disabled row grey. Example: with slot 1 selected,
                // tapping slot 4 sends true to row 4 and false to row 1, then hands slotList[4] to
                // the listener.
                notifyItemChanged(
                    preSelection,
                    if (preSelection >= 0 && slotList[preSelection].isDisabled) null else false
                )
                val data = slotList[selectedPosition]
                listener.selectedTime(data)
            }
        }
    }

    /**
     * Sets both background and text colour, so an enabled row never keeps colours left over from
     * an earlier bind.
     */
    private fun setSelection(holder: ViewHolder, isSelected: Boolean) {
        if (isSelected) {
            holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_green_xlarge_rounded_corner)
            holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
        } else {
            holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_white_border_grey_xlarge_rounded_corner)
            holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
        }
    }

    private fun setDisabledSelection(holder: ViewHolder) {
        holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_grey_xlarge_rounded_corner_green_stroke)
        holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
    }

    /**
     * Holds the single time label, which is both displayed and clicked.
     */
    class ViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val tvSlotDetail: TextView = row.findViewById(R.id.tv_slot_detail)
    }

}
