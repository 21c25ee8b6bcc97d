/*
 * Shows a paged, pull-to-refresh list of lab tests and lets the user add or remove each test,
 * either from a cart or, in pay-now mode, from an order being edited. extractData reads the
 * arguments that choose the mode. initComponents then sets up the RecyclerView, gets the view
 * models and requests the first page. getCombinedTestList sends each page request to one of two
 * request methods, and their LiveData results flow into updateUI, which merges pages and sets
 * offset and hasNext for the scroll listener. Row taps and detail-sheet callbacks arrive through
 * TestSelectionListener and toggle the row's cart state through the adapter.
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
import com.valvilio.android.customer.lab.callbacks.TestSelectionListener
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.TestListResponse
import com.valvilio.android.customer.lab.view.adapter.TestsListAdapter
import com.valvilio.android.customer.lab.viewmodel.TestListViewModel
import com.valvilio.android.customer.order.callbacks.OnItemAddedToCartListener
import com.valvilio.android.customer.order.viewmodel.EditOrderViewModel
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils
import kotlinx.android.synthetic.main.fragment_tests_child.*

class TestsListFragment : BaseOrderFragment(), TestSelectionListener {

    companion object {

        /**
         * The bundle is attached as is; a "reviewOrderPayNow" key in it switches the fragment to
         * pay-now mode when extractData runs.
         */
        fun newInstance(args: Bundle?): TestsListFragment {
            val fragment = TestsListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var testListViewModel: TestListViewModel? = null
    private var editOrderViewModel: EditOrderViewModel? = null

    private var layoutManager: LinearLayoutManager? = null
    private var testsListAdapter: TestsListAdapter? = null

    // Holds every row received since the last first-page response; the adapter gets this whole
    // list after each page.
    private var list: MutableList<TestDetail>? = mutableListOf()

    // Page to request next, where 0 is the first page. A refresh or the health_package filter
    // resets it to 0, and updateUI sets it from each response.
    private var offset: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisibleItems: Int = 0
    // True from the start of a request until its response or null arrives.
    private var isLoading = false

    private var selectedFilterType: String = "com/valvilio/android/customer/lab"
    // Taken from the latest response; while false, reaching the end of the list requests nothing
    // more.
    private var hasNext = true
    // The three pay-now values are only passed to EditOrderViewModel, so they matter only when
    // isPayNowOrder is true.
    private var centreIdForPayNow: String? = null
    private var cityIdForPayNow: String? = null
    private var isHomeCollectionForPayNow: Boolean? = null
    private var isPayNowOrder = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tests_child, container, false)
    }

    override fun extractData() {
        arguments?.let {
            // Without this key all pay-now fields keep their defaults: normal cart mode, null city
            // and centre, and a null home-collection flag.
            if(it.containsKey("reviewOrderPayNow")) {
                isPayNowOrder = it.getBoolean("reviewOrderPayNow", false)
                cityIdForPayNow = it.getString("city_id")
                centreIdForPayNow = it.getString("centre_id")
                // getBoolean falls back to false, so the flag is never null once the pay-now key
                // is present.
                isHomeCollectionForPayNow = it.getBoolean("is_home_collection")
            }
        }
    }

    private fun logAnayticsEvent() {
        AnalyticsManager.getInstance().logEvents("test_list_shown")
    }


    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    override fun initComponents() {
        logAnayticsEvent()
        swipeRefreshLayout.setOnRefreshListener { refreshPage() }
        testsListAdapter = activity?.let {
            TestsListAdapter(
                it,
                this
            )
        }
        layoutManager = LinearLayoutManager(activity)
        rvTests.adapter = testsListAdapter
        rvTests.layoutManager = layoutManager
        rvTests.addItemDecoration(ItemDecoratorMarginEnd(resources.getDimension(R.dimen.margin_large).toInt()))
        rvTests.addOnScrollListener(scrollListener)
        // With activity scope this is the same instance that other fragments of the activity get,
        // which is how the chosen filter type reaches this fragment.
        fragmentActivityViewModel = activity?.let {
            ViewModelProviders.of(it).get(FragmentActivityViewModel::class.java)
        }

        // Scoped to this fragment and used only for the plain, non-pay-now list requests.
        testListViewModel = ViewModelProviders.of(this).get(TestListViewModel::class.java)

        // Only the view model for the current mode is set; the other stays null, so safe calls
        // through it do nothing.
        if(isPayNowOrder) {
            editOrderViewModel = activity?.let {
                ViewModelProviders.of(it).get(EditOrderViewModel::class.java)
            }
        } else {
            testOrderViewModel = activity?.let {
                ViewModelProviders.of(it).get(TestOrderViewModel::class.java)
            }
        }
        // Every non-empty value is stored, but only "health_package" restarts from the first page.
        // If a request is already running, getCombinedTestList returns at once.
        fragmentActivityViewModel?.selectedFilterType?.observe(
            this,
            Observer { s ->
                if (TextUtils.isNotEmpty(s)) {
                    selectedFilterType = s!!
                    if(s == "health_package") {
                        offset = 0
                        getCombinedTestList()
                    }
                }
            })
        // offset is still 0 here, so the response replaces the list.
        getCombinedTestList()
    }

    // Rows stay on screen until the first page arrives, because updateUI clears the list only
    // then.
    private fun refreshPage() {
        offset = 0
        getCombinedTestList()
    }

    private fun getCombinedTestList() {
            // Only one page request runs at a time. The flag is cleared when a response or a
            // failure (null) arrives.
            if (isLoading) {
                return
            }
            isLoading = true
            // The same spinner also shows while later pages load during scrolling.
            if (!swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = true
            }
        if(isPayNowOrder) {
            requestCombinedTestListForPayNow()
        } else {
            requestCombinedTestList()
        }
    }

    private fun requestCombinedTestList() {

        val data = testListViewModel?.requestCombinedTestList(offset)
        // Each request observes a fresh LiveData with this fragment as owner. The response is
        // handled by updateUI only when it is non-null; a failure only ends the loading.
        data?.observe(this, Observer { response ->
            if ((response != null)) {
                updateUI(response)
            } else {
                isLoading = false
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    private fun requestCombinedTestListForPayNow() {

        // Also sends the home-collection flag, centre and city that extractData read from the
        // arguments.
        val data = editOrderViewModel?.requestCombinedTestList(isHomeCollectionForPayNow, centreIdForPayNow, cityIdForPayNow, offset)
        data?.observe(this, Observer { response ->
            if ((response != null)) {
                updateUI(response)
            } else {
                isLoading = false
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    private fun updateUI(response: TestListResponse) {
        // A first page replaces the list (refresh, filter change), and an empty first page shows
        // the empty state. A later null or empty page leaves the list untouched.
        if (response.offset == 0) list?.clear()
        (response.result ?: emptyList()).let { if (it.isNotEmpty() || response.offset == 0) showCombinedTestsList(it) }
        isLoading = false
        if (swipeRefreshLayout.isRefreshing) swipeRefreshLayout.isRefreshing = false
        // Example: offset 2 with hasNext true leaves offset 3 for the next scroll request. With
        // hasNext false it stays 2, and only a refresh loads again.
        offset = response.offset
        hasNext = response.isHasNext
        // The next page starts after the offset returned by the server
        if(hasNext) {
            offset += 1
        }
    }

    // The empty state depends on the whole accumulated list, not only on the new page.
    private fun showCombinedTestsList(newList: List<TestDetail>) {
        list?.addAll(newList)
        if ((list?.isNotEmpty()) == true) {
            llEmptyState.visibility = View.GONE
        } else {
            showEmptyState()
        }
        testsListAdapter?.updateList(list)
    }

    // Loads the next page once the end of the list is reached while scrolling down
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0 && layoutManager != null) {
                visibleItemCount = layoutManager?.childCount ?: 0
                totalItemCount = layoutManager?.itemCount ?: 0
                pastVisibleItems = layoutManager?.findFirstVisibleItemPosition() ?: 0
                // Example: 8 visible children starting at position 12, with 20 items in all, gives
                // 8 + 12 >= 20, so the next page is requested. Upward scrolls (dy <= 0) are
                // ignored.
                if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                    if (!isLoading && hasNext) {
                        getCombinedTestList()
                    }
                }
            }
        }
    }

    private fun showEmptyState() {
        tvEmptyStateText.text = getString(R.string.empty_test_list)
        llEmptyState.visibility = View.VISIBLE
    }

    // The sheet gets the test as JSON plus the mode flag. Its callback reports whether the test
    // ended up in the cart.
    override fun onTestDetailSelected(testDetail: Any, position: Int) {
        val bundle = Bundle()
        bundle.putBoolean("reviewOrderPayNow", isPayNowOrder)
        bundle.putString("argExtraObject", JsonUtils.jsonify(testDetail))
        val testDetailBottomSheet =
            TestDetailBottomSheet.newInstance(bundle)
        testDetailBottomSheet.setOnItemAddedToCartListener(object :
            OnItemAddedToCartListener {
            override fun onItemAdded(isAddedToCart: Boolean) {
                // In pay-now mode the change goes to the edited order through EditOrderViewModel;
                // otherwise only the row's state is updated here.
                if(isPayNowOrder) {
                    if (isAddedToCart) {
                        addOrderItem("individual-test", testDetail as TestDetail, position)
                    } else {
                        removeOrderItem(
                            "individual-test", (testDetail as TestDetail).id!!,
                            position
                        )
                    }
                } else {
                    testsListAdapter?.isAddedToCart(isAddedToCart, position)
                }
            }
        })
        openBottomSheet(RequestFragment.FRAG_TEST_DETAIL, testDetailBottomSheet)
    }

    override fun onTestSelected(testDetail: Any, position: Int) {
        // Smart-casts the rest of the method; any other type throws ClassCastException here.
        testDetail as TestDetail
        // The row's current isAddedToCart state chooses between removing and adding, in the order
        // or in the cart depending on the mode.
        if(isPayNowOrder) {
            if(testDetail.isAddedToCart) {
                removeOrderItem(
                    "individual-test", testDetail.id!!,
                    position
                )
            } else {
                addOrderItem("individual-test", testDetail, position)
            }
        } else {
            if (testDetail.isAddedToCart) removeCartItem(testDetail.id!!, position) else addItemToCart(testDetail, position)
        }
    }

    // Marks the row at once, without waiting for a result, unlike the cart methods, which wait for
    // a true LiveData value.
    private fun addOrderItem(testType: String, testDetail: TestDetail, position: Int) {
        editOrderViewModel?.addOrderItem(testDetail.id!!, testType)
        testsListAdapter?.isAddedToCart(true, position)
    }

    private fun removeOrderItem(testType: String, itemId: String, position: Int) {
        editOrderViewModel?.removeOrderItem(itemId, testType)
        testsListAdapter?.isAddedToCart(false, position)
    }

    // The loader stays up until the LiveData emits its first value.
    private fun removeCartItem(itemId: String, position: Int) {
        Utils.showLoader(context)
        val data = testOrderViewModel?.removeItemsFromCart(itemId)
        // The loader is hidden on any result. The row changes only when the result is true.
        data?.observe(this, Observer<Boolean> { hasAdded ->
            Utils.hideLoader()
            if (hasAdded != null && hasAdded) {
                testsListAdapter?.isAddedToCart(false, position)
            }
        })
    }

    private fun addItemToCart(testDetail: TestDetail, position: Int) {
        // Requires the host activity to be a BaseFragmentActivity, or the cast throws. When
        // checkIfLocationChoose returns true, the test goes to chooseLocation, no cart request is
        // sent here and the row stays unmarked.
        val mBaseFragmentActivity =  activity as BaseFragmentActivity
        if (mBaseFragmentActivity.checkIfLocationChoose(testOrderViewModel)) {
            mBaseFragmentActivity.chooseLocation(testDetail)
        } else {
            Utils.showLoader(context)
            val data = testOrderViewModel?.addItemToCart(testDetail)
            data?.observe(this, Observer<Boolean> { hasAdded ->
                Utils.hideLoader()
                if (hasAdded != null && hasAdded) {
                    // Analytics events fire only after a successful add, and both events carry the
                    // same "type" = "test" bundle.
                    val bundle = Bundle()
                    bundle.putString("type", "test")
                    AnalyticsManager.getInstance().logEvents("add_to_cart", bundle)
                    AnalyticsManager.getInstance().logEvents("test_listing_add_to_cart", bundle)
                    AnalyticsManager.getInstance().logAddToCartFabricEvent(
                        testDetail.finalPrice?.value,
                        testDetail.name,
                        testDetail.testType,
                        testDetail.id
                    )
                    testsListAdapter?.isAddedToCart(true, position)
                }
            })
        }
    }

}
