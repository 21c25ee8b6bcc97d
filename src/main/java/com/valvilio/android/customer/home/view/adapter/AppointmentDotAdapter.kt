/*
 * Draws a row of dots. updateList sets how many there are, and the dot at selectedPos is green
 * while all the others are grey. The two ways to set the selection behave differently.
 * updateSelectedPosition only stores the index, so the change appears at the next rebind.
 * selectedPosition ignores NO_POSITION and redraws every dot at once.
 */
package com.valvilio.android.customer.home.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R

class AppointmentDotAdapter : RecyclerView.Adapter<AppointmentDotAdapter.ViewHolder>() {

    private var countDots = 0
    private var selectedPos = 0

    fun updateList(count: Int) {
        countDots = count
        notifyDataSetChanged()
    }

    fun updateSelectedPosition(position: Int) {
        selectedPos = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.dot_grey, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // selectedPos starts at 0, so the first dot is green by default. An index outside 0 until
        // countDots leaves every dot grey.
        if (position == selectedPos) {
            holder.viewDot.setBackgroundResource(R.drawable.green_dot)
        } else {
            holder.viewDot.setBackgroundResource(R.drawable.grey_dot)
        }
    }

    override fun getItemCount(): Int {
        return countDots
    }

    fun selectedPosition(position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            selectedPos = position
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val viewDot: RelativeLayout = view.findViewById(R.id.viewDot)
    }
}
