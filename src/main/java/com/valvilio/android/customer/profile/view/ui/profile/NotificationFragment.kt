/*
 * Shows the logged-in user's notifications as a paged list with swipe-to-refresh, and opens an
 * order detail sheet either for a tapped item or for a notification payload passed in the
 * arguments. initComponents wires the refresh layout, adapter, divider and scroll listener, gets
 * the view models, and starts the first fetch. getNotificationList asks ProfileViewModel for the
 * page at offset, and its observer merges that page into list, updates offset and hasNext, and
 * calls showNotificationList. isLoading, offset and hasNext are shared by the refresh handler, the
 * scroll listener and the observer, so a new page is requested only while no fetch is running and
 * the server reports more data.
 */
package com.valvilio.android.customer.profile.view.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.DividerItemDecorator
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.fcm.NotificationDetail
import com.valvilio.android.customer.fcm.NotificationPayload
import com.valvilio.android.customer.order.view.ui.order.OrderDetailBottomSheet
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.service.model.response.NotificationListResponse
import com.valvilio.android.customer.profile.view.adapter.NotificationAdapter
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel
import com.valvilio.android.customer.utils.JsonUtils

class NotificationFragment : BaseFragment(), AdapterResponseListener {
    /**
     * Kept in a field so the scroll listener can read item counts and the first visible position.
     */
    private var layoutManager:LinearLayoutManager? = null
    /**
     * Set true before a request and cleared in the observer or in the logged-out branch; the
     * refresh and scroll paths check it so requests don't overlap.
     */
    private var isLoading: Boolean = false
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisibleItems = 0
    /**
     * Starts true so the first scroll to the end can ask for another page before any response has
     * arrived.
     */
    private var hasNext:Boolean = true
    /**
     * Page index sent to getNotificationsList; overwritten by the server's offset and then
     * incremented when more data exists.
     */
    private var offset:Int = 0

    companion object {
        fun newInstance(args: Bundle?): NotificationFragment {
            val argFragment = NotificationFragment()
            argFragment.arguments = args
            return argFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_notification, container, false)
        return view
    }

    override fun extractData() {
        // Fetch the extras from bundle if needed
    }

