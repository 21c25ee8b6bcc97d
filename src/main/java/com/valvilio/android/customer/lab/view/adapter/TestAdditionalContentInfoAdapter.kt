/*
 * Shows titled cards that expand when tapped to reveal HTML content in a WebView, swapping the
 * plus icon for a minus icon. The click handler reads the row position from the card's tag, which
 * onBindViewHolder writes. It then updates the shared expandedPosition and isDescriptionVisible
 * fields and requests rebinds. onBindViewHolder derives each row's visibility from those two
 * fields, so at most one row is open at a time.
 */
package com.valvilio.android.customer.lab.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.lab.service.model.common.TestItemContent

import java.util.ArrayList

class TestAdditionalContentInfoAdapter(private val context: Context) :
    RecyclerView.Adapter<TestAdditionalContentInfoAdapter.ViewHolder>() {

    private var list: List<TestItemContent>? = ArrayList()

    /**
     * Rebinds every row, but expandedPosition and isDescriptionVisible keep their values across
     * updates.
     */
    fun updateList(list: List<TestItemContent>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Index of the last tapped row, or -1 before any tap.
     */
    private var expandedPosition = -1
    /**
     * True means the tapped row is collapsed, since onBindViewHolder shows content only while this
     * is false.
     */
    private var isDescriptionVisible = false

    class ViewHolder(currentView: View) : RecyclerView.ViewHolder(currentView) {
        val tvDescription: WebView = currentView.findViewById(R.id.tvDescription)
        val ivExpand: ImageView = currentView.findViewById(R.id.iv_expand)
        val tvTitle: TextView = currentView.findViewById(R.id.tvTitle)
        val layoutView: CardView = currentView.findViewById(R.id.cv_test_description)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.list_test_detail_item_content, parent, false)
        val holder = ViewHolder(view)
        holder.layoutView.setOnClickListener {
            val position = it?.tag as Int
            // Tapping the same row flips the flag, so row 2 tapped three times goes open, closed,
            // open. Tapping another row resets the flag to open the new row and rebinds the old
            // one, which collapses because expandedPosition no longer matches it.
            if (position == expandedPosition) {
                isDescriptionVisible = !isDescriptionVisible
            } else {
                isDescriptionVisible = false
                if (expandedPosition != -1) {
                    notifyItemChanged(expandedPosition)
                }
            }
            expandedPosition = position
            notifyItemChanged(expandedPosition)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        list?.let {
            val item = it[position] ?: return@let
            holder.layoutView.tag = position

            // A null title or content leaves whatever the recycled view already shows.
            item.title?.let { title ->
                holder.tvTitle.text = title
            }

            item.content?.let { content ->
                holder.tvDescription.loadData(content, "text/html", "UTF-8")
            }

            if (expandedPosition == position && !isDescriptionVisible) {
                holder.tvDescription.visibility = View.VISIBLE
                holder.ivExpand.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_minus_collapse
                    )
                )
            } else {
                holder.tvDescription.visibility = View.GONE
                holder.ivExpand.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_plus_expand
                    )
                )
            }
        }
    }
}
