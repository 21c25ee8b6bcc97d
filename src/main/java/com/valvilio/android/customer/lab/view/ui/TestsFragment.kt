/*
 * Shows a two-tab pager that switches between health packages and individual tests, with a search
 * field, a filter button and a proceed-to-cart button. extractData reads reqAction, the starting
 * tab and the review-pay-now flag from the arguments, so it must run before initComponents for
 * those values to apply. initComponents wires the clicks, gets activity-scoped view models and
 * observes cart, search and tab-choice LiveData, then selects the starting tab. onResume and
 * search refreshes rebuild the pager adapter through refreshPage and then restore the remembered
 * tab. setTabSelection styles both tab labels, pushes a filter type into the shared view model,
 * and keeps selectedTab and defaultSelectedTab equal.
 */
package com.valvilio.android.customer.lab.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomEditText
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.CustomViewPager
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.lab.view.adapter.TestsPagerAdapter
import com.valvilio.android.customer.lab.viewmodel.TestListViewModel
import com.valvilio.android.customer.order.view.ui.order.OrderActivity
import com.valvilio.android.customer.order.viewmodel.EditOrderViewModel
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.search.view.SearchBottomSheet
import com.valvilio.android.customer.utils.CustomPageChangeListener
import com.valvilio.android.customer.utils.TextUtils

class TestsFragment : BaseOrderFragment(), View.OnClickListener {

    companion object {
        /**
         * Attaches the given bundle unchanged as the fragment arguments; extractData reads its
         * keys and refreshPage passes it on to each new pager adapter.
         */
        fun newInstance(args: Bundle?): TestsFragment {
            val frag = TestsFragment()
            frag.arguments = args
            return frag
        }

        /**
         * Pager positions of the two tabs; TAB_HEALTH_PACKAGES is the fallback whenever the
         * requested tab type is empty or unrecognised.
         */
        const val TAB_HEALTH_PACKAGES = 0
        const val TAB_TESTS = 1
    }

    private var adapter: TestsPagerAdapter? = null
    /**
     * -1 means no tab has been styled yet, so the first setTabSelection call with 0 or 1 always
     * applies styling.
     */
    private var selectedTab = -1
    /**
     * Tab that setDefaultTab restores after an adapter rebuild; setTabSelection overwrites it, so
     * a resume returns to the last tab the user chose.
     */
    private var defaultSelectedTab = -1
    private var testListViewModel: TestListViewModel? = null
    private var editOrderViewModel: EditOrderViewModel? = null
    /**
     * Stays -1 unless the arguments carry "reqAction"; onClick compares it with
     * RequestAction.ACTION_OPEN_ORDER_FLOW.
     */
    private var reqAction: Int? = -1
    private var isReviewOrderPayNow = false

