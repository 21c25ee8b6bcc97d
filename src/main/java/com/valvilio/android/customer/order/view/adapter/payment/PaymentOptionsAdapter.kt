/*
 * Lists payment modes, shows a check icon for the selected one and reports a tapped mode to an
 * AdapterResponseListener. Selection lives in each PaymentMode's isSelected flag, not in the
 * adapter. So updateList(String) can set it from outside by key, and the click path reuses it to
 * clear every other mode.
 */
package com.valvilio.android.customer.order.view.adapter.payment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.order.service.model.response.payment.PaymentMode

class PaymentOptionsAdapter(private val mContext: Context, private val adapterResponseListener: AdapterResponseListener) : RecyclerView.Adapter<PaymentOptionsAdapter.ViewHolder>(), View.OnClickListener {

    private var list: ArrayList<PaymentMode>? = null

    fun updateList(list: ArrayList<PaymentMode>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Marks as selected exactly the modes whose key equals paymentMode and clears the rest; with a
     * null or empty list it does nothing, not even a rebind.
     */
    fun updateList(paymentMode: String) {
        if (!list.isNullOrEmpty()) {
            list!!.forEach {
                it.isSelected = it.key == paymentMode
            }
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_row_payment_options, parent, false)
        val holder = ViewHolder(v)
        holder.llPaymentMode.setOnClickListener(this)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        list?.let { it ->
            if (it.isNotEmpty()) {
                val data = it[position]
                // The row's position is stored as the tag on the clickable layout, and onClick
                // uses it to find the PaymentMode.
                holder.llPaymentMode.tag = position
                holder.payOption.text = data.name
                // A null description hides the message view, so a recycled row does not keep an
                // older message.
                data.description?.let {
                    holder.tv_pay_msg.text = it
                    holder.tv_pay_msg.visibility = View.VISIBLE
                } ?: run {
                    holder.tv_pay_msg.visibility = View.GONE
                }
                setSelectedPosition(holder, data.isSelected)
            }
        }
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onClick(v: View?) {
        val bundle = Bundle()
        when (v?.id) {
            R.id.viewSelectedPayment -> {
                val position = v?.tag as Int
                list?.let {
                    val selectedPaymentMode = it[position]
                    // The tapped mode's flag is flipped. Only when that leaves it selected is its
                    // key put in a Bundle under "argExtra1" and then passed to updateList, which
                    // clears all other modes and rebinds. Example: with A selected, tapping B
                    // selects B, sends B's key to the listener and clears A.
                    selectedPaymentMode.isSelected = !selectedPaymentMode.isSelected
                    if (selectedPaymentMode.isSelected) {
                        bundle.putString("argExtra1", selectedPaymentMode.key)
                        adapterResponseListener.onAdapterResponded(bundle)
                        selectedPaymentMode.key?.let {
                            updateList(it)
                        }
                    }
                }
            }

        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llPaymentMode: ConstraintLayout = itemView.findViewById(R.id.viewSelectedPayment)
        val payOption: TextView
        val iv_check: ImageView
        val tv_pay_msg: TextView

        init {
            payOption = itemView.findViewById(R.id.tv_pay_opt_card)
            iv_check = itemView.findViewById(R.id.iv_check)
            tv_pay_msg = itemView.findViewById(R.id.tv_pay_msg)
        }

    }

    private fun setSelectedPosition(holder: ViewHolder, isSelected: Boolean) {
        if (isSelected) {
            holder.iv_check.setImageResource(R.drawable.ic_check_green_background)
        } else {
            holder.iv_check.setImageResource(R.drawable.ic_check_grey_background)
        }

    }
}
