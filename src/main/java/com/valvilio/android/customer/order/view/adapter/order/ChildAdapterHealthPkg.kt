/*
 * Shows the individual tests of one health package as nested rows, each with its name and, unless
 * a full report exists, a report status label and an expected report time. The parent adapter
 * builds one instance per package row and passes the tests, the id used for report requests, the
 * click listener and the full-report flag. Binding stores the row position in the status label's
 * tag. It makes the label clickable only when the test's report has been sent, so a tap is
 * resolved back to a test code and forwarded to the listener along with the id.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterTypeResponseListener
import com.valvilio.android.customer.lab.service.model.common.IndividualTestDetail

class ChildAdapterHealthPkg(var list: List<IndividualTestDetail>?, var limsId: String?,
                            private var listener1: AdapterTypeResponseListener,
                            var isFullReportAvailable: Boolean) :
    RecyclerView.Adapter<ChildAdapterHealthPkg.ViewHolder>(), View.OnClickListener {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.child_recycler, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so nothing is bound.
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The tag is set before the null check, so each recycled label carries its current
        // position for onClick.
        holder.tvReportStatus.tag = position
        list?.let { it ->
            val testDetail = it[position]

            holder.textView.text = testDetail.test_name
            when {
                // A full report hides both per-test labels; only the test name stays visible.
                isFullReportAvailable -> {
                    holder.tvReportStatus.visibility = View.GONE
                    holder.tvTestDuration.visibility = View.GONE
                }
                else -> {
                    when {
                        testDetail.report_sent_at != null  -> {
                            holder.tvReportStatus.setOnClickListener(this)
                            // Restoring the colors captured at holder creation undoes the pending
                            // color that a recycled row may still carry.
                            holder.tvReportStatus.setTextColor(holder.defaultStatusColors)
                            holder.tvReportStatus.text = "VIEW REPORT"
                        }
                        else -> {
                            holder.tvReportStatus.text = "PENDING"
                            // Clearing the listener stops a recycled pending row from firing a
                            // report request.
                            holder.tvReportStatus.setOnClickListener(null)
                            // API 26 and later read the color through the context; older versions
                            // use the deprecated Resources call.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                holder.tvReportStatus.setTextColor(holder.itemView.context.getColor(R.color.cardview_shadow_end_color))
                            } else {
                                @Suppress("DEPRECATION")
                                holder.tvReportStatus.setTextColor(holder.itemView.resources.getColor(R.color.cardview_shadow_end_color))
                            }
                        }

                    }

                    holder.tvTestDuration.text = testDetail.reportExpectedTime

                    // Both labels are made visible explicitly because views are reused and must
                    // not rely on an earlier bind's state.
                    holder.tvTestDuration.visibility = View.VISIBLE
                    holder.tvReportStatus.visibility = View.VISIBLE

                }
            }

        }


    }

    /**
     * Only the reference is replaced; no change notification is sent from here.
     */
    fun updateList(list: List<IndividualTestDetail>) {
        this.list = list
    }

    // The status view's tag holds the adapter position of the clicked test
    override fun onClick(view: View?) {
        // Both the view id and a non-null tag are required, so only status labels bound in
        // onBindViewHolder send a request. The tag is cast to Int to pick the test whose test_cd
        // goes to the listener.
        if (view?.id == R.id.order_tv_status && view.tag != null) {
            list?.let {
                listener1.OnAdapterTypeResponseListener(limsId, it[view.tag as Int].test_cd)
            }

        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.child_textView)
        val tvReportStatus: TextView = itemView.findViewById(R.id.order_tv_status)
        /**
         * Captured once at creation, before any bind changes the color, so the "VIEW REPORT"
         * branch can restore the layout's original colors.
         */
        val defaultStatusColors: ColorStateList = tvReportStatus.textColors
        val tvTestDuration: TextView = itemView.findViewById(R.id.tvTestDuration)
    }

}
