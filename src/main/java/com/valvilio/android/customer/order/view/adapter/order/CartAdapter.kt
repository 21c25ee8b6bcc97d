/*
 * Shows cart items, each with a name, a description line, a price and a remove control. Removal
 * happens in two steps. A tap reports the item id and position to CartItemOptionSelectionListener,
 * and the list changes only when the caller then calls removeCartItem. The adapter keeps the
 * caller's own mutable list reference, so removeCartItem removes the entry from that same list
 * object.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.order.service.model.response.cart.CartItem
import com.valvilio.android.customer.utils.Utils

class CartAdapter(
	private val context: Context,
	private val listener: CartItemOptionSelectionListener
) : RecyclerView.Adapter<CartAdapter.ViewHolder>(), View.OnClickListener {

	private var cartItems: MutableList<CartItem>? = null

	fun updateList(list: MutableList<CartItem>?) {
		cartItems = list
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(context).inflate(R.layout.list_row_selected_test, parent, false)
		val holder = ViewHolder(view)
		holder.llRemoveTest.setOnClickListener(this)
		return holder
	}

	override fun getItemCount(): Int {
		return cartItems?.size ?: 0
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		// The position is stored on the remove control so onClick can find the item to remove.
		holder.llRemoveTest.tag = position
		cartItems?.run {
			val item = cartItems?.get(position)
			item?.run {
				holder.tvItemName.text = item.itemName
				// Health-package items (matched case-insensitively) show a test count instead of a
				// sample name. For example, 3 tests format with 3 and "s", while 1 test formats
				// with 1 and an empty suffix. Every other item type shows sampleName.
				val sampleName = if (item.itemType.equals("health-package", true)) item.tests.let {
					String.format(
						context.getString(R.string.holder_test_count),
						item.tests?.size,
						if (item.tests!!.size > 1) "s" else ""
					)
				} else {
					item.sampleName
				}

				// expectedTat is parsed as a double. A positive value fills in the bold report
				// time, and zero or a negative value hides the view.
				item.expectedTat?.let {
					if (item.expectedTat!!.toDouble() > 0) {
						holder.expectedTat.text = Html.fromHtml("Report available in <B>${Utils.getReportExpectedTime(it.toDouble())}</B>")
						holder.expectedTat.visibility = View.VISIBLE
					} else {
						holder.expectedTat.visibility = View.GONE
					}
				}

                // The expected turnaround time is always hidden in the end
                holder.expectedTat.visibility = View.GONE

				holder.tvItemDescription.text = sampleName

				// The price text is set only when finalPrice has a value. The unit is resolved
				// through Utils.getPriceUnit before formatting.
				item.finalPrice?.value?.let {
					item.finalPrice?.value?.toDouble()?.let { amount ->
						holder.tvPrice.text =
							String.format(
								context.getString(R.string.holder_price),
								Utils.getPriceUnit(context, item.finalPrice?.unit),
								Utils.formatAmount(amount)
							)
					}
				}
			}
		}
	}

	override fun onClick(v: View?) {
		cartItems?.run {
			when (v?.id) {
				R.id.ll_remove_test -> {
					v.tag?.let {
						// Passes both the item id and its position, so the caller can later pass
						// that position to removeCartItem.
						listener.onItemRemoved(cartItems?.get(it as Int)?.itemId!!, it as Int)
					}
				}
				else -> {}
			}
		}
	}

	/**
	 * Redrawing every row after removeAt rebinds all tags, so the positions stored on the
	 * remaining rows shift to match the shortened list.
	 */
	fun removeCartItem(position: Int) {
		cartItems?.run {
			cartItems?.removeAt(position)
			notifyDataSetChanged()
		}
	}

	class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val tvItemName: TextView = itemView.findViewById(R.id.tvItemName)
		val tvItemDescription: TextView = itemView.findViewById(R.id.tvItemDescription)
		val tvPrice: TextView = itemView.findViewById(R.id.tvPrice)
		val llRemoveTest: LinearLayout = itemView.findViewById(R.id.ll_remove_test)
		val expectedTat: TextView = itemView.findViewById(R.id.tvExpectedTat)
	}

	/**
	 * Implemented by the screen that owns the cart. It is called when the user taps remove on a
	 * row.
	 */
	interface CartItemOptionSelectionListener {
		fun onItemRemoved(id: String, position: Int)
	}

}
