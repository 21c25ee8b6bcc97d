/*
 * Lists family members as selectable patient rows, each with its own edit button, and highlights
 * one chosen row. updateList replaces the data and the chosen index and redraws every row. Binding
 * resets each row to the grey look and turns only the chosen one green. Taps on a row or on its
 * edit button reach one click handler, which tells them apart by view id and uses the position in
 * the view's tag to look up the member passed to the listener.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.utils.TextUtils

class SelectPatientAdapter(

    private val context: Context,
    private val listener: SelectPatientAdapterResponseListener

) : RecyclerView.Adapter<SelectPatientAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Null until updateList runs; getItemCount then returns 0, so no row is bound before data
     * arrives.
     */
    private var list: MutableList<FamilyMember>? = null
    /**
     * -1 matches no row, so nothing is green until a row is tapped or updateList passes an index.
     */
    private var selectedPosition: Int = -1
    /**
     * Set from selectedPosition on each row tap so the previously chosen row can be redrawn grey.
     */
    private var lastPosition: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.list_row_select_patient,
            parent,
            false
        )

        return ViewHolder(view).apply {
            llSelectPatient.setOnClickListener(this@SelectPatientAdapter)
            // Both views share this adapter as their listener, and onClick routes by view id.
            btnEditPatient.setOnClickListener(this@SelectPatientAdapter)
        }
    }

    fun updateList(list: List<FamilyMember>, selectedPosition: Int) {
        this.list = list as MutableList<FamilyMember>
        this.selectedPosition = selectedPosition

        // Full redraw, because both the rows and the chosen index may have changed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Both clickable views carry the row position to onClick; the tags are rewritten on every
        // bind because holders are recycled.
        holder.llSelectPatient.tag = position
        holder.btnEditPatient.tag = position

        // Resets to grey first, because a recycled holder may still show the green look of another
        // row.
        holder.btnSelectPatient.setImageResource(R.drawable.ic_check_grey_background)
        holder.llSelectPatient.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)

        holder.apply {
            if (position == selectedPosition) {
                setSelectedPosition(this, true)
            }
        }

        val data = list?.get(position)

        holder.tvName?.text = data?.name
        holder.tvAgeGender?.text = TextUtils.getAgeAndGender(
            data?.DOB,
            data?.gender
        )
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.ll_select_patient -> {

                if (view.tag != null) {
                    lastPosition = selectedPosition
                    // Example: with row 2 chosen, a tap on row 0 sets lastPosition to 2 and
                    // selectedPosition to 0, then row 0 is redrawn green and row 2 grey.
                    selectedPosition = view.tag as Int

                    if (lastPosition == null || lastPosition != selectedPosition) {
                        // No bind override here reads the payload, so each call ends in the plain
                        // onBindViewHolder.
                        notifyItemChanged(
                            selectedPosition,
                            selectedPosition != -1
                        )

                        notifyItemChanged(
                            lastPosition!!,
                            false
                        )
                    }

                    // Runs on every row tap, including a tap on the row already chosen.
                    listener.onPatientSelected(
                        list?.get(selectedPosition)
                    )
                }
            }

            R.id.btnEditPatient -> {
                // The edit button is not tied to selection, so editing leaves the highlight where
                // it is.
                val position = view.tag as Int

                listener.onEditPatient(
                    list?.get(position)
                )
            }
        }
    }

    /**
     * Bind calls this only with true; the false branch draws the same grey look that bind applies
     * first.
     */
    private fun setSelectedPosition(holder: ViewHolder, isSelected: Boolean) {

        if (isSelected) {

            holder.btnSelectPatient.setImageResource(R.drawable.ic_check_green_background)
            holder.llSelectPatient.setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)

        } else {

            holder.btnSelectPatient.setImageResource(R.drawable.ic_check_grey_background)
            holder.llSelectPatient.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btnSelectPatient: ImageView = itemView.findViewById(R.id.btn_select_patient)
        val llSelectPatient: ConstraintLayout = itemView.findViewById(R.id.ll_select_patient)
        val btnEditPatient: ImageView = itemView.findViewById(R.id.btnEditPatient)
        /**
         * Name and age views are nullable and filled in init, and bind writes to them through safe
         * calls.
         */
        var tvName: CustomTextView? = null
        var tvAgeGender: CustomTextView? = null

        init {
            tvName = itemView.findViewById(R.id.tvName)
            tvAgeGender = itemView.findViewById(R.id.tvAgeGender)
        }
    }
}
