/*
 * Lists family members, showing each one's name and a combined age and gender text built from the
 * date of birth and gender. Tapping a row's edit layout passes that member to the
 * AdapterResponseListener given at construction. updateList replaces the backing list and redraws
 * all rows, and each ViewHolder looks up its views once when it is created.
 */
package com.valvilio.android.customer.profile.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.profile.service.model.response.subscription.SubscriptionDetails
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.Plan
import com.valvilio.android.customer.utils.TextUtils

class FamilyProfileAdapter(
    private val context: Context,
    private val listener: AdapterResponseListener
) : RecyclerView.Adapter<FamilyProfileAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Starts empty; getItemCount reports 0 whenever this is null.
     */
    private var list: MutableList<FamilyMember>? = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.list_row_family_item,
            parent, false
        )
        return ViewHolder(view)
    }

    fun updateList(list: MutableList<FamilyMember>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Null only when the list itself is null, and then the text views keep whatever the
        // recycled row showed before.
        val member = list?.get(position)
        if (member != null) {
            holder.tvName?.text = member.name
            holder.tvAgeGender?.text = TextUtils.getAgeAndGender(member.DOB, member.gender)
        }
        // Set again on every bind, so a recycled row reports the member now at its position; for a
        // null member onClickEdit does nothing.
        holder.layoutEditMember?.setOnClickListener { onClickEdit(member) }
    }

    fun getActiveSubscription(family: FamilyMember?): String? {
        val subscriptionDetails: List<SubscriptionDetails>? = family?.subscriptionDetails
        if (subscriptionDetails != null && !subscriptionDetails.isEmpty()) {
            for (subscription in subscriptionDetails) {
                val plan: Plan? = subscription.plan
                plan?.active
            }
        }
        return null
    }

    private fun onClickEdit(user: FamilyMember?) {
        if (user != null) {
            listener.onAdapterResponded(user)
        }
    }

    override fun onClick(view: View?) {
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These are filled in init from itemView; onBindViewHolder uses safe calls, so a layout
         * without one of these ids leaves that part unset instead of crashing.
         */
        var tvName: CustomTextView? = null
        var tvAgeGender: CustomTextView? = null
        var layoutEditMember: LinearLayout? = null

        init {
            tvName = itemView.findViewById(R.id.tvName)
            tvAgeGender = itemView.findViewById(R.id.tvAgeGender)
            // The edit tap target is the whole row layout, not a separate edit button.
            layoutEditMember = itemView.findViewById(R.id.familyMemberRowLayout)
        }
    }
}
