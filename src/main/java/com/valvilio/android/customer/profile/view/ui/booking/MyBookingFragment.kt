/*
 * Shows the user's bookings as a paged list and opens a detail bottom sheet for a chosen booking.
 * initComponents sets up the adapter, the scroll listener and pull-to-refresh, then asks
 * TestOrderViewModel for the first page. getBookingsList uses isLoading to allow one request at a
 * time, observes the LiveData it gets back, and appends each page to the shared list that the
 * adapter shows. Scrolling to the end loads the next page while hasNext holds, and a refresh
 * resets offset and clears the list first. A row tap, an adapter callback and a notification
 * argument all open details through showBookingDetails.
 */
package com.valvilio.android.customer.profile.view.ui.booking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.callbacks.AdapterTypeResponseListener
import com.valvilio.android.customer.base.callbacks.ClickListener
import com.valvilio.android.customer.base.callbacks.RecyclerTouchListener
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.response.order.OrderListResponse
import com.valvilio.android.customer.order.view.ui.order.OrderDetailBottomSheet
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.view.adapter.MyBookingsAdapter

import kotlinx.android.synthetic.main.fragment_my_booking.*

class MyBookingFragment : BaseFragment(), AdapterResponseListener, AdapterTypeResponseListener {
    private var testOrderViewModel: TestOrderViewModel? = null
    // Starts true so the first scroll to the end can load more, and is set false once a response
    // reports no further pages.
    private var hasNext = true
    // Page offset sent to requestOrderList; it is reset to 0 on refresh and moved forward from
    // each response.
    private var offset = 0
    // Set in getBookingsList and cleared in the observer, so a second request can't start while
    // one is pending.
    private var isLoading = false
    private var myBookingsAdapter: MyBookingsAdapter? = null
    // Every loaded page, accumulated in order; click positions index into it and the adapter gets
    // the whole list.
    private var list: MutableList<OrderDetail>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_booking, container, false)
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {}
    override fun extractData() {
        val bundle = arguments
        // When launched from a notification, the arguments bundle itself is passed on to the
        // detail sheet.
        if (bundle?.containsKey("argExtraObjectNotification") == true) {
            showBookingDetails(bundle)
        }
    }

    override fun initComponents() {
        // Clearing before reloading means page 0 replaces the old items rather than being appended
        // after them.
        swipeRefreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            offset = 0
            list?.clear()
            getBookingsList()
        })
        initAdapter()
        list = ArrayList()
        testOrderViewModel = ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
        getBookingsList()
    }

    private fun initAdapter() {
        myBookingsAdapter =
            if (activity != null) MyBookingsAdapter(requireActivity()) else null
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rvBooking.setAdapter(myBookingsAdapter)
        rvBooking.setLayoutManager(layoutManager)
        rvBooking.addOnScrollListener(scrollListener)
        rvBooking.addOnItemTouchListener(
            RecyclerTouchListener(
                activity,
                rvBooking,
                object : ClickListener {
                    override fun onClick(view: View, position: Int) {
                        // Guards the list access below when a tap arrives before any page has
                        // loaded.
                        if (list == null || list!!.isEmpty()) {
                            return
                        }
                        val extraBundle = Bundle()
                        // Detail arguments are the order id under argExtra1 and limsId as text
                        // under argExtra2, the same keys onAdapterResponded uses.
                        extraBundle.putString("argExtra1", list!![position].id)
                        extraBundle.putString(
                            "argExtra2",
                            list!![position].limsId.toString()
                        )
                        showBookingDetails(
                            extraBundle
                        )
                    }

                }
            )
        )
    }

    private var totalItemCount = 0
    private var visibleItemCount = 0
    private var pastVisibleItems = 0
    private var layoutManager: LinearLayoutManager? = null
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls (dy > 0) can trigger paging.
            if (dy > 0) {
                if (layoutManager != null) {
                    visibleItemCount = layoutManager!!.childCount
                    totalItemCount = layoutManager!!.itemCount
                    pastVisibleItems = layoutManager!!.findFirstVisibleItemPosition()
                    // True when the last item is on screen: with 5 children shown, the first
                    // visible at position 15 and 20 items, 5 + 15 >= 20, so the next page is
                    // requested.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        if (!isLoading && hasNext) {
                            getBookingsList()
                        }
                    }
                }
            }
        }
    }

    private fun getBookingsList() {
        if (isLoading) return
        isLoading = true
        // The refresh spinner doubles as the loading indicator for scroll paging too.
        if (!swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = true
        if (testOrderViewModel != null) {
            val orderListResponseLiveData:  MutableLiveData<OrderListResponse>? = testOrderViewModel!!.requestOrderList(offset)
            orderListResponseLiveData?.observe( this,
                object : Observer<OrderListResponse?> {
                    override fun onChanged(response: OrderListResponse?) {
                        // Loading state and spinner are reset before the null check, so a null
                        // response still allows later requests.
                        isLoading = false
                        if (swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = false
                        if (response == null) return
                        // For a response with offset 2 and more pages, the next request uses
                        // offset 3; otherwise offset stays and paging stops.
                        if (response.isHasNext) {
                            offset = response.offset
                            hasNext = response.isHasNext
                            if (hasNext) offset += 1
                        } else {
                            hasNext = false
                        }
                        showBookingOrderList(response.result)
                    }
                }
            )
        }
    }

    private fun showBookingOrderList(result: List<OrderDetail>?) {
        // A null or empty page switches to the empty-state view and leaves the list and adapter
        // unchanged.
        if (result == null || result.isEmpty()) {
            llEmptyState.visibility = View.VISIBLE
            rvBooking.visibility = View.GONE
            ivEmptyStateImage.setImageResource(R.drawable.ic_booking_empty_state)
            tvEmptyStateText.text = activity?.getString(R.string.empty_state_booking_text)
            return
        }
        // Pages are appended, and the adapter is handed the full accumulated list.
        this.list?.addAll(result)
        llEmptyState.visibility = View.GONE
        rvBooking.visibility = View.VISIBLE
        myBookingsAdapter?.updateList(list)
    }

    // An Int above -1 is treated as a row position and opens that booking's details, like a tap.
    override fun onAdapterResponded(response: Any?) {
        if (response == null) return
        if (response is Int) {
            if (response > -1) {
                if (list == null || list!!.isEmpty()) return
                val extraBundle = Bundle()
                extraBundle.putString("argExtra1", list!![response].id)
                extraBundle.putString("argExtra2", list!![response].limsId.toString())
                showBookingDetails(extraBundle)
            }
        }
    }

    // Both typed adapter callbacks are accepted but do nothing here.
    override fun OnAdapterTypeResponseListener(response: Any?, type: String?) {}
    override fun OnAdapterTypeResponseListener(response: Any?, type: String?, position: Int) {}

    private fun showBookingDetails(extraBundle: Bundle) {
        val orderDetailBottomSheet: OrderDetailBottomSheet =
            OrderDetailBottomSheet.newInstance(extraBundle)
        // The cancel and dismiss callbacks are empty, so the list is not reloaded after the sheet
        // closes.
        orderDetailBottomSheet.setOrderOptionSelectionListener(object : OrderDetailBottomSheet.OrderOptionSelectionListener {
            override fun onOrderCancelSelected(`object`: Any?) {}
            override fun onDismiss() {}
        })
        // The sheet is shown only while a fragment manager is available.
        fragmentManager?.let { orderDetailBottomSheet.show(it, RequestFragment.FRAG_BOOKING_DETAIL.toString()) }
    }

    companion object {
        /**
         * Arguments holding argExtraObjectNotification make extractData open the detail sheet
         * directly.
         */
        fun newInstance(args: Bundle?): MyBookingFragment {
            val fragment = MyBookingFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
