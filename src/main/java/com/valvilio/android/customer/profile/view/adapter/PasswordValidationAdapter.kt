/*
 * Shows a checklist of password rules. A rule that is met is drawn with a green tick and
 * primary-colored text, and an unmet rule with a grey dot and grey text. The caller passes freshly
 * evaluated rules to updateList, which rebinds every row. Nothing is shown before the first call.
 */
package com.valvilio.android.customer.profile.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.profile.service.model.common.PasswordValidation

class PasswordValidationAdapter(private val context: Context) : RecyclerView.Adapter<PasswordValidationAdapter.ViewHolder>() {
    private var passwordRequirements: List<PasswordValidation>? = null

    fun updateList(list: List<PasswordValidation>) {
        this.passwordRequirements = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val passwordValidationView = LayoutInflater.from(context).inflate(R.layout.item_password_validity, parent, false)
        return ViewHolder(passwordValidationView)
    }

    override fun getItemCount(): Int {
        return passwordRequirements?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        passwordRequirements?.let {
            val passwordRequirement = it[position]
            // Both branches set the drawable, the color and the text, so a reused row keeps no
            // styling from a rule of the opposite state.
            if (passwordRequirement.isValid) {
                // The drawable sits at the start (left) of the text, and the zeros mean there is
                // no top, right or bottom drawable.
                holder.tvPasswordValidity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_green_tick, 0, 0, 0)
                holder.tvPasswordValidity.setTextColor(context.resources.getColor(R.color.colorPrimary))
                holder.tvPasswordValidity.text = passwordRequirement.name
            } else {
                holder.tvPasswordValidity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.grey_dot, 0, 0, 0)
                holder.tvPasswordValidity.setTextColor(context.resources.getColor(R.color.colorGrey))
                holder.tvPasswordValidity.text = passwordRequirement.name
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPasswordValidity: TextView = itemView.findViewById(R.id.tvPasswordValidity)
    }
}