    override fun initComponents() {
        // Init swipe to refresh layout
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshNotificationList()
                }
            })

        // Attached the adapter to recycler view
        notificationAdapter = activity?.let { NotificationAdapter(it, this) }
        // Stored in the field before it is attached, because scrollListener reads this same
        // instance.
        layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvNotification).setAdapter(notificationAdapter)
        requireView().findViewById<RecyclerView>(R.id.rvNotification).setLayoutManager( layoutManager)
        // Add a divider decorator to recycler view for sperating items with line
        activity?.let { activityInstance ->
            ContextCompat.getDrawable(
                activityInstance,
                R.drawable.drawable_line_grey
            )?.let { lineDivider ->
                DividerItemDecorator(lineDivider)
            }
        }?.let { dividerDecorator ->
            requireView().findViewById<RecyclerView>(R.id.rvNotification).addItemDecoration(dividerDecorator)
        }
        // Set recycler scroll listener
        requireView().findViewById<RecyclerView>(R.id.rvNotification).addOnScrollListener(scrollListener)

        // Init fragment activity view model
        fragmentActivityViewModel = activity?.run {
            ViewModelProviders.of(this).get(FragmentActivityViewModel::class.java)
        }

        // Init view model
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        // Obtained from the hosting activity, so it is scoped to the activity rather than to this
        // fragment.
        testOrderViewModel = activity?.run {
            ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
        }

        // Fetch the notification list
        getNotificationList()
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {
        // Only on the first run, a payload passed under "argExtraObjectNotification" is parsed
        // from JSON and its detail opened straight away.
        if (isVeryFirstRun) {
            // Show the notification detail if this fragment is called from
            // notification tap event
            arguments?.let {
                if(it.containsKey("argExtraObjectNotification")) {
                    // The non-null cast throws if objectify returns null or another type.
                    val notificationPayload = JsonUtils.objectify(
                        it.getString("argExtraObjectNotification"),
                        NotificationPayload::class.java
                    ) as NotificationPayload
                    showNotificationDetail(notificationPayload)
                }
            }
        }
    }


    private fun getNotificationList() {
        // Needs profileViewModel to be set by initComponents first, otherwise the !! throws.
        if(profileViewModel?.isLoggedIn!!) {
            // A second call while a request is pending does nothing, even if it comes from a path
            // that skipped the isLoading check.
            if (isLoading) return

            isLoading = true
            // Start the loading indicator
            if (! requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .isRefreshing()
            ) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .setRefreshing(true)
            }
            // Fetch the data from the server using the profileviewmodel
            profileViewModel?.getNotificationsList(offset)?.observe(
                this,
                object : Observer<NotificationListResponse?> {
                    // Loading state and the indicator are cleared even for a null response; in
                    // that case list keeps its items and is shown again unchanged.
                    override fun onChanged(response: NotificationListResponse?) {
                        // Stop the loading
                        isLoading = false
                        // Stop the loading indicator
                        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                                .isRefreshing()
                        ) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                                .setRefreshing(false)
                        }
                        // Attach the data to the view
                        if (response != null) {
                            // Initialize the offset value
                            offset = response.offset
                            // Example: the server returns offset 0, so list is replaced; it
                            // returns offset 2, so page 2 is appended. A null result clears list
                            // whatever the offset is.
                            if (response.result != null) {
                                // Append the list response to existing list if offset is greater than 0
                                if (offset > 0)
                                    list.addAll(response.result!!)
                                else
                                    list = response.result!!.toMutableList()
                            } else {
                                list.clear()
                            }
                            // See if more data present
                            hasNext = response.isHasNext
                            // If we have more data then increase the offset by 1
                            if (hasNext)
                                // Example: response offset 1 with isHasNext true leaves offset at
                                // 2 for the next scroll-triggered fetch; with isHasNext false,
                                // offset stays 1 and the scroll listener stops fetching.
                                offset++
                        }
                        showNotificationList()
                    }
                })
        } else {
            // Stop the loading indicator
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .isRefreshing()
            ) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .setRefreshing(false)
            }
            // Stop the loading
            isLoading = false
            // Update the view
            showNotificationList()
        }
    }

    /**
     * Ignored while a request is running; otherwise offset 0 and an empty list make the next
     * response replace rather than append.
     */
    private fun refreshNotificationList() {
        if (!isLoading){
            offset = 0
            list.clear()
            getNotificationList()
        }
    }

    /**
     * The adapter always gets the current list; the empty-state view is shown only when it has no
     * items.
     */
    private fun showNotificationList() {
        // update the data
        notificationAdapter?.updateList(list)
        if (list.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llEmptyState).setVisibility(View.VISIBLE)
            requireView().findViewById<CustomTextView>(R.id.tvEmptyStateText).setText(getString(R.string.empty_notification_list))
        } else {
            requireView().findViewById<LinearLayout>(R.id.llEmptyState).setVisibility(View.GONE)
        }
    }


    /**
     * An Int is taken as a position in list; null, other types, or an empty list open nothing.
     */
    override fun onAdapterResponded(response: Any?) {
        if (null != response) {
            // Check if the response is an instance Int ( to get the position in the list)
            if ((response is Int) && (! list.isEmpty()) ) {
                // Fetch the item
                val notificationItem = list[response]
                showNotificationDetail(notificationItem.notificationPayload)
            }
        }
    }

    private fun showNotificationDetail(notificationDetail: NotificationPayload?) {
        val bundleData = Bundle()
        // Only payloadId is passed on, under the same key the arguments use; it is null when the
        // payload is null.
        bundleData.putString("argExtraObjectNotification", notificationDetail?.payloadId)
        OrderDetailBottomSheet.newInstance(bundleData).apply {
            setOrderOptionSelectionListener(object: OrderDetailBottomSheet.OrderOptionSelectionListener {
                // Both listener callbacks are empty, so dismissing the sheet or choosing cancel
                // changes nothing here.
                override fun onDismiss() {
                    // Do nothing of now
                }

                override fun onOrderCancelSelected(orderid: Any?) {
                }
            })
        }.apply {
            // Inside apply, this is the sheet, so the fragment's own manager is reached through
            // the label.
            this@NotificationFragment.fragmentManager?.let {
                // Shown with tag RequestFragment.FRAG_BOOKING_DETAIL.toString(); nothing is shown while fragmentManager is null.
                this.show(it, RequestFragment.FRAG_BOOKING_DETAIL.toString())
            }
        }
    }

    private var profileViewModel: ProfileViewModel? = null
    private var testOrderViewModel: TestOrderViewModel? = null
    private var notificationAdapter: NotificationAdapter? = null
    /**
     * Holds every page loaded since the last refresh and is handed as a whole to the adapter.
     */
    private var list: MutableList<NotificationDetail> = mutableListOf()


    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Scroll listener event, which will call when users scroll the list.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls (dy > 0) can load more.
            if (dy > 0) {
                if (layoutManager != null) {
                    visibleItemCount = layoutManager!!.getChildCount()
                    totalItemCount = layoutManager!!.getItemCount()
                    pastVisibleItems = layoutManager!!.findFirstVisibleItemPosition()

                    // True once the last item is on screen. Example: 20 items in total, first
                    // visible at 14, 6 visible gives 20 >= 20, so the next page is requested if no
                    // load is running and hasNext is set.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        if (!isLoading && (hasNext)) {
                            getNotificationList()
                        }
                    }
                }
            }
        }
    }

}
