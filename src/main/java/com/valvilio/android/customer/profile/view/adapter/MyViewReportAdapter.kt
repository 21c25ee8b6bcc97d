/*
 * Lists orders as report cards showing the order id, patient, sample collection time and date,
 * expected report time, and how many reports are ready. updateList replaces the backing list and
 * redraws. onBindViewHolder fills each card and tags it with its position. onClick reads that tag
 * from a view with id R.id.cvReport and forwards the position, with the FRAG_REPORT_DETAILS_VIEW
 * code, to the RecyclerViewItemClickListener.
 */
package com.valvilio.android.customer.profile.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.RecyclerViewItemClickListener
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.utils.TimeUtils

class MyViewReportAdapter(
    private val context: Context,
    private val onItemClickListener: RecyclerViewItemClickListener
) : RecyclerView.Adapter<MyViewReportAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Entries are nullable. A null entry still counts in getItemCount but binds nothing.
     */
    private var list: MutableList<OrderDetail?>? = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.list_row_view_report_details, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        list?.let {
            val order = it[position]
            order?.let {
                // A holder bound to a non-null order is marked non-recyclable, so RecyclerView
                // will not reuse its views for another position.
                holder.setIsRecyclable(false)
                holder.cvReport.tag = position
                // Null fields are skipped rather than cleared, so the TextView keeps what it
                // already shows.
                if (order.shortId != null) {
                    holder.tvOrderId.text = "ID: ${order.shortId}"
                }
                if (order.patient?.name != null) {
                    holder.tvPatientName.text = order.patient?.name
                }

                if (order.sample_collected_at != null) {
                    // The same timestamp is formatted twice: as a 12-hour clock time with AM/PM
                    // for tvDateReport, and as day, full month name and year for tvDate.
                    val startTime = TimeUtils.getTime(
                        order.sample_collected_at,
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "hh:mm aaa"
                    )
                    holder.tvDateReport.text = startTime
                    val startDate = TimeUtils.getTime(
                        order.sample_collected_at,
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "dd MMMM yyyy"
                    )
                    holder.tvDate.text = startDate
                }

                // Ready count is total minus pending. For example, 5 total with 2 pending gives
                // 3/5 Reports Ready, and 0 pending gives Full Report Available. A total of 0 with
                // 0 pending also takes the full-report branch.
                val readyReports: Int = order.total_report_count - order.reports_pending_count
                if (readyReports == order.total_report_count) {
                    holder.tvReportStatus.text = "Full Report Available"
                } else {
                    holder.tvReportStatus.text = "${readyReports}/${order.total_report_count} Reports Ready"
                }

                holder.tvReportTime.text = order.reportExpectedTime
            }

        }
    }

    override fun onClick(view: View?) {
        // Views without an Int tag are ignored, so only a view that carries a bound position is
        // handled.
        if (view != null && view.tag is Int) {
            val position = view.tag as Int
            when (view.id) {
                R.id.cvReport -> handleItemClicked(position)
            }

        }
    }

    fun updateList(list: List<OrderDetail>?) {
        // The incoming list is cast, not copied, to MutableList<OrderDetail?>. A null argument
        // leaves the adapter with zero rows.
        this.list = list as MutableList<OrderDetail?>?
        notifyDataSetChanged()
    }

    private fun handleItemClicked(position: Int) {
        // RequestFragment.FRAG_REPORT_DETAILS_VIEW is the action code reported for a report card click
        onItemClickListener.onItemClick(RequestFragment.FRAG_REPORT_DETAILS_VIEW, position, null, null)
    }

    /**
     * Looks up each child view once per holder so that binding does not repeat findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cvReport: CardView = itemView.findViewById(R.id.cvReport)
        var tvOrderId: TextView = itemView.findViewById(R.id.tvOrderId)
        var tvDate: TextView = itemView.findViewById(R.id.tvDate)
        var tvDateReport: TextView = itemView.findViewById(R.id.tvDateReport)
        var tvPatientName: TextView = itemView.findViewById(R.id.tvPatientName)
        var tvReportTime: TextView = itemView.findViewById(R.id.tvReportTime)
        var tvReportStatus: TextView = itemView.findViewById(R.id.tvReportStatus)
    }


}
