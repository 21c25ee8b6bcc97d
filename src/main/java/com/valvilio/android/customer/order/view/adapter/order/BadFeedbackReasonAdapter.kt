/*
 * Lets the user toggle any number of feedback reasons. A boolean list kept parallel to the reason
 * list records which reasons are picked. Each tap flips one flag, restyles the rows, and sends the
 * listener every reason that is picked right now, in list order.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView

class BadFeedbackReasonAdapter(
	private val mContext: Context,
	private val adapterResponseListener: AdapterResponseListener
) : RecyclerView.Adapter<BadFeedbackReasonAdapter.ViewHolder>(), View.OnClickListener {

	private var reasonList: List<String>? = null
	/**
	 * Has the same length and index order as reasonList, and is rebuilt in updateList.
	 */
	private var selectedItems: MutableList<Boolean>? = null

	/**
	 * A new list clears every earlier selection, because each flag starts as false.
	 */
	fun updateList(list: List<String>?) {
		reasonList = list
		selectedItems = ArrayList()
		for (ignored in reasonList!!) {
			selectedItems?.add(false)
		}
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(mContext)
			.inflate(R.layout.list_row_bad_feedback_reasons, parent, false)
		val holder = ViewHolder(view)
		// The text view is the tap target, and its tag holds the row position.
		holder.tvReasonText.setOnClickListener(this)
		return holder
	}

	override fun getItemCount(): Int {
		return reasonList?.size ?: 0
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		reasonList?.run {
			holder.tvReasonText.text = reasonList?.get(position)
			holder.tvReasonText.tag = position
			setSelectedPosition(holder, position)
		}
	}

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val tvReasonText: TextView = itemView.findViewById<CustomTextView>(R.id.tvReasonText) as TextView
	}

	override fun onClick(v: View?) {
		if (v != null && v.tag != null) {
			val positionIndex = v.tag as Int
			selectedItems?.let {
				// Flips the flag, so a second tap on the same reason removes it from the
				// selection.
				if (it[positionIndex]) {
					selectedItems?.set(positionIndex, false)
				} else {
					selectedItems?.set(positionIndex, true)
				}
				notifyDataSetChanged()

				// Rebuilt from scratch on each tap, so the listener always gets the whole
				// selection. For example, with reasons A, B, C where B and C are picked, it gets
				// [B, C]. Tapping B again then sends [C], and clearing every reason sends an empty
				// list.
				val selectedReasons: MutableList<String> = ArrayList()
				for (indexOfReason in it.indices) {
					if (it[indexOfReason])
						reasonList?.let { reason ->
							selectedReasons.add(reason[indexOfReason])
						}
				}
				adapterResponseListener.onAdapterResponded(selectedReasons)
			}
		}
	}

	/**
	 * Both branches set both the text colour and the background, so a recycled row never keeps the
	 * styling of an earlier row.
	 */
	private fun setSelectedPosition(holder: ViewHolder, position: Int) {
		selectedItems?.let {
			if (it[position]) {
				holder.tvReasonText.setTextColor(mContext.resources.getColor(R.color.colorRedDark1))
				holder.tvReasonText.setBackgroundResource(R.drawable.red_background)
			} else {
				holder.tvReasonText.setTextColor(mContext.resources.getColor(R.color.colorBlack))
				holder.tvReasonText.setBackgroundResource(R.color.colorWhite)
			}
		}
	}
}
