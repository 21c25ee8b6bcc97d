/*
 * Shows a paged, pull-to-refresh list of health packages and lets the user add or remove each one
 * from either the cart or an order being paid now. Arguments read in extractData set a pay-now
 * mode, and initComponents reads that mode to choose between EditOrderViewModel and
 * TestOrderViewModel, so the arguments need to be read before initComponents runs. Every load goes
 * through getHealthPackagesList, which uses the shared isLoading flag to allow one request at a
 * time. updateUI then merges each page into list and sets offset and hasNext for the scroll
 * listener. Row taps and the detail bottom sheet both flip the adapter's added-to-cart marker for
 * a position.
 */
package com.valvilio.android.customer.lab.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.customviews.ItemDecoratorMarginEnd
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.lab.callbacks.PackageSelectionListener
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.TestListResponse
import com.valvilio.android.customer.lab.view.adapter.TestsPackagesAdapter
import com.valvilio.android.customer.lab.viewmodel.TestListViewModel
import com.valvilio.android.customer.order.callbacks.OnItemAddedToCartListener
import com.valvilio.android.customer.order.viewmodel.EditOrderViewModel
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

import kotlinx.android.synthetic.main.fragment_tests_child.*

class TestsPackagesFragment : BaseOrderFragment(), PackageSelectionListener {

