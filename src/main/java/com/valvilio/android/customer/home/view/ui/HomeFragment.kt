/*
 * Builds the customer home screen from three parts: a horizontally paged carousel of booked orders
 * with dot indicators, a row of popular health packages with add/remove cart toggles, and
 * subscription entry points. Data arrives as LiveData from the activity-scoped TestOrderViewModel
 * and FragmentActivityViewModel and the fragment-scoped ProfileViewModel and TestListViewModel.
 * Each callback fills an adapter and shows or hides its section. Every onResume runs refreshPage,
 * which rechecks subscriptions, reloads the profile, resets and refetches the first order page,
 * and reloads packages; later order pages load as the carousel nears its end. Card actions come
 * back as Bundles through onAdapterResponded and are dispatched on "argExtra2".
 */
package com.valvilio.android.customer.home.view.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.ItemDecoratorMarginEnd
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.ActionAdapter
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.constants.RuntimePermissionsConstants
import com.valvilio.android.customer.fcm.NotificationPayload
import com.valvilio.android.customer.home.view.adapter.AppointmentDotAdapter
import com.valvilio.android.customer.home.view.adapter.HomeCardAppointmentAdapter
import com.valvilio.android.customer.home.view.adapter.PopularPackagesAdapter
import com.valvilio.android.customer.lab.callbacks.PackageSelectionListener
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.PopularTestListResponse
import com.valvilio.android.customer.lab.view.ui.PackageDetailBottomSheet
import com.valvilio.android.customer.lab.viewmodel.TestListViewModel
import com.valvilio.android.customer.location.view.ui.DetectIamAtCentreBottomSheet
import com.valvilio.android.customer.order.callbacks.OnItemAddedToCartListener
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.common.OrderTokenResponse
import com.valvilio.android.customer.order.service.model.response.order.OrderListResponse
import com.valvilio.android.customer.order.view.ui.order.FeedbackBottomSheetDialog
import com.valvilio.android.customer.order.view.ui.order.OrderActivity
import com.valvilio.android.customer.order.view.ui.order.OrderDetailBottomSheet
import com.valvilio.android.customer.order.view.ui.subscription.SubscriptionListBottomSheet
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.Utils

/**
 * The fragment is its own click, package-selection and adapter-response listener, so every adapter
 * and clickable view below is handed this instance.
 */
