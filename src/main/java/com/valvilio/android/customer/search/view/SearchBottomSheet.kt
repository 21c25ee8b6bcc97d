/*
 * Shows a search sheet where typed text is debounced into a search request, and an empty field
 * shows a trending list; results are fed through keyword matching into AutoSuggestAdapter. The
 * arguments pick one of two modes. In pay-now mode, search, trending and add/remove go through the
 * activity's EditOrderViewModel with the centre and city ids. Otherwise SearchViewModel does the
 * lookups and TestOrderViewModel edits the cart. Each new request drops the observers of both
 * earlier LiveData sources, so only the latest request can fill the list. Adapter callbacks open
 * detail sheets or toggle an item, then flip that row's added flag by position.
 */
package com.valvilio.android.customer.search.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.customviews.CustomEditText
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.ItemDecoratorMarginEnd
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.lab.callbacks.TestSelectionListener
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.TestListResponse
import com.valvilio.android.customer.lab.view.ui.PackageDetailBottomSheet
import com.valvilio.android.customer.lab.view.ui.TestDetailBottomSheet
import com.valvilio.android.customer.order.callbacks.OnItemAddedToCartListener
import com.valvilio.android.customer.order.viewmodel.EditOrderViewModel
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.search.viewmodel.SearchViewModel
import com.valvilio.android.customer.utils.CustomTextWatcher
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

