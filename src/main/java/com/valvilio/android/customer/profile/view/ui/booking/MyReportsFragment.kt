/*
 * Shows the user's report orders as a paged list and opens a report's details when a row is tapped
 * or when the arguments ask for it. initComponents builds the list through initAdapter unless an
 * "orderId" argument is present, and that ends by requesting the first page. getBookingsList
 * fetches a page of 40 and updates the paging fields. updateUI passes the page through the view
 * model, appends the result to the shared list and calls showBookingOrderList. That method toggles
 * the empty state and may request another page. The scroll listener requests the next page when
 * the end of the list comes into view.
 */
package com.valvilio.android.customer.profile.view.ui.booking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.callbacks.AdapterTypeResponseListener
import com.valvilio.android.customer.base.callbacks.ClickListener
import com.valvilio.android.customer.base.callbacks.RecyclerTouchListener
import com.valvilio.android.customer.base.callbacks.RecyclerViewItemClickListener
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.response.order.OrderListResponse
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.view.adapter.MyViewReportAdapter

import kotlinx.android.synthetic.main.fragment_my_test_demo.*

class MyReportsFragment : BaseFragment(), AdapterResponseListener, AdapterTypeResponseListener,
    RecyclerViewItemClickListener {

    private var testOrderViewModel : TestOrderViewModel? = null
    private var myBookingsAdapter : MyViewReportAdapter? = null
    // The one list instance handed to the adapter; pages are appended to it, and it is null until
    // initAdapter runs.
    private var list : MutableList<OrderDetail>? = null

    // Page index sent as the request offset; it advances by one per page, not by the number of
    // items.
    private var offset = 0
    private var oldoffset = 0
    private var paginationcount = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var totalItemCountInList = 0
    private var pastVisibleItems = 0
    // Once false, neither the scroll listener nor showBookingOrderList asks for more pages.
    private var hasNext: Boolean = true
    private var layoutManager: LinearLayoutManager? = null
    // Set before a request and cleared in its observer, so scrolling and the fill-up check cannot
    // start overlapping requests.
    private var isLoading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_test_demo, container, false)
    }

    override fun extractData() {
        val args = arguments
        if (args != null) {

            // If both keys are present, both branches run, and details are opened twice.
            if (args.containsKey("viewReports")) {
                showBookingDetails( args, isAddToBackStack = false )
            }

            // A notification opens details on the back stack, unlike the "viewReports" case above,
            // which replaces this screen.
            if (args.containsKey("argExtraObjectNotification")) {
                showBookingDetails( args, isAddToBackStack = true )
            }

        }
    }

    override fun OnAdapterTypeResponseListener(response: Any?, type: String?) {

    }

    override fun OnAdapterTypeResponseListener(response: Any?, type: String?, i: Int) {
    }

    override fun onAdapterResponded(response: Any?) {
    }

    override fun onItemClick(requestCode: Int, position: Int, view: View?, bundle: Bundle?) {
    }

    override fun initComponents() {
        val args = arguments
        if (args != null) {

            // The list is built only when no "orderId" argument is given.
            if( !args.containsKey("orderId")) {
                initAdapter()
            }

        }
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            // Only downward scrolls are checked; dy is positive when scrolling down.
            if(dy > 0 && layoutManager != null) { //check for scroll down
                visibleItemCount = layoutManager?.childCount ?: 0
                totalItemCount = layoutManager?.itemCount ?: 0
                pastVisibleItems = layoutManager?.findFirstVisibleItemPosition() ?: 0

                // True when the last item is on screen. For example, 10 visible children starting
                // at position 30 of 40 items gives 40 >= 40.
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {

                    if(!isLoading && hasNext) {
                        getBookingsList()
                    }
                }
            }
        }
    }

    private fun getBookingsList() {

        if(isLoading) {
            return
        }

        isLoading = true

        if(!swipeRefreshLayout.isRefreshing) {
            swipeRefreshLayout.isRefreshing = true
        }

        // Each call observes a new LiveData, and its observer stays registered for this fragment's
        // lifecycle.
        testOrderViewModel?.requestOrderListWithPageSize(40,offset)?.observe(
            this,
            object : Observer<OrderListResponse?> {
                override fun onChanged(response: OrderListResponse?) {

                    isLoading = false
                    if(swipeRefreshLayout.isRefreshing) {
                        swipeRefreshLayout.isRefreshing = false
                    }

                    if(response != null) {

                        if(response.isHasNext) {
                            // The paging state moves forward only when the response belongs to the
                            // offset that was requested. A response for any other offset leaves
                            // the offset unchanged.
                            if (offset == response.offset) {
                                oldoffset = response.offset
                                totalItemCountInList = response.totalCount
                                paginationcount = response.count
                                hasNext = response.isHasNext
                                if( hasNext) {
                                    offset += 1
                                }
                            }
                        }
                        else {
                            hasNext = false
                        }

                    }

                    // The result is forwarded even when the offset did not match, so those items
                    // are still appended.
                    response?.result?.let { updateUI(it) }
                }
            })
    }

    private fun updateUI(orderDetailsList : List<OrderDetail>?) {

        testOrderViewModel?.getAllReportOrders(orderDetailsList as ArrayList<OrderDetail>)?.observe(
            this,
            object : Observer<List<OrderDetail>?> {
                override fun onChanged(response: List<OrderDetail>?) {
                    // Items are appended rather than replaced, so the list keeps every page loaded
                    // so far.
                    list?.addAll(response as ArrayList<OrderDetail>)
                    showBookingOrderList()
                }
            })
    }

    private fun initAdapter() {

        // The adapter stays null if the fragment has no activity, and the later safe calls then do
        // nothing.
        myBookingsAdapter = activity?.let { activity ->
            MyViewReportAdapter(
                activity, this)
        }

        layoutManager = LinearLayoutManager(
            activity,
            RecyclerView.VERTICAL,
            false
        )
        rvBooking.adapter = myBookingsAdapter
        rvBooking.layoutManager = layoutManager
        rvBooking.addOnScrollListener(scrollListener)
        offset = 0
        list = mutableListOf()
        // The adapter gets the same list instance, so later appends are shown once updateList is
        // called again.
        myBookingsAdapter?.updateList(list)
        // This must be set before getBookingsList, which reaches it through a safe call and issues
        // no request while it is null.
        testOrderViewModel = ViewModelProviders.of(this).get( TestOrderViewModel::class.java )
        getBookingsList()
        rvBooking.addOnItemTouchListener(RecyclerTouchListener(activity, rvBooking, object : ClickListener {
            override fun onClick(view: View, i: Int) {
                val currentList = list
                // The index is checked against the list, so a touch on a position outside it is
                // ignored.
                if (currentList != null && i < currentList.size) {
                    val selectedObject = currentList[i]
                    val args = Bundle()
                    // Only the order id is passed to the details screen, under "argExtra1".
                    args.putString("argExtra1", selectedObject.id)
                    showBookingDetails(
                        args,
                        isAddToBackStack = true
                    )
                }
            }
        }))

    }

    private fun showBookingOrderList() {

        if(list != null) {

            if (list?.isEmpty() == true) {
                llEmptyState.visibility = View.VISIBLE
                rvBooking.visibility = View.GONE
                ivEmptyStateImage.setImageResource(R.drawable.ic_booking_empty_state)
                tvEmptyStateText.text = activity?.getString(R.string.empty_state_booking_text)
            } else {
                llEmptyState.visibility = View.GONE
                rvBooking.visibility = View.VISIBLE
                myBookingsAdapter?.updateList(list)
            }

            // Requests another page while the list holds fewer than 6 items, so a short first page
            // does not leave a screen that cannot be scrolled. For example, 3 items with hasNext
            // gives 2 < 5, so another page is fetched. The isLoading guard in getBookingsList
            // stops this from overlapping a request that is already running.
            if( list!!.size - 1 < 5 && hasNext) {
                getBookingsList()
            }
        }
    }

    private fun showBookingDetails( args: Bundle, isAddToBackStack: Boolean ) {
        openFragment(RequestFragment.FRAG_REPORT_DETAILS_VIEW, args, isAddToBackStack)
    }

    companion object {
        /**
         * The given arguments decide whether details open at once (extractData) and whether the
         * list is built (initComponents).
         */
        fun newInstance(args: Bundle?): MyReportsFragment {
            val fragment = MyReportsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
