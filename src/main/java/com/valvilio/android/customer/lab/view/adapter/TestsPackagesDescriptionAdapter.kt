/*
 * Lists the individual tests in a package, where tapping a row expands or collapses its
 * description. Only one row can be expanded at once. The click listener and `onBindViewHolder`
 * share two fields: `expandedPosition` says which row was last tapped, and `isDescriptionVisible`
 * says whether that row is open. The description shows only when the row matches and the flag is
 * false. Each click changes these fields and then asks for rebinds.
 */
package com.valvilio.android.customer.lab.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.lab.service.model.common.IndividualTestDetail

class TestsPackagesDescriptionAdapter(private val context: Context) : RecyclerView.Adapter<TestsPackagesDescriptionAdapter.ViewHolder>() {

    private var list: List<IndividualTestDetail>? = ArrayList()
    /**
     * Inverted in use: false shows the description at `expandedPosition`, true hides it.
     */
    private var isDescriptionVisible: Boolean = false
    /**
     * -1 means no row has been tapped yet, so no row is expanded.
     */
    private var expandedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_row_test_packages, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.layoutView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // Position as stored in the tag by the latest bind of this holder.
                val pos = v.tag as Int

                // Tapping the expanded row again toggles it; tapping another row collapses the previous one
                if (pos == expandedPosition) {
                    isDescriptionVisible = !isDescriptionVisible
                } else {
                    isDescriptionVisible = false
                    // The rebind runs later, after `expandedPosition` has moved to the new row, so
                    // the old row binds as collapsed.
                    if (expandedPosition != -1)
                        notifyItemChanged(expandedPosition)
                }
                expandedPosition = pos
                notifyItemChanged(expandedPosition)
            }
        })
        return viewHolder
    }

    override fun getItemCount(): Int {
        var item = 0
        list?.let {
            item = it.size
        }
        return item
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        list?.let {
            it[position]?.let { t ->
                holder.layoutView.tag = position

                // Name and description fall back to empty text when null, so a recycled holder does
                // not keep the previous row's text.
                (t.name ?: "").let { n ->
                    holder.tvTestName.text = n
                }

                (t.description ?: "").let { n ->
                    holder.tvDescription.text = n
                }

                // Trace: tapping row 2 first sets position 2 and the flag false, so row 2 opens.
                // Tapping row 2 again sets the flag true and it closes. Tapping row 5 next resets
                // the flag to false, closes row 2 and opens row 5.
                if (expandedPosition == position && !isDescriptionVisible) {
                    holder.tvDescription.visibility = View.VISIBLE
                    holder.ivExpand.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expand_less_black_24dp))
                } else {
                    holder.tvDescription.visibility = View.GONE
                    holder.ivExpand.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_expand_more_black_24dp))

                }
            }
        }
    }

    /**
     * Leaves `expandedPosition` unchanged, so the same index stays expanded in the new list.
     */
    fun updateList(list: List<IndividualTestDetail>?) {
        this.list = list
        notifyDataSetChanged()
    }

    class ViewHolder(currentView: View) : RecyclerView.ViewHolder(currentView) {
        val tvTestName = currentView.findViewById<TextView>(R.id.tv_test_packages_name) as TextView
        val tvDescription = currentView.findViewById<TextView>(R.id.tv_test_description) as TextView
        val ivExpand = currentView.findViewById<ImageView>(R.id.iv_expand)
        val layoutView = currentView.findViewById<CardView>(R.id.cv_test_description)
    }
}