class SearchBottomSheet : BottomSheetDialogFragment(), View.OnClickListener,
    TextView.OnEditorActionListener, TestSelectionListener {

    private var mViewModelSearch: SearchViewModel? = null
    private var testOrderViewModel: TestOrderViewModel? = null
    private var editOrderViewModel: EditOrderViewModel? = null
    /**
     * Set on each non-blank keystroke; addDelay compares against it to wait for 300 ms without
     * typing. It is 0 only before the first keystroke.
     */
    private var lastSearchTime: Long = 0
    /**
     * Trimmed current query, used by the search request, the search analytics event and keyword
     * matching. It is not reset when the field is cleared.
     */
    private var searchQuery: String? = null
    /**
     * Kept so the observers of the previous search can be removed before a new request starts.
     */
    private var searchLiveData: MutableLiveData<out TestListResponse?>? = null
    /**
     * Trending counterpart of searchLiveData, removed on the same terms.
     */
    private var trendingLiveData: LiveData<*>? = null
    private var autoSuggestAdapter: AutoSuggestAdapter? = null
    private var fragmentActivityViewModel: FragmentActivityViewModel? = null
    /**
     * Pay-now fields are set only from arguments in extractData; they keep these defaults when the
     * key is absent.
     */
    private var isReviewOrderPayNow = false
    private var cityIdForPayNow: String? = null
    private var centreIdForPayNow: String? = null
    private var isHomeCollectionForPayNow: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate because the style has to be set before the dialog is built.
        setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.CustomBottomSheetDialogTheme
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val dialog: Dialog? = dialog
        // Forces the sheet fully expanded each time the dialog is shown, instead of opening at its
        // peek height.
        dialog?.setOnShowListener {
            val bottomSheetDialog = this@SearchBottomSheet.dialog as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Resizes the window for the keyboard so the results list stays visible above it.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val view: View = inflater.inflate(R.layout.bottom_sheet_search, container, false)
        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logAnayticsEvent()
        // Must run before initComponents, because isReviewOrderPayNow decides which view models
        // get created there.
        extractData()
        initComponents()
    }

    private fun logAnayticsEvent() {
        val analyticsManager = AnalyticsManager.getInstance()
        analyticsManager.logEvents("search_screen_shown")
    }

    private fun extractData() {
        val bundle = arguments
        bundle?.let {
            // The other three values are read only when the mode key is present; Bundle.getBoolean
            // returns false for a missing is_home_collection.
            if (it.containsKey("reviewOrderPayNow")) {
                isReviewOrderPayNow =
                    bundle.getBoolean("reviewOrderPayNow", false)
                cityIdForPayNow = bundle.getString("city_id")
                centreIdForPayNow = bundle.getString("centre_id")
                isHomeCollectionForPayNow = bundle.getBoolean("is_home_collection")
            }
        }
    }


    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.flSearchCart -> {
                    // Hides the keyboard before dismissing; the cast below requires the host
                    // activity to be a BaseFragmentActivity.
                    if (isAdded) Utils.showKeyboard(this.activity, false, it)
                    dismiss()
                    (activity as BaseFragmentActivity).openCart()
                }
                R.id.ivSearchClose -> {
                    if (isAdded) Utils.showKeyboard(this.activity, false, it)
                    dismiss()
                }
                R.id.ivClear -> {
                    //Clear Search TextView, Progressbar, Adapter List
                    requireView().findViewById<CustomEditText>(R.id.etSearch).setText("")
                    val ivClear = requireView().findViewById<ImageButton>(R.id.ivClear)
                    ivClear.visibility = View.GONE
                    clearState()

                }
                else -> {

                }
            }
        }

    }

    override fun onDismiss(dialog: DialogInterface) {
        // Outside pay-now mode, tells the activity that the cart may have changed; in pay-now mode
        // that view model is never obtained.
        if (!isReviewOrderPayNow) fragmentActivityViewModel?.cartUpdateFromSearch?.value = true
        super.onDismiss(dialog)
    }

    /**
     * Utility method to open bottom sheet
     */
    fun openBottomSheet(reqCode: Int, bottomSheetDialogFragment: BottomSheetDialogFragment) {
        // Shown only while attached, using the reqCode number as the fragment tag.
        if (isAdded) {
            fragmentManager?.let {
                bottomSheetDialogFragment.show(it, reqCode.toString())
            }
        }

    }


    override fun onTestDetailSelected(testDetail: Any, position: Int) {

        if (testDetail is TestDetail) {
            // The testType string picks the detail sheet; any other type does nothing.
            if (testDetail.testType == "individual-test") {
                showTestDetail(testDetail, position)

            } else if (testDetail.testType == "health-package") {
                showPackageDetail(testDetail, position)
            }
        }

    }

    override fun onTestSelected(testDetail: Any, position: Int) {
        if (testDetail is TestDetail) {
            // Pay-now mode edits the order and updates the row at once. The other mode edits the
            // cart and updates the row only after the server result comes back.
            if (isReviewOrderPayNow) {
                // A null testType makes the tap do nothing in pay-now mode.
                testDetail.testType?.let {
                    if (testDetail.isAddedToCart) {
                        removeOrderItem(it, testDetail.id!!, position)
                    } else {
                        addOrderItem(it, testDetail, position)
                    }
                }
            } else {
                if (testDetail.isAddedToCart) {
                    removeCartItem(testDetail.id!!, position)
                } else {
                    addItemToCart(testDetail, position)
                }
            }
        }
    }

    private fun showPackageDetail(packageDetail: Any, position: Int) {
        val bundle = Bundle()
        // The detail sheet gets the item as JSON under argExtraObject, along with the mode flag.
        bundle.putString("argExtraObject", JsonUtils.jsonify(packageDetail))
        bundle.putBoolean("reviewOrderPayNow", isReviewOrderPayNow)
        val packageDetailBottomSheet =
            PackageDetailBottomSheet.newInstance(bundle)
        packageDetailBottomSheet.setOnItemAddedToCartListener(object :
            OnItemAddedToCartListener {
            // In pay-now mode the order is edited here. Otherwise only the row's added flag at
            // this position is updated.
            override fun onItemAdded(isAddedToCart: Boolean) {
                if (isReviewOrderPayNow) {
                    if (isAddedToCart) {
                        addOrderItem("health-package", packageDetail as TestDetail, position)
                    } else {
                        removeOrderItem(
                            "health-package", (packageDetail as TestDetail).id!!,
                            position
                        )
                    }
                } else {
                    autoSuggestAdapter?.isAddedToCart(isAddedToCart, position)
                }
            }
        })

        openBottomSheet(
            RequestFragment.FRAG_TEST_PACKAGE_DETAIL,
            packageDetailBottomSheet
        )
        // Hides the keyboard after opening, so the detail sheet is not covered.
        if (isAdded) Utils.showKeyboard(
            this.activity,
            false,
            requireView().findViewById<CustomEditText>(R.id.etSearch)
        )

    }


    private fun showTestDetail(testDetail: Any, position: Int) {
        val bundle = Bundle()
        bundle.putString("argExtraObject", JsonUtils.jsonify(testDetail))
        bundle.putBoolean("reviewOrderPayNow", isReviewOrderPayNow)
        val testDetailBottomSheet =
            TestDetailBottomSheet.newInstance(bundle)
        testDetailBottomSheet.setOnItemAddedToCartListener(object :
            OnItemAddedToCartListener {
            override fun onItemAdded(isAddedToCart: Boolean) {
                if (isReviewOrderPayNow) {
                    if (isAddedToCart) {
                        addOrderItem("individual-test", testDetail as TestDetail, position)
                    } else {
                        removeOrderItem(
                            "individual-test", (testDetail as TestDetail).id!!,
                            position
                        )
                    }
                } else {
                    autoSuggestAdapter?.isAddedToCart(isAddedToCart, position)
                }
            }
        })

        openBottomSheet(RequestFragment.FRAG_TEST_DETAIL, testDetailBottomSheet)
        if (isAdded) Utils.showKeyboard(
            this.activity,
            false,
            requireView().findViewById<CustomEditText>(R.id.etSearch)
        )
    }

    private fun addOrderItem(testType: String, testDetail: TestDetail, position: Int) {
        editOrderViewModel?.addOrderItem(
            testDetail.id!!,
            testType
        )
        // The row is marked as added without waiting for any result from addOrderItem.
        autoSuggestAdapter?.isAddedToCart(true, position)

    }

    private fun removeOrderItem(testType: String, itemId: String, position: Int) {
        editOrderViewModel?.removeOrderItem(itemId, testType)
        autoSuggestAdapter?.isAddedToCart(false, position)
    }

    private fun removeCartItem(itemId: String, position: Int) {
        Utils.showLoader(context)
        // The loader is hidden on any emission. The row changes only on a true result.
        testOrderViewModel?.removeItemsFromCart(itemId)?.observe(this) { isRemoved ->
            Utils.hideLoader()
            isRemoved?.let {
                if (it) {
                    autoSuggestAdapter?.isAddedToCart(false, position)
                }
            }
        }
    }

    private fun addItemToCart(data: TestDetail, position: Int) {

        with(activity as BaseFragmentActivity) {
            // When the activity still needs a location, the item goes to chooseLocation and
            // nothing is added here.
            if (checkIfLocationChoose(testOrderViewModel)) {
                chooseLocation(data)
                return
            } else {
                Utils.showLoader(context)

                testOrderViewModel?.addItemToCart(data)
                    ?.observe(this@SearchBottomSheet) { isAddedToCart ->

                        Utils.hideLoader()
                        // A null or false result leaves the row unchanged; the loader is hidden
                        // either way.
                        isAddedToCart?.let {
                            if (it) {
                                val bundle = Bundle()
                                bundle.putString(
                                    "type",
                                    "test"
                                )

                                // Three events are logged only after a successful add, and the
                                // first two share the type bundle.
                                AnalyticsManager.getInstance().logEvents(
                                    "add_to_cart",
                                    bundle
                                )
                                AnalyticsManager.getInstance().logEvents(
                                    "search_add_to_cart",
                                    bundle
                                )

                                AnalyticsManager.getInstance().logAddToCartFabricEvent(
                                    data.finalPrice?.value,
                                    data.name,
                                    data.testType,
                                    data.id
                                )

                                autoSuggestAdapter?.isAddedToCart(true, position)
                            }
                        }
                    }
            }

        }
    }


    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The keyboard is hidden for any editor action. Only the IME search action is consumed,
        // and it searches at once, without the debounce.
        Utils.showKeyboard(this.activity, false, v)
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            getSearchResults()
            return true
        } else {
            return false
        }
    }

    private fun initComponents() {
        requireView().findViewById<FrameLayout>(R.id.flSearchCart)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivSearchClose)?.setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.ivClear)?.setOnClickListener(this)
        requireView().findViewById<CustomEditText>(R.id.etSearch)?.setOnEditorActionListener(this)
        requireView().findViewById<CustomEditText>(R.id.etSearch)?.addTextChangedListener(object : CustomTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // For non-blank text, shows the clear button and spinner, stamps the time and
                // starts the debounce chain for this text.
                if (s.toString().trim().isNotEmpty()) {
                    if (!s.isNullOrEmpty() && !s.isBlank()) {

                        val ivClear = requireView().findViewById<ImageButton>(R.id.ivClear)
                        ivClear.visibility = View.VISIBLE

                        toggleProgressBar(true)
                        lastSearchTime = System.currentTimeMillis()
                        searchQuery = s.toString().trim()
                        addDelay(searchQuery!!)
                    }


                } else {
                    clearState()
                    toggleProgressBar(false)
                    requestTrendingAutoSuggest()
                }
            }

        })
        // The adapter stays null without a context, and every later use goes through a safe call.
        autoSuggestAdapter = this.context?.let {
            AutoSuggestAdapter(it, this)
        }

        val linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvSearchResults)
            ?.layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvSearchResults)
            ?.addItemDecoration(ItemDecoratorMarginEnd(resources.getDimension(R.dimen.margin_large).toInt()))
        requireView().findViewById<RecyclerView>(R.id.rvSearchResults)
            ?.adapter = autoSuggestAdapter

        if (isReviewOrderPayNow) {
            //call view model from calling activity of SearchBottomSheet
            editOrderViewModel = activity?.let {
                ViewModelProviders.of(it).get(EditOrderViewModel::class.java)
            }
            requireView().findViewById<ImageView>(R.id.ivCart)
                ?.visibility = View.GONE
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)
                ?.visibility = View.GONE
        } else {

            // Scoped to this fragment, while the cart and activity view models are shared with the
            // host.
            mViewModelSearch = ViewModelProviders.of(this).get(SearchViewModel::class.java)
            fragmentActivityViewModel = activity?.let {
                ViewModelProviders.of(it).get(FragmentActivityViewModel::class.java)
            }
            testOrderViewModel = activity?.let { f ->
                ViewModelProviders.of(f).get(TestOrderViewModel::class.java)
            }
            // The initial count comes from cartCount. After that, it is items plus subscriptions;
            // for example, 2 items and 1 subscription show "3".
            showCartCount(testOrderViewModel?.cartCount)

            testOrderViewModel?.cartItems?.observe(this) {
                val size = (it?.items?.size ?: 0) + (it?.subscriptions?.size ?: 0)
                showCartCount(size)
            }
        }
        // The trending list is requested by onResume, which follows right after.
        requireView().findViewById<CustomEditText>(R.id.etSearch)?.requestFocus()
        Utils.showKeyboard(
            this.activity,
            true,
            requireView().findViewById<CustomEditText>(R.id.etSearch)
        )

    }

    /**
     * Empties the list, then re-runs the search if the field has text, otherwise requests the
     * trending list.
     */
    private fun refreshUI() {
        clearState()
        if (TextUtils.isNotEmpty(
                requireView().findViewById<CustomEditText>(R.id.etSearch)?.text.toString().trim()
            )
        ) {
            getSearchResults()
        } else {
            requestTrendingAutoSuggest()
        }
    }


    private fun showCartCount(cartCount: Int?) {
        // A null or zero count hides the badge.
        if (cartCount != null && cartCount > 0) {
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.text =
                cartCount.toString()
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.visibility = View.GONE
        }
    }

    private fun showSearchResults(searchResults: List<TestDetail>?) {
        // A null or empty result adds nothing, so the list stays as clearState left it.
        if (!searchResults.isNullOrEmpty()) {
            processAKAForSearchResult(searchResults)
        }
    }

    /**
     * For each result with keywords, sets searchAKA to the comma-joined keywords that contain the
     * query, ignoring case, or to all keywords when none match. For example, query "thy" with
     * keywords [Thyroid profile, TSH] gives "Thyroid profile". Results without keywords, or a null
     * or empty query, leave searchAKA as it was.
     */
    private fun processAKAForSearchResult(searchResults: List<TestDetail>) {
        val query = searchQuery
        if (!query.isNullOrEmpty()) {
            searchResults.forEach {
                val keywords = it.keywords
                if (!keywords.isNullOrEmpty()) {

                    val matchingKeyword = ArrayList<String>()
                    keywords.forEach { keyword ->

                        if (keyword.contains(query, ignoreCase = true)) {
                            matchingKeyword.add(keyword)
                        }
                    }
                    if (matchingKeyword.isNotEmpty()) {
                        it.searchAKA = TextUtils.getCombinedStringList(matchingKeyword, ",", false)
                    } else {
                        it.searchAKA = TextUtils.getCombinedStringList(keywords, ",", false)
                    }
                }


            }

        }
        // The same list, with its items changed in place, becomes the adapter's content.
        autoSuggestAdapter?.updateList(searchResults)

    }

    /**
     * Reads the field again rather than using the stored query, so an IME search or a refresh uses
     * the text shown now.
     */
    private fun getSearchResults() {
        if (isAdded && requireView().findViewById<CustomEditText>(R.id.etSearch) != null) {
            searchQuery = requireView().findViewById<CustomEditText>(R.id.etSearch)?.text
                .toString().trim()
            if (TextUtils.isNotEmpty(searchQuery)) {
                requestSearchAPI(searchQuery!!)
            }
        }
    }

    private fun clearState() {
        // Guarded by isAdded because asynchronous callbacks can arrive after detach. It hides the
        // trending heading, empties the list and stops the spinner.
        if (isAdded) {

            requireView().findViewById<CustomTextView>(R.id.tvMostSearchTestPackages)?.visibility =
                View.GONE
            autoSuggestAdapter?.updateList(ArrayList())
            toggleProgressBar(false)
        }
    }

    private fun toggleProgressBar(show: Boolean) {
        if (show) {
            requireView().findViewById<ProgressBar?>(R.id.pbSearch)?.visibility =
                View.VISIBLE

        } else {
            requireView().findViewById<ProgressBar?>(R.id.pbSearch)?.visibility =
                View.GONE
        }
    }

    private fun logSearchAnalyticsEvent() {
        val bundle = Bundle()
        bundle.putString("query", searchQuery)
        AnalyticsManager.getInstance()
            .logEvents("search_done", bundle)
    }

    private fun logSearchListShown(count: Int) {
        val bundle = Bundle()
        bundle.putInt("count", count)
        AnalyticsManager.getInstance()
            .logEvents("search_list_shown", bundle)
    }

    override fun onResume() {
        super.onResume()
        // Re-runs the search for the current text so cart flags changed elsewhere show up on
        // return. With empty text the trending list is requested again.
        updateUIIfAddedToCart()
    }

    private fun updateUIIfAddedToCart() {
        // In pay-now mode testOrderViewModel is null, so the badge is hidden.
        val cartCount = testOrderViewModel?.cartCount
        showCartCount(cartCount)
        refreshUI()

    }


    private fun requestTrendingAutoSuggest() {
        clearState()
        toggleProgressBar(true)

        // Pay-now mode asks for trending items for the chosen centre and city.
        val trendingAUtoSuggestAPI = if (isReviewOrderPayNow) {
            editOrderViewModel?.getTrendingAutoSuggest(centreIdForPayNow, cityIdForPayNow)
        } else {
            mViewModelSearch?.getTrendingSearchResults()
        }
        // Both earlier sources lose their observers, so a late search reply cannot replace the
        // trending list.
        searchLiveData?.removeObservers(this)
        trendingLiveData?.removeObservers(this)
        trendingLiveData = trendingAUtoSuggestAPI
        trendingAUtoSuggestAPI?.observe(this) {
            val searchResults = it?.result

            // A missing response or result empties the list; the heading is shown only when
            // results exist.
            if (it == null || searchResults == null) {
                clearState()
            } else {

                requireView().findViewById<CustomTextView>(R.id.tvMostSearchTestPackages)?.visibility =
                    View.VISIBLE
                logSearchListShown(searchResults.size)
                showSearchResults(searchResults)
            }
            // The spinner is hidden on every emission, whether or not there are results.
            toggleProgressBar(false)

        }
    }

    private fun requestSearchAPI(searchQuery: String) {
        // Each request is logged twice, whether it came from debounce, IME search or refresh.
        AnalyticsManager.getInstance().logSearchFabricEvent(searchQuery)
        logSearchAnalyticsEvent()
        clearState()
        // Same removal as in the trending request, so an older trending reply cannot overwrite
        // search results.
        trendingLiveData?.removeObservers(this)
        searchLiveData?.removeObservers(this)
        searchLiveData = if (isReviewOrderPayNow) {
            editOrderViewModel?.getSearchResults(
                isHomeCollectionForPayNow,
                centreIdForPayNow,
                cityIdForPayNow,
                searchQuery
            )
        } else {
            mViewModelSearch?.getSearchResults(searchQuery)
        }

        searchLiveData?.observe(this) {
            // A null response or result leaves the list empty after clearState; the heading stays
            // hidden.
            if (it != null) {

                val searchResults = it.result
                searchResults?.let { results ->
                    requireView().findViewById<CustomTextView>(R.id.tvMostSearchTestPackages)?.visibility =
                        View.GONE
                    logSearchListShown(results.size)
                    showSearchResults(results)
                }
            }
            toggleProgressBar(false)
        }
    }

    /**
     * Debounce. The first call always reschedules, since lastSearchTime was just stamped. A
     * recheck searches only when 300 ms have passed since the last keystroke and the field still
     * holds this text. For example, "a" typed at 0 and "ab" at 100: the "ab" chain searches at
     * about 400, and the "a" chain stops once the text no longer matches.
     */
    private fun addDelay(oldSearchQuery: String) {

        // When the text has changed, lastSearchTime is re-stamped and this chain ends, leaving the
        // newer keystroke's chain to search.
        if (lastSearchTime > 0 && System.currentTimeMillis() - lastSearchTime >= 300) {

            if (requireView().findViewById<CustomEditText>(R.id.etSearch)?.text.toString()
                    .trim() == oldSearchQuery
            ) {
                requestSearchAPI(searchQuery!!)
                return
            }
            lastSearchTime = System.currentTimeMillis()

        } else {
            // The handler binds to the calling thread's looper, which here is the main thread.
            val handler = Handler()
            handler.postDelayed({
                // The chain stops once the fragment's view is gone.
                if (view != null) addDelay(oldSearchQuery)
            }, 300)
        }

    }

    companion object {
        /**
         * Arguments may carry reviewOrderPayNow, city_id, centre_id and is_home_collection, which
         * extractData reads.
         */
        fun newInstance(args: Bundle?): SearchBottomSheet {
            val bottomSheet = SearchBottomSheet()
            bottomSheet.arguments = args
            return bottomSheet
        }
    }
}