    /**
     * Left empty; the layout comes from onCreateView and the views are wired in initComponents.
     */
    override fun inflateInitialViews(isVeryFirstRun: Boolean) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tests, container, false)
    }

    /**
     * Finds the clicked view by reference identity against fresh lookups in the inflated layout; a
     * view that matches none of them is ignored.
     */
    override fun onClick(v: View?) {
        when {
            v === requireView().findViewById<CustomEditText>(R.id.et_search) -> {
                openBottomSheet(RequestFragment.FRAG_SEARCH_BOTTOM_SHEET, SearchBottomSheet.newInstance(arguments))
            }
            v === requireView().findViewById<CustomTextView>(R.id.tv_tab_health_packages) -> {
                // Only moves the pager; the tab styling and filter type follow through the
                // page-change listener added in initComponents.
                requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).currentItem = TAB_HEALTH_PACKAGES
            }
            v === requireView().findViewById<CustomTextView>(R.id.tv_tab_tests) -> {
                requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).currentItem = TAB_TESTS
            }
            v === requireView().findViewById<ImageButton>(R.id.ib_filter_by) -> {
                // Sets the shared drawerAction flag to true and does nothing else here.
                fragmentActivityViewModel?.drawerAction?.value = true
            }
            v === requireView().findViewById<CustomTextView>(R.id.btnProceed) -> {
                // A null reqAction or the default -1 both take this branch and pass false. Only
                // RequestAction.ACTION_OPEN_ORDER_FLOW passes true.
                if (reqAction == null || reqAction != RequestAction.ACTION_OPEN_ORDER_FLOW) {
                    // The Elvis operator binds tighter than '>', so a null fragmentManager counts
                    // as zero entries. Inside OrderActivity with more than one entry, this pops
                    // back instead of opening RequestFragment.FRAG_CART.
                    if (fragmentManager?.backStackEntryCount ?: 0 > 1 && activity is OrderActivity) {
                        navigateBack()
                    } else {
                        (activity as BaseFragmentActivity).onFragmentSelected(RequestFragment.FRAG_CART, null, false)
                    }
                } else {
                    (activity as BaseFragmentActivity).onFragmentSelected(RequestFragment.FRAG_CART, null, true)
                }
            }
        }
    }

    /**
     * Example: "argExtra1" = "individual-test" gives TAB_TESTS (1), while any other value or a
     * missing key gives 0. With null arguments defaultSelectedTab stays -1 and initComponents
     * falls back to position 0.
     */
    override fun extractData() {
        arguments?.apply {
            // Checked first so that a missing key keeps -1 instead of the 0 that Bundle.getInt
            // returns for absent keys.
            if (containsKey("reqAction")) {
                reqAction = getInt("reqAction")
            }
            val tabKey = getString("argExtra1")
            defaultSelectedTab = if (TextUtils.isNotEmpty(tabKey)) {
                when (tabKey) {
                    "individual-test" -> {
                        TAB_TESTS
                    }
                    else -> {
                        TAB_HEALTH_PACKAGES
                    }
                }
            } else {
                TAB_HEALTH_PACKAGES
            }

            // Without this key the flag stays false and the normal cart-driven flow is used.
            if (containsKey("reviewOrderPayNow")) {
                isReviewOrderPayNow = getBoolean("reviewOrderPayNow", false)
            }
        }
    }

    override fun initComponents() {
        requireView().findViewById<CustomTextView>(R.id.tv_tab_health_packages).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.tv_tab_tests).setOnClickListener(this)
        requireView().findViewById<CustomEditText>(R.id.et_search).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ib_filter_by).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.btnProceed).setOnClickListener(this)

        // Reset so that the setTabSelection call at the end restyles the tabs even when the same
        // tab was selected on an earlier view.
        selectedTab = -1
        requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).apply {
            addOnPageChangeListener(object : CustomPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Both swipes and programmatic currentItem changes that fire onPageSelected
                    // end up in setTabSelection.
                    setTabSelection(position)
                }
            })
        }

        // Activity view model shared with the hosting activity
        fragmentActivityViewModel = activity?.run {
            ViewModelProviders.of(this).get(FragmentActivityViewModel::class.java)
        }

        // In review-pay-now mode the proceed button is shown straight away, and neither the cart
        // observer nor the search-refresh observer is registered.
        if (isReviewOrderPayNow) {
            editOrderViewModel = activity?.run {
                ViewModelProviders.of(this).get(EditOrderViewModel::class.java)
            }
            requireView().findViewById<CustomTextView>(R.id.btnProceed).apply {
                visibility = View.VISIBLE
            }
        } else {
            testListViewModel = activity?.run {
                ViewModelProviders.of(this).get(TestListViewModel::class.java)
            }

            //get the count of items always from the cart
            if (activity != null && activity is OrderActivity) {
                testOrderViewModel = activity?.run {
                    ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
                }

                //show the proceed btn once the cart has items
                testOrderViewModel?.apply {
                    // Covers a cart that already holds items before any cartItems emission
                    // arrives.
                    if (cartCount > 0) {
                        requireView().findViewById<CustomTextView>(R.id.btnProceed).apply {
                            visibility = View.VISIBLE
                        }
                    }

                    cartItems?.apply {
                        // Rechecks cartCount on each non-null cart emission and shows the button
                        // the first time the count becomes positive.
                        observe(this@TestsFragment, Observer { cart ->
                            if (cart != null) {
                                testOrderViewModel?.apply {
                                    if (cartCount > 0) {
                                        if (requireView().findViewById<CustomTextView>(R.id.btnProceed).visibility == View.GONE) {
                                            requireView().findViewById<CustomTextView>(R.id.btnProceed).apply {
                                                visibility = View.VISIBLE
                                            }
                                        }
                                    }
                                }
                            }
                        })
                    }
                }
            }

            fragmentActivityViewModel?.apply {
                observeCartUpdatesFromSearch()?.apply {
                    // Call when added to cart from search
                    observe(this@TestsFragment, Observer { refresh ->
                        if (refresh != null && refresh) {
                            refreshPage()
                            // Reset cart update
                            fragmentActivityViewModel?.apply {
                                cartUpdateFromSearch?.value = null
                            }
                        }
                    })
                }
            }
        }


        // Observe tests and packages selection
        fragmentActivityViewModel?.apply {
            // Registered in both modes, so another screen can switch this fragment's tab through
            // the shared view model at any time.
            exploreTestsAndPackagesLiveData?.observe(this@TestsFragment, Observer {
                showTestAndPackageSelection(it)
            })
        }

        // Same effect as setDefaultTab, because TAB_HEALTH_PACKAGES and 0 are the same position.
        if (defaultSelectedTab >= 0) {
            requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).currentItem = defaultSelectedTab
            setTabSelection(defaultSelectedTab)
        } else {
            requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).currentItem = 0
            setTabSelection(0)
        }
    }

    /**
     * Each resume builds a new adapter, so the child pages are created again rather than reused.
     */
    override fun onResume() {
        super.onResume()
        refreshPage()
    }

    /**
     * Refresh the page by resetting the pager adapter
     */
    private fun refreshPage() {
        adapter = TestsPagerAdapter(childFragmentManager, arguments)
        requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).apply {
            adapter = this@TestsFragment.adapter
        }

        // Restores the remembered tab after the new adapter is attached to the pager.
        setDefaultTab()
    }

    private fun setDefaultTab() {
        if (defaultSelectedTab >= 0) {
            requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).currentItem = defaultSelectedTab
            setTabSelection(defaultSelectedTab)
        } else {
            requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).currentItem = TAB_HEALTH_PACKAGES
            setTabSelection(TAB_HEALTH_PACKAGES)
        }
    }

    /**
     * Display health packages or tests based on the selected type.
     *
     * @param type selected
     */
    private fun showTestAndPackageSelection(type: String?) {
        // Uses the same mapping as extractData: only "individual-test" selects TAB_TESTS, and
        // null, empty or other values select health packages.
        defaultSelectedTab = if (TextUtils.isNotEmpty(type)) {
            when (type) {
                "individual-test" -> {
                    TAB_TESTS
                }
                else -> {
                    TAB_HEALTH_PACKAGES
                }
            }
        } else {
            TAB_HEALTH_PACKAGES
        }

        requireView().findViewById<CustomViewPager>(R.id.view_pager_tests).currentItem = defaultSelectedTab
        setTabSelection(defaultSelectedTab)
    }

    /**
     * Example: with selectedTab 0, position 1 styles the tests tab as active and updates the
     * filter type, and a second call with 1 does nothing. Any position other than
     * TAB_HEALTH_PACKAGES takes the tests branch.
     */
    private fun setTabSelection(position: Int) {
        // Returns early when the fragment is detached, because the styling below needs requireView
        // and activity.
        if (!isAdded) {
            return
        }

        if (selectedTab != position) {
            selectedTab = position
            defaultSelectedTab = selectedTab

            if (position == TAB_HEALTH_PACKAGES) {
                // Pass selected filter type to the activity view model
                fragmentActivityViewModel?.apply {
                    // Observers of the shared view model receive "health_package" as the filter
                    // type for the packages tab.
                    selectedFilterType?.value = "health_package"
                }

                requireView().findViewById<CustomTextView>(R.id.tv_tab_health_packages).apply {
                    setBackgroundResource(R.drawable.drawable_background_green_left_regular_rounded_corner)
                    activity?.also { setTextColor(ContextCompat.getColor(it, R.color.colorWhite)) }
                }
                requireView().findViewById<CustomTextView>(R.id.tv_tab_tests).apply {
                    setBackgroundResource(R.drawable.drawable_background_white_green_right_regular_rounded_corner)
                    activity?.also { setTextColor(ContextCompat.getColor(it, R.color.colorPrimary)) }
                }
            } else {
                // Pass selected filter type to the activity view model
                fragmentActivityViewModel?.apply {
                    // The tests tab publishes this other string as its filter type.
                    selectedFilterType?.value = "com/valvilio/android/customer/lab"
                }

                requireView().findViewById<CustomTextView>(R.id.tv_tab_tests).apply {
                    setBackgroundResource(R.drawable.drawable_background_green_right_regular_rounded_corner)
                    activity?.also { setTextColor(ContextCompat.getColor(it, R.color.colorWhite)) }
                }
                requireView().findViewById<CustomTextView>(R.id.tv_tab_health_packages).apply {
                    setBackgroundResource(R.drawable.drawable_background_white_green_left_regular_rounded_corner)
                    activity?.also { setTextColor(ContextCompat.getColor(it, R.color.colorPrimary)) }
                }
            }
        }
    }
}