    // True from the start of a request until its response or null result arrives; while it is
    // true, getHealthPackagesList returns without doing anything.
    private var isLoading: Boolean = false
    private var testListViewModel: TestListViewModel? = null
    var testsPackagesAdapter: TestsPackagesAdapter? = null
    // Pay-now mode and the city, centre and home-collection values below are set only when the
    // arguments contain the reviewOrderPayNow key. Otherwise they keep false or null.
    private var isPayNowOrder = false
    private var isHomeCollectionForPayNow: Boolean? = null
    private var centreIdForPayNow: String? = null
    private var cityIdForPayNow: String? = null
    private var editOrderViewModel: EditOrderViewModel? = null
    private var layoutManager: LinearLayoutManager? = null
    // Page index sent with each request. It is reset to 0 for a refresh or a filter change, and
    // otherwise taken from the last response.
    private var offset: Int = 0
    // Rows from every page loaded so far. The whole list is passed to the adapter, not just the
    // newest page.
    private var list: MutableList<TestDetail>? = ArrayList()
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisibleItems: Int = 0
    // Copied from the last response. When false, the scroll listener stops asking for more pages.
    private var hasNext = true
    // Compared against the same literal in the filter observer. Only that exact value restarts
    // loading from the first page.
    private var selectedFilterType: String = "com/valvilio/android/customer/lab"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_tests_child, container, false)

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {
    }

    // With no arguments, or without the reviewOrderPayNow key, all pay-now fields keep their
    // defaults. getBoolean returns false for a missing is_home_collection.
    override fun extractData() {
        arguments?.let { extras ->
            if (extras.containsKey("reviewOrderPayNow")) {
                isPayNowOrder = extras.getBoolean("reviewOrderPayNow", false)
                cityIdForPayNow = extras.getString("city_id")
                centreIdForPayNow = extras.getString("centre_id")
                isHomeCollectionForPayNow = extras.getBoolean("is_home_collection")
            }
        }
    }

    private fun logAnayticsEvent() {
        AnalyticsManager.getInstance().logEvents("package_list_shown")
    }

    override fun initComponents() {
        logAnayticsEvent()
        swipeRefreshLayout.setOnRefreshListener {
            refreshPage()
        }
        // Left null when the fragment has no activity, and every later adapter call is null-safe.
        testsPackagesAdapter = activity?.let { TestsPackagesAdapter(it, this@TestsPackagesFragment) }
        layoutManager = LinearLayoutManager(activity)
        rvTests.adapter = testsPackagesAdapter
        rvTests.layoutManager = layoutManager
        rvTests.addItemDecoration(ItemDecoratorMarginEnd(resources.getDimension(R.dimen.margin_large).toInt()))
        rvTests.addOnScrollListener(scrollListener)
        // Only one of the two order view models is created, so later add and remove calls reach
        // only the model for the current mode. Both are scoped to the activity and so are shared
        // with it.
        if (isPayNowOrder)
            editOrderViewModel = activity?.let { ViewModelProviders.of(it).get(EditOrderViewModel::class.java) }
        else
            testOrderViewModel = activity?.let { ViewModelProviders.of(it).get(TestOrderViewModel::class.java) }
        // Scoped to this fragment, unlike the order and filter view models, which come from the
        // activity.
        testListViewModel = ViewModelProviders.of(this).get(TestListViewModel::class.java)
        fragmentActivityViewModel =
            activity?.let { ViewModelProviders.of(it).get(FragmentActivityViewModel::class.java) }
        // Offset is reset to 0 before loading, so updateUI treats the response as a first page and
        // replaces the list. Values that are empty or different are stored but trigger no load.
        fragmentActivityViewModel?.selectedFilterType?.observe(this, Observer {
            if (TextUtils.isNotEmpty(it)) {
                selectedFilterType = it!!
                if (selectedFilterType == "com/valvilio/android/customer/lab") {
                    offset = 0
                    getHealthPackagesList()
                }
            }
        })
        // First page load. onResume triggers another refresh, and the isLoading guard drops it
        // while this request is still pending.
        getHealthPackagesList()
    }


    // Loads the next page once the list is scrolled to its end
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Only downward scrolls count. For example, with 5 rows visible, first visible row 15 and
        // 20 rows in total, 5 + 15 >= 20, so the next page is requested.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0 && layoutManager != null) {
                visibleItemCount = layoutManager?.childCount!!
                totalItemCount = layoutManager?.itemCount!!
                pastVisibleItems = layoutManager?.findFirstVisibleItemPosition()!!
                if (!isLoading && hasNext && (visibleItemCount + pastVisibleItems >= totalItemCount)) {
                    getHealthPackagesList()
                }
            }
        }
    }

    // A request with offset 0 makes updateUI clear the list before adding the new rows.
    private fun refreshPage() {
        offset = 0
        getHealthPackagesList()
    }

    override fun onResume() {
        super.onResume()
        refreshPage()
    }

    private fun getHealthPackagesList() {
        // This flag drops overlapping requests from scrolling, pull-to-refresh, onResume and the
        // filter observer. It is cleared when a response or a failure (null) arrives, so every
        // later load is ignored until then.
        if (isLoading) return
        isLoading = true
        // The spinner is shown for every load, including scroll paging, and updateUI or a null
        // result hides it again.
        if (!swipeRefreshLayout.isRefreshing)
            swipeRefreshLayout.isRefreshing = true
        if (isPayNowOrder)
            requestHealthPackageForPayNow()
        else
            requestHealthPackage()
    }

    private fun requestHealthPackage() {
        // A null result only clears the loading flag and spinner. List, offset and hasNext stay as
        // they were, so the same page can be requested again.
        testListViewModel?.requestHealthPackageList(offset)?.observe(this, Observer {
            it?.let { response ->
                updateUI(response)
            } ?: run {
                isLoading = false
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    private fun requestHealthPackageForPayNow() {
        // Same handling as requestHealthPackage, but the request also sends the home-collection,
        // centre and city values from the arguments.
        editOrderViewModel?.requestHealthPackageList(isHomeCollectionForPayNow, centreIdForPayNow, cityIdForPayNow, offset)
            ?.observe(this, Observer {
                it?.let { response ->
                    updateUI(response)
                } ?: run {
                    isLoading = false
                    swipeRefreshLayout.isRefreshing = false
                }
            })
    }

    private fun updateUI(response: TestListResponse) {
        // A first page replaces the list (refresh, filter change), and an empty first page shows
        // the empty state. A later null or empty result leaves the list unchanged, but loading
        // and paging state below are still updated.
        if (response.offset == 0) list?.clear()
        (response.result ?: emptyList()).let {
            if (it.isNotEmpty() || response.offset == 0) {
                showHealthPackagesList(it)
            }
        }
        isLoading = false
        if (swipeRefreshLayout.isRefreshing)
            swipeRefreshLayout.isRefreshing = false
        // Offset follows the server's page number, not the local count. A response with offset 2
        // and hasNext true makes the next request use 3. With hasNext false, offset stays 2 and
        // paging stops.
        offset = response.offset
        hasNext = response.isHasNext
        if (hasNext)
            offset += 1
    }

    // Appends the new rows, then decides on the empty state from the whole accumulated list. An
    // empty first page shows the empty text because list was cleared first.
    private fun showHealthPackagesList(newList: List<TestDetail>) {
        list?.addAll(newList)
        if (list != null && !list?.isEmpty()!!) {
            llEmptyState.visibility = View.GONE
        } else {
            showEmptyState()
        }
        testsPackagesAdapter?.updateList(list)
    }

    private fun showEmptyState() {
        tvEmptyStateText.text = getString(R.string.empty_package_list)
        llEmptyState.visibility = View.VISIBLE
    }

    // Both branches read isAddedToCart to decide between add and remove. In pay-now mode the row
    // changes at once, while the cart branch waits for the result to come back.
    override fun onPackageSelected(packageDetail: Any, position: Int) {
        if (isPayNowOrder) {
            if ((packageDetail as TestDetail).isAddedToCart)
                removeOrderItem("health-package", packageDetail.id!!, position)
            else
                addOrderItem("health-package", packageDetail, position)
        } else {
            if ((packageDetail as TestDetail).isAddedToCart)
                removeCartItem(packageDetail.id!!, position)
            else
                addItemToCart(packageDetail, position)
        }
    }

    // The package is passed to the sheet as JSON. When the sheet reports a change in pay-now mode,
    // the order item is added or removed here. In cart mode only the row marker is updated.
    override fun onPackageDetailSelected(packageDetail: Any, position: Int) {
        val extras = Bundle()
        extras.putBoolean("reviewOrderPayNow", isPayNowOrder)
        extras.putString("argExtraObject", JsonUtils.jsonify(packageDetail))
        val packageDetailBottomSheet = PackageDetailBottomSheet.newInstance(extras)
        packageDetailBottomSheet.setOnItemAddedToCartListener(object : OnItemAddedToCartListener {
            override fun onItemAdded(isAddedToCart: Boolean) {
                if (isPayNowOrder) {
                    if (isAddedToCart)
                        addOrderItem("health-package", packageDetail as TestDetail, position)
                    else
                        removeOrderItem("health-package", (packageDetail as TestDetail).id!!, position)
                } else {
                    testsPackagesAdapter?.isAddedToCart(isAddedToCart, position)
                }
            }
        })
        openBottomSheet(RequestFragment.FRAG_TEST_PACKAGE_DETAIL, packageDetailBottomSheet)
    }

    // Marks the row as added right after asking the view model, without waiting for a result.
    private fun addOrderItem(testType: String, testDetail: TestDetail, position: Int) {
        editOrderViewModel?.addOrderItem(testDetail.id!!, testType)
        testsPackagesAdapter?.isAddedToCart(true, position)
    }

    private fun removeOrderItem(testType: String, itemId: String,  position: Int) {
        editOrderViewModel?.removeOrderItem(itemId, testType)
        testsPackagesAdapter?.isAddedToCart(false, position)
    }

    // The loader stays visible until removeItemsFromCart delivers a result.
    private fun removeCartItem(itemId: String, position: Int) {
        Utils.showLoader(context)
        testOrderViewModel?.removeItemsFromCart(itemId)?.observe(this, Observer {
            // The loader is hidden on any result. The row is updated only when the call reports
            // true.
            Utils.hideLoader()
            if (it != null && it) {
                testsPackagesAdapter?.isAddedToCart(false, position)
            }
        })
    }


    private fun addItemToCart(
        packageDetail: TestDetail,
        position: Int
    ) {
        // When checkIfLocationChoose returns true, the package goes to chooseLocation and nothing
        // is added or shown loading here.
        if ((activity as BaseFragmentActivity).checkIfLocationChoose(testOrderViewModel)) {
            (activity as BaseFragmentActivity).chooseLocation(packageDetail)
            return
        }
        Utils.showLoader(context)
        testOrderViewModel?.addItemToCart(packageDetail)?.observe(this, Observer {
            // The analytics events and the row update happen only after a true result from
            // addItemToCart. The loader is hidden on any result.
            Utils.hideLoader()
            if (it != null && it) {
                val bundle = Bundle()
                bundle.putString("type", "package")
                AnalyticsManager.getInstance().logEvents("add_to_cart", bundle)
                AnalyticsManager.getInstance().logEvents("package_listing_add_to_cart", bundle)
                AnalyticsManager.getInstance().logAddToCartFabricEvent(
                        packageDetail.finalPrice?.value,
                        packageDetail.name,
                        packageDetail.testType,
                        packageDetail.id
                )
                testsPackagesAdapter?.isAddedToCart(true, position)
            }
        })
    }

    companion object {
        /**
         * The arguments bundle given here is what extractData later reads. A null bundle leaves
         * the fragment in cart mode.
         */
        fun newInstance(args: Bundle?): TestsPackagesFragment {
            val testsPackagesFragment = TestsPackagesFragment()
            testsPackagesFragment.arguments = args
            return testsPackagesFragment
        }
    }
}
