/*
 * Shows time slots as tappable chips and tracks one selected position. updatelist replaces the
 * data and the selection together. onBindViewHolder styles each row from its slot and from
 * selectedPosition. onClick moves the selection, restyles the affected rows and passes the chosen
 * SlotsModel to OnTimeSelected. A row's tag holds its position only when the slot is enabled,
 * which keeps disabled slots out of selection.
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

class SlotTimeAdapter(private val context: Context, var slotList: ArrayList<SlotsModel>, val listener: OnTimeSelected) : RecyclerView.Adapter<SlotTimeAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Index of the highlighted slot, or -1 for none; both bind paths read it, and onClick and
     * updatelist change it.
     */
    private var selectedPosition: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.list_row_slots, parent, false)
        val holder: ViewHolder = ViewHolder(v)
        // One listener serves every row and tells rows apart by the tag set in onBindViewHolder,
        // not by the holder.
        holder.tvSlotDetail.setOnClickListener(this)
        return holder
    }

    override fun getItemCount(): Int {
        return if (!slotList.isEmpty())
            slotList.size
        else
            0
    }

    /**
     * Any negative selectedPosition is stored as -1, so -5 and -1 both mean nothing is selected;
     * the whole list is then rebound.
     */
    fun updatelist(slotList: ArrayList<SlotsModel>, selectedPosition: Int) {
        if (selectedPosition >= 0) {
            this.selectedPosition = selectedPosition
        } else {
            this.selectedPosition = -1
        }
        this.slotList = slotList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (!slotList.isEmpty()) {
            // startTime goes to TimeUtils.getTime with the 24-hour input pattern "kk:mm" and the
            // 12-hour output pattern "hh:mm aaa".
            var time = TimeUtils.getTime(slotList.get(position).startTime, "kk:mm", "hh:mm aaa")
            holder.tvSlotDetail.setText(time)
            if (position == selectedPosition) {
                setSelection(holder, true)
            } else
                setSelection(holder, false)
            // The disabled styles are applied after setSelection, so they replace its background;
            // a disabled slot gets a null tag and onClick ignores it, even when it is the selected
            // one.
            if (slotList.get(position).isDisabled && position == selectedPosition) {
                setDisabledSelection(holder)
                holder.tvSlotDetail.setTag(null)
            } else if (slotList.get(position).isDisabled) {
                holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_grey_xlarge_rounded_corner)
                holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                holder.tvSlotDetail.setTag(null)
            } else {
                holder.tvSlotDetail.setTag(position)
            }

        }
    }

    /**
     * An empty payload list falls through to the full bind; a Boolean payload, as sent by onClick,
     * only swaps the selected or unselected style and leaves text and tag alone.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty())
            super.onBindViewHolder(holder, position, payloads)
        else if (payloads[0] is Boolean) {
            setSelection(holder, payloads[0] as Boolean)
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_slot_detail -> {
                if (v.getTag() != null) {
                    var tempPosition: Int = selectedPosition
                    // Example: with row 2 selected, tapping row 5 sets selectedPosition to 5,
                    // restyles row 5 through the Boolean payload, fully rebinds row 2 and sends
                    // slotList[5] to the listener. Tapping the row that is already selected only
                    // restyles it and calls no listener.
                    selectedPosition = if (selectedPosition != (v.getTag() as Int)) (v.getTag() as Int) else selectedPosition
                    notifyItemChanged(selectedPosition, selectedPosition != -1)
                    if (tempPosition != selectedPosition && selectedPosition != -1) {
                        notifyItemChanged(tempPosition)
                        listener.selectedTime(slotList.get(selectedPosition))
                    }
                }
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSlotDetail: TextView = itemView.findViewById(R.id.tv_slot_detail)
    }

    private fun setSelection(holder: ViewHolder?, isSelected: Boolean) {
        if (isSelected) {
            holder!!.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_green_xlarge_rounded_corner)
            holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
        } else {
            holder!!.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_white_border_grey_xlarge_rounded_corner)
            holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
        }
    }


    private fun setDisabledSelection(holder: ViewHolder) {
        holder.tvSlotDetail.setBackgroundResource(R.drawable.drawable_background_grey_xlarge_rounded_corner_green_stroke)
        holder.tvSlotDetail.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
    }


    interface OnTimeSelected {
        fun selectedTime(data: Any)
    }
}