class HomeFragment : BaseOrderFragment(), View.OnClickListener, PackageSelectionListener,
    AdapterResponseListener, ActionAdapter {

    /**
     * Orders from every page received since the last refresh, appended in arrival order, so list
     * indexes match carousel positions. The "iam_at_center" branch relies on that match. The list
     * is null until the first response and is cleared, not nulled, on refresh.
     */
    private var pendingOrderList: MutableList<OrderDetail>? = null
    /**
     * Page index passed to requestOrderList. A value of 0 means either that the first page is next
     * or that the last page has arrived, so the scroll listener reads offset > 0 as "more pages
     * exist".
     */
    private var offset: Int = 0
    /**
     * Counts booking list refreshes, so responses requested before the latest refresh are dropped.
     */
    private var bookingListLoad = 0
    private var popularPackagesAdapter: PopularPackagesAdapter? = null
    private var testListViewModel: TestListViewModel? = null
    private var viewModel: ProfileViewModel? = null
    /**
     * Adapter for the order cards; it receives this fragment so card actions reach
     * onAdapterResponded.
     */
    private var homeCardAppointmentAdapter: HomeCardAppointmentAdapter? = null
    /**
     * Dot indicator under the carousel. It is null when no context was available in
     * initComponents, so every use is a safe call.
     */
    private var homeCardAppointmentDotAdapter: AppointmentDotAdapter? = null
    /**
     * Carousel position seen at the last scroll-state change. Dot and paging work runs only when
     * the position differs from this value.
     */
    var previousPosition = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    /**
     * Matches the clicked view by identity against fresh lookups of the four views given this
     * listener in initComponents; any other view falls to the empty branch.
     */
    override fun onClick(view: View) {
        when (view) {
            requireView().findViewById<FrameLayout>(R.id.flBookAppointment) -> openNewOrderFlow()
            requireView().findViewById<ConstraintLayout>(R.id.llBecomeSubscriber) -> showSubscriptionPage()
            requireView().findViewById<ConstraintLayout>(R.id.clViewSubscriptions) -> {
                val intent = Intent(activity, ProfileActivity::class.java)
                // "reqReqFragment" tells ProfileActivity which screen to open; goToProfileActivity
                // uses the same key.
                intent.putExtra("reqReqFragment", RequestFragment.FRAG_MY_SUBSCRIPTION)
                startActivity(intent)
                activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
            }
            requireView().findViewById<CustomTextView>(R.id.tv_view_all_packages) -> {
                // The fragment does not navigate here. It posts "package" to the activity-scoped
                // LiveData, and whatever observes that value in the host does the navigation.
                fragmentActivityViewModel?.exploreTestsAndPackagesLiveData?.value = "package"
            }
            else -> {

            }
        }
    }

    /**
     * The ViewModel is re-fetched on each call, but ViewModelProviders returns the same instance
     * for this fragment. The profile is observed only when logged in, and every profile emission
     * reruns checkSubscriptionPurchased, so the subscriber UI appears once the refreshed user
     * carries a subscription.
     */
    private fun updateUser() {
        viewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        if (viewModel?.isLoggedIn == true) {
            viewModel?.getProfile()?.observe(this, object : Observer<User?> {
                override fun onChanged(user: User?) {
                    checkSubscriptionPurchased()
                }

            })
        }
    }


    private fun showSubscriptionPage() {
        AnalyticsManager.getInstance().logEvents("become_subscriber_clicked")
        // The subscription list sheet is opened with an empty Bundle, so it starts with no
        // arguments.
        val bundle = Bundle()
        openBottomSheet(
            RequestFragment.FRAG_SUBSCRIPTION_LIST,
            SubscriptionListBottomSheet.newInstance(bundle)
        )
    }

    override fun initComponents() {
        requireView().findViewById<CustomTextView>(R.id.tv_view_all_packages)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.llBecomeSubscriber)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.clViewSubscriptions)
            .setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flBookAppointment)
            .setOnClickListener(this)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    refreshPage()
                }
            })

        homeCardAppointmentAdapter = HomeCardAppointmentAdapter(activity as Context, this)
        requireView().findViewById<RecyclerView>(R.id.booked_appointments_rv).adapter =
            homeCardAppointmentAdapter
        // With no item animator, updateList and updateItem redraw cards immediately, without
        // change animations.
        requireView().findViewById<RecyclerView>(R.id.booked_appointments_rv).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.booked_appointments_rv).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        // Snapping stops on one card per fling, so findLastCompletelyVisibleItemPosition
        // identifies a single current card for the dots and for paging.
        val bookedAppointmentSnapHelper = PagerSnapHelper()
        bookedAppointmentSnapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.booked_appointments_rv))

        homeCardAppointmentDotAdapter = if (context != null) {
            AppointmentDotAdapter()
        } else {
            null
        }

        requireView().findViewById<RecyclerView>(R.id.rvHomeCardAppointmentDots).adapter =
            homeCardAppointmentDotAdapter
        requireView().findViewById<RecyclerView>(R.id.rvHomeCardAppointmentDots).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        // The callback fires on scroll-state changes (dragging, settling, idle), not on every
        // pixel, so the current card is sampled only at those transitions.
        requireView().findViewById<RecyclerView>(R.id.booked_appointments_rv)
            .setOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(
                        recyclerView: RecyclerView,
                        newState: Int
                    ) {
                        super.onScrollStateChanged(recyclerView, newState)
                        val currentPosition = getCurrentHomeCardSelectedPosition()
                        if (previousPosition != currentPosition) {
                            homeCardAppointmentDotAdapter?.selectedPosition(currentPosition)
                            // Load the next page once the second-to-last card is shown
                            if (pendingOrderList != null && offset > 0 && pendingOrderList?.size as Int > 5) {
                                // Worked case: with 8 orders loaded and offset 1, settling on
                                // position 6 requests page 1, and its orders are appended behind
                                // the existing 8. Lists of 5 or fewer cards never page from here.
                                if (currentPosition == (pendingOrderList?.size as Int - 2)) {
                                    getBookingList()
                                }
                            }
                            // Updating only after the check means staying on the same card does
                            // not repeat the dot update or the page request.
                            previousPosition = currentPosition
                        }
                    }
                })

        // The dimension is read in pixels and truncated to an Int, then used as the end margin
        // between package cards.
        val itemDecoration = resources.getDimension(R.dimen.margin_large).toInt()
        popularPackagesAdapter = context?.let { PopularPackagesAdapter(it, this) }
        requireView().findViewById<RecyclerView>(R.id.rv_packages).adapter = popularPackagesAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_packages).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_packages)
            .addItemDecoration(ItemDecoratorMarginEnd(itemDecoration))
        // TestListViewModel is scoped to this fragment, while the two below are scoped to the
        // activity, so their LiveData and cart state are shared with the host and its other
        // fragments.
        testListViewModel = ViewModelProviders.of(this).get(TestListViewModel::class.java)

        activity?.let {
            testOrderViewModel = ViewModelProviders.of(it).get(TestOrderViewModel::class.java)
            fragmentActivityViewModel =
                ViewModelProviders.of(it).get(FragmentActivityViewModel::class.java)
        }

        // Any notification emission, even a null payload, triggers a full booking reload.
        fragmentActivityViewModel?.showNotificationDetail?.observe(
            this,
            object : Observer<NotificationPayload?> {
                override fun onChanged(notificationPayload: NotificationPayload?) {
                    refreshBookingList()
                }
            })

        // A true value means the cart changed from search, so packages are reloaded to refresh
        // their in-cart badges.
        fragmentActivityViewModel?.observeCartUpdatesFromSearch()
            ?.observe(this, object : Observer<Boolean?> {
                override fun onChanged(isChanged: Boolean?) {
                    isChanged?.let {
                        if (it) {
                            getPopularPackages()
                            // Resetting to null marks the change as handled, so a later
                            // re-delivery of the latest value does not reload packages again.
                            fragmentActivityViewModel?.cartUpdateFromSearch?.value = null
                        }
                    }
                }

            })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from ProfileActivity and OrderActivity, so
        // bookings, packages and subscription state are re-read each time.
        refreshPage()
    }

    /**
     * Uses the user already cached in TestOrderViewModel and only ever switches the UI to the
     * subscriber state; nothing here switches it back.
     */
    private fun checkSubscriptionPurchased() {
        if (testOrderViewModel?.isLoggedIn == true) {
            val testUser = testOrderViewModel?.user
            testUser?.let {
                if (checkUserHasSubscription(it)) {
                    updateSubscriptionUI()
                }
            }
        }
    }

    /**
     * Returns true if the user or any family member has a non-empty subscriptionDetails, and false
     * for a null user. Example: the user has none and the family is [none, one plan], so the loop
     * returns true on the second member.
     */
    private fun checkUserHasSubscription(user: User?): Boolean {
        var flag: Boolean = !user?.subscriptionDetails.isNullOrEmpty()
        if (flag)
            return flag

        if (user?.familyMembers.isNullOrEmpty())
            return flag

        user?.familyMembers?.let {
            for (familyMember in it) {
                flag = !familyMember.subscriptionDetails.isNullOrEmpty()
                if (flag)
                    return flag
            }
        }

        return flag
    }

    /**
     * Hides the "become subscriber" block and shows "view subscriptions". The count text is a
     * fixed string resource.
     */
    private fun updateSubscriptionUI() {
        requireView().findViewById<CustomTextView>(R.id.tvSubscriptionsCount).text =
            resources.getString(R.string.subscription_count)
        requireView().findViewById<ConstraintLayout>(R.id.llBecomeSubscriber).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.clViewSubscriptions).visibility =
            View.VISIBLE
    }

    private fun getPopularPackages() {
        // Clearing first removes stale packages from the row while the new request is pending.
        popularPackagesAdapter?.updatePackageList(ArrayList())
        testListViewModel?.getPreventivePackages()?.observe(
            this,
            object : Observer<PopularTestListResponse?> {
                override fun onChanged(packagesListResponse: PopularTestListResponse?) {
                    packagesListResponse?.let {
                        // A null result hides the whole package section through
                        // showPopularPackages.
                        showPopularPackages(it.result)
                    }
                }

            })
    }

    /**
     * Order matters: the spinner is shown, stored orders are cleared, the offset is reset and the
     * load counter bumped, the carousel and dots return to 0, and the now-empty list hides the
     * section before page 0 is requested.
     */
    fun refreshBookingList() {
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                true
        }

        // Clearing instead of nulling lets the next response append into the same list object.
        pendingOrderList?.clear()

        offset = 0
        bookingListLoad++
        requireView().findViewById<RecyclerView>(R.id.booked_appointments_rv).scrollToPosition(0)
        homeCardAppointmentDotAdapter?.updateSelectedPosition(0)

        showHomeCardOrders()
        getBookingList()
    }

    /**
     * Requests the page at the current offset. The load counter is captured so that only responses
     * to the latest refresh are applied.
     */
    fun getBookingList() {
        if (testOrderViewModel?.isLoggedIn == true) {
            // Local snapshot compared against the field inside the observer.
            val load = bookingListLoad
            testOrderViewModel?.requestOrderList(offset)
                ?.observe(this, object : Observer<OrderListResponse?> {
                    override fun onChanged(orderListResponse: OrderListResponse?) {
                        // A response requested before the latest refresh is dropped.
                        if (load != bookingListLoad) return
                        orderListResponse?.let {
                            // offset goes up by one per page that reports more results, so it
                            // counts pages, not items, and returns to 0 once the last page arrives.
                            if (it.isHasNext) {
                                offset++
                            } else {
                                offset = 0
                            }

                            if (pendingOrderList == null) {
                                pendingOrderList = ArrayList()
                            }
                            // Pages are appended in arrival order, so carousel positions follow
                            // server order across pages.
                            pendingOrderList?.addAll(it.result!!.toMutableList())
                            showHomeCardOrders()
                        }
                        // The spinner is turned off for every current delivery, including a null
                        // response.
                        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                                false
                        }
                    }
                })
        } else if (testOrderViewModel?.isLoggedIn == false) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                false
        }
    }

    /**
     * checkSubscriptionPurchased first applies the cached user immediately; updateUser then
     * reloads the profile and checks again when it arrives.
     */
    private fun refreshPage() {
        checkSubscriptionPurchased()
        updateUser()
        refreshBookingList()
        getPopularPackages()
    }

    /**
     * Only a null list hides the section. An empty list keeps it visible with no cards.
     */
    private fun showPopularPackages(packages: List<TestDetail>?) {
        if (packages == null) {
            requireView().findViewById<LinearLayout>(R.id.llPackages).visibility = View.GONE
            return
        } else {
            requireView().findViewById<LinearLayout>(R.id.llPackages).visibility = View.VISIBLE
            popularPackagesAdapter?.updatePackageList(packages)
        }
    }

    /**
     * The package is serialised to JSON under "argExtraObject". When the sheet reports a cart
     * change, the badge at the same row position is updated without reloading the row.
     */
    override fun onPackageDetailSelected(packageDetail: Any, position: Int) {
        val bundle = Bundle()
        bundle.putString("argExtraObject", JsonUtils.jsonify(packageDetail))
        val tests = PackageDetailBottomSheet.newInstance(bundle)
        tests.setOnItemAddedToCartListener(object : OnItemAddedToCartListener {
            override fun onItemAdded(isAddedCart: Boolean) {
                popularPackagesAdapter?.isAddedToCart(isAddedCart, position)
            }
        })
        openBottomSheet(RequestFragment.FRAG_TEST_PACKAGE_DETAIL, tests)
    }

    /**
     * Toggles the cart state: items already in the cart are removed by id, all others are added.
     * Both calls require non-null testType, and removal also requires a non-null id.
     */
    override fun onPackageSelected(packageDetail: Any, position: Int) {
        val testDetail = packageDetail as TestDetail
        if (testDetail.isAddedToCart) {
            removeCartItem(testDetail.id!!, position, testDetail.testType!!)
        } else {
            addItemToCart(testDetail, position, testDetail.testType!!)
        }
    }

    /**
     * The loader stays up until the removal LiveData emits, and it is hidden on any emission,
     * including false or null.
     */
    private fun removeCartItem(itemId: String, position: Int, testType: String) {
        Utils.showLoader(context)
        testOrderViewModel?.removeItemsFromCart(itemId)?.observe(this, object :
            Observer<Boolean?> {
            override fun onChanged(isRemoved: Boolean?) {
                Utils.hideLoader()
                if (isRemoved == true) {
                    // Only health-package items update the adapter's cart badge.
                    if (testType == "health-package")
                        popularPackagesAdapter?.isAddedToCart(false, position)
                }
            }
        })
    }

    private fun addItemToCart(testDetail: TestDetail, position: Int, testType: String) {
        // When the host activity says a location must be chosen first, the item goes to
        // chooseLocation and is not added here. This requires the host to be a
        // BaseFragmentActivity.
        if ((activity as BaseFragmentActivity).checkIfLocationChoose(testOrderViewModel))
            (activity as BaseFragmentActivity).chooseLocation(testDetail)
        else {
            Utils.showLoader(context)
            testOrderViewModel?.addItemToCart(testDetail)
                ?.observe(this, object : Observer<Boolean?> {
                    override fun onChanged(isAdded: Boolean?) {
                        Utils.hideLoader()
                        // Analytics are logged only when the add reports true.
                        if (isAdded == true) {
                            val bundle = Bundle()
                            // Only health packages get the "type" extra and a badge update; other
                            // test types log add_to_cart with an empty Bundle.
                            if (testType == "health-package") {
                                bundle.putString("type", "package")
                                popularPackagesAdapter?.isAddedToCart(true, position)
                            }
                            AnalyticsManager.getInstance().logEvents("add_to_cart", bundle)
                            AnalyticsManager.getInstance().logAddToCartFabricEvent(
                                testDetail.finalPrice?.value,
                                testDetail.name,
                                testType,
                                testDetail.id
                            )
                        }
                    }
                })
        }
    }

    /**
     * Shows the section only for a non-empty list and the dots only for more than one card.
     * Example: 1 order shows its card without dots; 3 orders show 3 dots.
     */
    private fun showHomeCardOrders() {
        if (pendingOrderList.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.llBookedOrders).visibility = View.GONE
            return
        } else {
            requireView().findViewById<LinearLayout>(R.id.llBookedOrders).visibility = View.VISIBLE
            homeCardAppointmentAdapter?.updateList(pendingOrderList as MutableList<OrderDetail>)

            if (pendingOrderList?.size as Int > 1) {
                homeCardAppointmentDotAdapter?.updateList(pendingOrderList?.size as Int)
                requireView().findViewById<RecyclerView>(R.id.rvHomeCardAppointmentDots).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<RecyclerView>(R.id.rvHomeCardAppointmentDots).visibility =
                    View.GONE
            }
        }
    }

    /**
     * With the pager snap this is the single fully shown card. It is RecyclerView.NO_POSITION (-1)
     * when no card is fully visible, such as mid-swipe.
     */
    private fun getCurrentHomeCardSelectedPosition(): Int {
        val linearLayoutManager =
            requireView().findViewById<RecyclerView>(R.id.booked_appointments_rv).layoutManager as LinearLayoutManager
        return linearLayoutManager.findLastCompletelyVisibleItemPosition()
    }

    /**
     * Passes the target screen code, the order id under "argExtra1" and the localized "view
     * reports" label to ProfileActivity.
     */
    private fun goToProfileActivity(orderId: String, fragReqCode: Int) {
        val intent = Intent(activity, ProfileActivity::class.java)
        intent.putExtra(
            "reqReqFragment",
            fragReqCode
        )
        intent.putExtra(
            "argExtra1",
            orderId
        )
        intent.putExtra(
            "viewReports",
            getString(R.string.view_reports)
        )
        startActivity(intent)
    }

    private fun getOrderReport(orderId: String) {
        goToProfileActivity(orderId, RequestFragment.FRAG_MY_REPORT)
        // The transition is applied after startActivity, so it animates that launch.
        activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
    }

    /**
     * Only Bundle responses carrying an "argExtra2" action are handled; any other response or
     * unknown action is ignored.
     */
    override fun onAdapterResponded(response: Any?) {
        if (response != null && response is Bundle) {
            response.getString("argExtra2")?.let {
                when (it) {
                    "rate_your_experience" -> {
                        showFeedbackDialog(response)
                    }
                    "review_order" -> {
                        // Clears the shared in-process order before opening the pay-later flow.
                        testOrderViewModel?.setInProcessOrderDetails(null)
                        response.putString("orderId", response.getString("orderId"))
                        response.putBoolean("reviewOrderPayNow", true)
                        response.putInt("reqReqFragment", RequestFragment.FRAG_PAY_LATER)
                        // The adapter's whole Bundle, plus the pay-now flag and the target screen,
                        // is forwarded as OrderActivity extras.
                        startActivity(Intent(activity, OrderActivity::class.java).putExtras(response))
                        activity?.overridePendingTransition(
                            R.anim.in_from_right,
                            R.anim.out_to_left
                        )
                    }
                    "generate_order_token" -> {
                        // A successful token request refreshes the bookings inside getOrderToken;
                        // the action requires an "orderId".
                        getOrderToken(response.getString("orderId")!!)
                    }
                    "call" -> {
                        // A response without "phone_no" does nothing.
                        response.getString("phone_no")?.let {
                            checkCallPermission(
                                it
                            )
                        }
                    }
                    "card_detail" -> {
                        val orderDetailBottomSheet = OrderDetailBottomSheet.newInstance(response)
                        orderDetailBottomSheet.setOrderOptionSelectionListener(object :
                            OrderDetailBottomSheet.OrderOptionSelectionListener {
                            override fun onOrderCancelSelected(obj: Any?) {

                            }

                            // Refreshes after the detail sheet closes, but only while this
                            // fragment is visible.
                            override fun onDismiss() {
                                if (isVisible) {
                                    refreshBookingList()
                                }
                            }

                        })
                        Utils.showBottomSheet(
                            orderDetailBottomSheet,
                            fragmentManager,
                            RequestFragment.FRAG_BOOKING_DETAIL
                        )
                    }
                    "action_view_reports" -> {
                        getOrderReport(response.getString("orderId")!!)
                    }
                    "iam_at_center" -> {
                        // "argExtra1" carries the card index, which is used directly on
                        // pendingOrderList. The list must still match adapter positions, and the
                        // order's location must have both latitude and longitude.
                        val position = response.getInt("argExtra1")
                        val orderId = response.getString("orderId")
                        val cecLat = pendingOrderList!![position].location?.geometry?.lat
                        val cecLng = pendingOrderList!![position].location?.geometry?.lng

                        val bundle = Bundle()
                        bundle.putString("orderId", orderId)
                        bundle.putDouble("latitude", cecLat!!)
                        bundle.putDouble(" longitude", cecLng!!)

                        val detectIamAtCentreBottomSheet =
                            DetectIamAtCentreBottomSheet.newInstance(bundle)
                        detectIamAtCentreBottomSheet.setDetectAtCecListener(object :
                            DetectIamAtCentreBottomSheet.DetectAtCecListener {
                            // Only the affected card is replaced with the returned order; no list
                            // reload happens.
                            override fun onDetectedAtCEC(orderDetail: OrderDetail?) {
                                orderDetail?.let { it1 ->
                                    homeCardAppointmentAdapter?.updateItem(
                                        position,
                                        it1
                                    )
                                }
                            }

                        })
                        Utils.showBottomSheet(
                            detectIamAtCentreBottomSheet,
                            fragmentManager,
                            RequestFragment.FRAG_DETECT_LOCATION
                        )
                    }
                    else -> {

                    }
                }
            }
        }
    }

    /**
     * Bookings reload and a toast appears only when the sheet reports a submitted feedback.
     */
    private fun showFeedbackDialog(data: Bundle) {
        val feedbackBottomSheetDialog = FeedbackBottomSheetDialog.newInstance(data)
        feedbackBottomSheetDialog.setOnFeedbackSubmittedListener(object :
            FeedbackBottomSheetDialog.OnFeedbackSubmittedListner {
            override fun onFeedbackSubmitted(isFeedbackSubmitted: Boolean) {
                if (isFeedbackSubmitted) {
                    refreshBookingList()
                    Toast.makeText(context, "Feedback submitted", Toast.LENGTH_SHORT).show()
                }
            }

        })
        Utils.showBottomSheet(feedbackBottomSheetDialog, fragmentManager, RequestFragment.FRAG_FEEDBACK_ORDER)
    }

    /**
     * The loader is hidden and bookings are refreshed on any emission, including a null token
     * response.
     */
    private fun getOrderToken(orderId: String) {
        Utils.showLoader(context)
        testOrderViewModel?.getOrderToken(orderId)
            ?.observe(this, object : Observer<OrderTokenResponse?> {
                override fun onChanged(tokenDetails: OrderTokenResponse?) {
                    Utils.hideLoader()
                    refreshBookingList()
                }

            })
    }

    /**
     * ACTION_CALL dials without user confirmation and needs the phone-call permission, which
     * checkCallPermission verifies before this runs.
     */
    private fun callContact(context: Activity, phoneNumber: String) {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$phoneNumber")
        context.startActivity(intent)
    }

    companion object {
        /**
         * Stores the given Bundle, which may be null, as the fragment's arguments.
         */
        fun newInstance(args: Bundle?): HomeFragment {
            val homeFragment = HomeFragment()
            homeFragment.arguments = args
            return homeFragment
        }
    }

    /**
     * When permissions are missing they are requested with code 9. The number is not stored, so
     * granting them does not place the call; the user has to tap call again.
     */
    private fun checkCallPermission(phoneNumber: String) {
        val runtimePermissions = MyRuntimePermissions(activity)
        val missingPermissions: List<String>? =
            runtimePermissions.checkMissingPermissions(
                RuntimePermissionsConstants.PHONE_CALL_PERMISSIONS
            )
        if (missingPermissions != null && !missingPermissions.isEmpty()) {
            requestPermissions(
                runtimePermissions.getMissingPermissions(missingPermissions),
                9
            )
        } else {
            activity?.let { callContact(it, phoneNumber) }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // At most one error toast is shown, because the loop stops at the first denied permission.
        if (requestCode == 9) {
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Utils.showErrorToast(activity, getString(R.string.error_msg_call_permission))
                    break
                }
            }
        }
    }

}
