/*
 * Shows a list of optional services, each with a name, a price and a select button, and reports a
 * tapped service to the listener. The adapter does not change the selection itself: a row shows
 * its service's isSelected flag, so the caller changes the data and pushes it back through
 * updateList. The adapter is the one click handler for every row. The button's tag carries the row
 * position from binding to the click.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.order.callbacks.AvailableServiceSelectedListener
import com.valvilio.android.customer.order.service.model.response.review_order.AvailableService
import com.valvilio.android.customer.utils.Utils

class AdditionalServicesAdapter(
	private val context: Context,
	private val listener: AvailableServiceSelectedListener
) :
	RecyclerView.Adapter<AdditionalServicesAdapter.ViewHolder>(), View.OnClickListener {
	/**
	 * Starts empty rather than null, so getItemCount returns 0 before the first updateList.
	 */
	private var list: List<AvailableService>? = ArrayList()

	/**
	 * Replaces the list reference and redraws every row. A null list leaves the adapter showing
	 * zero rows.
	 */
	fun updateList(list: List<AvailableService>?) {
		this.list = list
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(context)
			.inflate(R.layout.item_additional_services_order, parent, false)

		// All buttons share this adapter as their listener. The row is identified only through the
		// tag set in onBindViewHolder.
		view.findViewById<CustomButton>(R.id.btnSelectService).setOnClickListener(this)

		return ViewHolder(view)
	}


	override fun onBindViewHolder(holder: ViewHolder, position: Int) {

		list?.run {
			val test = list?.get(position)

			test?.run {

				// Rewritten on every bind because holders are recycled, so the tag always matches
				// the position now shown.
				holder.btnSelectService.tag = position
				holder.tvExtraChargeName.text = this.name
				// The base price view is hidden for every service, and only the final price is
				// displayed.
				holder.tvBasePrice.visibility = View.GONE
				// If there is no final price value, the price text is left empty.
				holder.tvFinalPrice.text = ""
				// Formats the price with holder_price, passing the unit first and then the
				// formatted amount.
				finalPrice?.value?.let { amount ->
					holder.tvFinalPrice.text = String.format(
						context.getString(R.string.holder_price),
						finalPrice?.unit,
						Utils.formatAmount(amount)
					)
				}

				holder.btnSelectService.isSelected = this.isSelected
			}
		}


	}

	override fun getItemCount(): Int {
		return list?.let {
			it.size
		} ?: 0
	}

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		val tvExtraChargeName: TextView = itemView.findViewById<TextView>(R.id.tvExtraChargeName)
		val tvBasePrice: TextView = itemView.findViewById<TextView>(R.id.tvActualPrice)
		val tvFinalPrice: TextView = itemView.findViewById<TextView>(R.id.tvPrice)
		val btnSelectService: Button = itemView.findViewById<Button>(R.id.btnSelectService)
	}

	override fun onClick(view: View?) {
		when (view?.id) {
			R.id.btnSelectService -> {
				view.tag?.let {
					list?.run {
						// The tag is cast back to Int and indexes the current list, so it relies
						// on the tag set during binding.
						val selectedService = this[it as Int]
						listener.onServiceSelected(selectedService)
					}
				}
			}

		}
	}


}
