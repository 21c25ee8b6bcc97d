/*
 * Lists address suggestions as text rows and reports a tap as the tapped row's position. The
 * adapter itself is the click listener for every row's text view. onBindViewHolder stores the row
 * position in the view's tag, and onClick reads it back. The position is then passed to the
 * RecyclerViewItemClickListener with LOCATION_PREDICTION_ADAPTER as the request code and both
 * remaining arguments null.
 */
package com.valvilio.android.customer.location.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.RecyclerViewItemClickListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.constants.RequestCodes
import com.valvilio.android.customer.location.service.model.common.address.AddressModel

class LocationSearchAdapter(
    private val context: Context,
    private val listLocationSearch: List<AddressModel>,
    private val onItemClickListener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<LocationSearchAdapter.LocationSearchViewHolder>(),
    View.OnClickListener {


    class LocationSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewLocationSearch: TextView =
            itemView.findViewById<CustomTextView>(R.id.tvLocationSearchItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationSearchViewHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.list_row_location_prediction, parent, false)

        val holder = LocationSearchViewHolder(view)
        // The listener is attached to the text view itself, so it stays in effect for whichever
        // holder wraps this view.
        holder.textViewLocationSearch.setOnClickListener(this)
        return LocationSearchViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listLocationSearch.size
    }

    override fun onBindViewHolder(holder: LocationSearchViewHolder, position: Int) {
        val formattedAddress = listLocationSearch[position].formattedAddress
        holder.textViewLocationSearch.text = formattedAddress
        // The tag is rewritten on every bind, so a recycled view reports the position of the row
        // it currently shows. For example, a view rebound at position 7 reports 7, not its first
        // position.
        holder.textViewLocationSearch.tag = position
    }

    override fun onClick(v: View?) {
        // Clicks on views without an Int tag, or with an id other than tvLocationSearchItem, are
        // ignored.
        if (v != null && v.tag is Int) {
            val position = v.tag as Int
            when (v.id) {
                R.id.tvLocationSearchItem -> {
                    handleItemClicked(position)
                }
            }
        }
    }

    private fun handleItemClicked(position: Int) {
        onItemClickListener.onItemClick(
            RequestCodes.LOCATION_PREDICTION_ADAPTER,
            position,
            null,
            null
        )
    }
}
