/*
 * Shows the tests and packages of one order. Each row is either a single test with its report
 * status or a collapsible package that hosts a nested list of its tests. updateList stores the
 * list, the order id and the full-report flag together and redraws, and binding reads all three. A
 * row is treated as a test when test_name is non-null, otherwise as a package when package_name is
 * non-null. For packages a ChildAdapterHealthPkg receives the same id, listener and flag, so taps
 * on nested status labels reach the same listener as top-level ones, which go through this class's
 * onClick.
 */
package com.valvilio.android.customer.order.view.adapter.order

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterTypeResponseListener
import com.valvilio.android.customer.base.view.customviews.DividerItemDecorator
import com.valvilio.android.customer.lab.service.model.common.TestDetailsOrder

class ReportDetailAdapter(private val context: Context,private var listener1: AdapterTypeResponseListener) :
    RecyclerView.Adapter<ReportDetailAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Null until the first updateList, so the adapter starts with zero rows.
     */
    private var list: List<TestDetailsOrder>? = null


    /**
     * Sent with the test code on every report tap, from this adapter and from each nested one.
     */
    private var orderId : String? = null
    private var isFullReportAvailable : Boolean = false

    /**
     * Replaces the tests and packages of an order and refreshes the view.
     *
     * @param list
     * @param orderId
     * @param isFullReportAvailable
     */

    fun updateList(list: List<TestDetailsOrder>?,orderId:String,isFullReportAvailable:Boolean) {
        this.list = list
        this.orderId = orderId
        this.isFullReportAvailable = isFullReportAvailable
        notifyDataSetChanged()
    }

    /**
     * Every position gets the same value, the current list size, and onCreateViewHolder ignores
     * viewType, so all rows use one layout.
     */
    override fun getItemViewType(position: Int): Int {
        return list?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.child_repo_pack_details, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        list?.let { nameList ->
            holder.order_tv_status.tag = position
            val testDetailsOrder = nameList[position]

            // The test branch's let yields a non-null Unit, so the package branch runs only when
            // test_name is null. If both names are null, neither branch runs and the views keep
            // the state from their last bind.
            testDetailsOrder.test_name?. let {
                // Test rows hide the divider and package header and show the test layout; package
                // rows do the reverse.
                holder.idview.visibility = View.GONE

                holder.hllayout.visibility = View.GONE
                holder.lltest.visibility = View.VISIBLE

                holder.textViewOrderName.text = it

                when {
                    isFullReportAvailable -> {
                        holder.order_tv_status.visibility = View.GONE
                        holder.tvTestDuration.visibility = View.GONE
                    }
                    else -> {
                        when {
                            testDetailsOrder.report_sent_at != null  -> {
                                holder.order_tv_status.setOnClickListener(this)
                                holder.order_tv_status.setTextColor(holder.defaultStatusColors)

                                // Status texts come from string resources and are uppercased with
                                // the default locale.
                                holder.order_tv_status.text = context.getString(R.string.report_status_ready).toUpperCase()
                            }
                            else -> {
                                holder.order_tv_status.setOnClickListener(null)
                                holder.order_tv_status.text = context.getString(R.string.report_status_pending).toUpperCase()
                                holder.order_tv_status.setTextColor(ContextCompat.getColor(context, R.color.cardview_shadow_end_color))
                            }

                        }

                        // reportExpectedTime is parsed as HTML, so any markup in it is rendered
                        // rather than shown as raw text.
                        holder.tvTestDuration.text = Html.fromHtml(testDetailsOrder.reportExpectedTime)

                        holder.tvTestDuration.visibility = View.VISIBLE

                        holder.order_tv_status.visibility = View.VISIBLE
                    }
                }
            }?: testDetailsOrder.package_name?.let {
                holder.idview.visibility = View.VISIBLE
                holder.lltest.visibility = View.GONE
                holder.hllayout.visibility = View.VISIBLE
                holder.tvPackageType.text = it
                // For example, a package with 5 tests fills label_tests with 5, and a null tests
                // list gives 0.
                holder.tvNoOfTest.text = context.getString(R.string.label_tests, testDetailsOrder.tests?.size?:0)

                // A new layout manager is set on every bind of a package row.
                holder.rvTest_Health_pkg.layoutManager = LinearLayoutManager(holder.rvTest_Health_pkg.context, RecyclerView.VERTICAL, false)
                val mDividerItemDecoration = ContextCompat.getDrawable(holder.rvTest_Health_pkg.context, R.drawable.drawable_line_grey)?.let {
                    DividerItemDecorator(it)
                }
                // The decorator is added only when the nested list has none, so rebinding a
                // recycled holder does not stack dividers.
                if (mDividerItemDecoration != null && holder.rvTest_Health_pkg.itemDecorationCount == 0) {
                    holder.rvTest_Health_pkg.addItemDecoration(mDividerItemDecoration)
                }
                // A fresh child adapter is built on each bind with this adapter's current order
                // id, listener and full-report flag.
                holder.rvTest_Health_pkg.adapter = ChildAdapterHealthPkg(testDetailsOrder.tests,orderId,listener1,isFullReportAvailable)

                isFilterCardVisible = false
                // Each package bind starts collapsed with the down arrow, whatever state the
                // recycled holder had.
                holder.rvTest_Health_pkg.visibility = View.GONE
                holder.tvPackageType.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0)

            }

            // The tap handler reads the nested list's visibility. When it is hidden, the list is
            // shown with the up arrow and the flag is cleared. When it is shown, the list is hidden
            // with the down arrow and the flag is set.
            holder.tvPackageType.setOnClickListener(object :View.OnClickListener{
                // The handler is attached on every bind, test rows included, and it only touches
                // this holder's own views.
                override fun onClick(v: View?) {
                    if(holder.rvTest_Health_pkg.visibility != View.VISIBLE){
                        isFilterCardVisible = false
                        holder.rvTest_Health_pkg.visibility = View.VISIBLE
                        holder.tvPackageType.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_keyboard_arrow_up_black_24dp, 0)
                    } else {
                        isFilterCardVisible = true
                        holder.rvTest_Health_pkg.visibility = View.GONE
                        holder.tvPackageType.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.ic_keyboard_arrow_down_black_24dp, 0)

                    }
                }

            })
        }
    }

    /**
     * One flag for the whole adapter. Every package row's tap handler writes it, and
     * each package bind resets it.
     */
    var isFilterCardVisible = false


    // The status view's tag holds the adapter position of the clicked test
    override fun onClick(view: View?) {
        // Without a list nothing happens; otherwise the tag is cast to Int and the item at that
        // position supplies test_cd.
        list?.let {
            if(view?.id == R.id.order_tv_status && view.tag != null) {
                listener1.OnAdapterTypeResponseListener(orderId, it[view.tag as Int].test_cd)
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewOrderName: TextView = itemView.findViewById(R.id.tvTest)
        val order_tv_status: TextView = itemView.findViewById(R.id.order_tv_status)
        /**
         * Read when the holder is created, before any bind recolors the label, so ready rows can
         * restore the layout's colors.
         */
        val defaultStatusColors = order_tv_status.textColors
        val rvTest_Health_pkg: RecyclerView = itemView.findViewById(R.id.rvTest_Health_pkg)
        val tvPackageType: TextView = itemView.findViewById(R.id.tvPackageType)
        val lltest: LinearLayout = itemView.findViewById(R.id.lltest)
        val hllayout: LinearLayout = itemView.findViewById(R.id.hllayout)
        val idview: View = itemView.findViewById(R.id.idview)
        val tvNoOfTest: TextView = itemView.findViewById(R.id.tvNoOfTest)
        val tvTestDuration: TextView = itemView.findViewById(R.id.tvTestDuration)
    }

}
