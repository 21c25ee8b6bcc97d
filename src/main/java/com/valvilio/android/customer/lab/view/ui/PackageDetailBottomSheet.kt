/*
 * Shows one lab package, passed in as a JSON string in the fragment arguments, in a bottom sheet
 * that opens fully expanded, and lets the user put it in or take it out of a cart. onViewCreated
 * parses the arguments first. initComponents then wires clicks, gets the view models, draws the
 * parsed copy and requests a fuller record, whose precautions and item content are drawn when it
 * arrives. A click on the select button, add button or summary card does one of two things: in
 * review-order-pay-now mode it flips a local flag and reports it to the listener; otherwise it
 * goes through the activity-scoped TestOrderViewModel to add or remove the item. packageDetail is
 * the shared state that all rendering and cart steps read, and setTestSelection keeps the
 * controls' styling in step with its isAddedToCart flag.
 */
package com.valvilio.android.customer.lab.view.ui

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.IconButton
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.view.adapter.TestAdditionalContentInfoAdapter
import com.valvilio.android.customer.lab.view.adapter.TestsPackagesDescriptionAdapter
import com.valvilio.android.customer.lab.viewmodel.TestListViewModel
import com.valvilio.android.customer.order.callbacks.OnItemAddedToCartListener
import com.valvilio.android.customer.order.viewmodel.EditOrderViewModel
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

/**
 * The fragment is its own click listener, so one onClick handles every view registered in
 * initComponents by comparing references.
 */
class PackageDetailBottomSheet : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Scoped to this fragment, while the other two view models come from the activity and are
     * shared with it.
     */
    private var testListViewModel: TestListViewModel? = null
    private var fragmentActivityViewModel: FragmentActivityViewModel? = null
    private var testOrderViewModel: TestOrderViewModel? = null
    /**
     * Starts as the copy parsed from the arguments; fetchPackageDetail later replaces it with the
     * fetched record, carrying over isAddedToCart.
     */
    private var packageDetail: TestDetail? = null
    /**
     * Receives the new added state after each successful toggle; while null, no one is told.
     */
    private var listener: OnItemAddedToCartListener? = null
    /**
     * Set true only when the arguments carry reviewOrderPayNow as true; it turns clicks into a
     * local toggle with no cart calls and hides the cart icon and count.
     */
    private var isReviewOrderPayNow: Boolean = false

    /**
     * Calling this again replaces the previous listener; only toggles made after it is set are
     * reported.
     */
    fun setOnItemAddedToCartListener(onItemAddedToCartListener: OnItemAddedToCartListener) {
        this.listener = onItemAddedToCartListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so it is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Open the sheet fully expanded once the dialog is shown
        dialog?.setOnShowListener { _ ->
            val dialog = dialog as BottomSheetDialog
            // design_bottom_sheet is the container that BottomSheetDialog wraps the content in;
            // its behavior controls the expanded state.
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.bottom_sheet_package_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: extractData must fill packageDetail and isReviewOrderPayNow before
        // initComponents reads them.
        extractData()
        initComponents()
    }

    /**
     * Each branch looks the view up again and matches by reference; a view not listed falls
     * through with no effect.
     */
    override fun onClick(p0: View?) {
        when (p0) {
            requireView().findViewById<ImageView>(R.id.ivDismiss) -> {
                dismiss()
            }
            requireView().findViewById<FrameLayout>(R.id.flCartIcon) -> {
                if (isAdded) {
                    Utils.showKeyboard(activity, false, view)
                }
                // The sheet is dismissed before the host is asked to open the cart; the cast
                // requires the host to be a BaseFragmentActivity.
                dismiss()
                (activity as BaseFragmentActivity).openCart()
            }
            requireView().findViewById<CustomButton>(R.id.btn_select),
            requireView().findViewById<IconButton>(R.id.btnAddToCart),
            requireView().findViewById<ConstraintLayout>(R.id.llPackageSummary) -> {
                // No server call is made in this mode: the flag is inverted in memory (false
                // becomes true, true becomes false), and the listener and styling both receive the
                // new value.
                if (isReviewOrderPayNow) {
                    packageDetail?.let { it ->
                        it.isAddedToCart = !it.isAddedToCart!!
                    }
                    listener?.onItemAdded(packageDetail?.isAddedToCart!!)
                    setTestSelection(packageDetail?.isAddedToCart!!)
                } else {
                    // Otherwise the current flag picks the direction: true removes the item by its
                    // id, and false adds the whole detail object.
                    if (packageDetail!!.isAddedToCart!!) {
                        removeCartItem(packageDetail!!.id!!)
                    } else {
                        addItemToCart(packageDetail!!)
                    }
                }
            }
        }
    }

    /**
     * Selection and listener are updated only when the view model reports true; the loader is
     * hidden on any result. The sheet stays open after a removal.
     */
    private fun removeCartItem(itemId: String) {
        Utils.showLoader(context)
        // The LiveData is observed with the fragment as its lifecycle owner, so the callback is
        // not delivered after the fragment is destroyed.
        testOrderViewModel?.removeItemsFromCart(itemId)?.observe(
            this,
            Observer { aBoolean ->
                Utils.hideLoader()
                if (aBoolean == true) {
                    packageDetail?.isAddedToCart = false
                    setTestSelection(packageDetail!!.isAddedToCart!!)
                    listener?.onItemAdded(packageDetail!!.isAddedToCart!!)
                }
            }
        )
    }

    private fun addItemToCart(testDetail: TestDetail) {
        val baseFragmentActivity = activity as BaseFragmentActivity
        // When checkIfLocationChoose returns true, the detail goes to the activity's
        // chooseLocation and the sheet closes at once, with no cart call and no wait for a result.
        if (baseFragmentActivity.checkIfLocationChoose(testOrderViewModel)) {
            baseFragmentActivity.chooseLocation(testDetail)
            dismiss()
        } else {
            Utils.showLoader(context)
            testOrderViewModel?.addItemToCart(testDetail)?.observe(
                this,
                Observer { aBoolean ->
                    Utils.hideLoader()
                    // Only a true result logs analytics and marks the item as added; false or null
                    // just hides the loader and leaves the sheet open.
                    if (aBoolean == true) {
                        val params = Bundle()
                        // Both named events share this one bundle, with type set to package.
                        params.putString("type", "package")
                        AnalyticsManager.getInstance().logEvents("add_to_cart", params)
                        AnalyticsManager.getInstance().logEvents("details_add_to_cart", params)
                        AnalyticsManager.getInstance().logAddToCartFabricEvent(
                            testDetail.finalPrice?.value,
                            testDetail.name,
                            testDetail.testType,
                            testDetail.id
                        )
                        packageDetail?.isAddedToCart = true
                        setTestSelection(packageDetail!!.isAddedToCart!!)
                        listener?.onItemAdded(packageDetail!!.isAddedToCart!!)
                        // Unlike a removal, a successful add also closes the sheet.
                        this.dismiss()
                    }
                }
            )
        }
    }

    private fun extractData() {
        val bundle = arguments
        if (bundle != null) {
            // argExtraObject holds the package as JSON; a null result is caught in initComponents,
            // which shows an error and dismisses.
            packageDetail = JsonUtils.objectify(bundle.getString("argExtraObject"), TestDetail::class.java)
            // When the key is absent, the field keeps its default of false.
            if (bundle.containsKey("reviewOrderPayNow")) {
                isReviewOrderPayNow = bundle.getBoolean("reviewOrderPayNow", false)
            }
        }
    }

    private fun logAnayticsEvent() {
        AnalyticsManager.getInstance().logEvents("package_detail_shown")
    }

    private fun initComponents() {
        // The shown event is logged even when the sheet then closes because no package was parsed.
        logAnayticsEvent()
        if (packageDetail == null) {
            Utils.showErrorToast(activity, getString(R.string.error_general))
            dismiss()
            // The early return skips listener wiring and rendering, all of which dereference
            // packageDetail.
            return
        }
        requireView().findViewById<ImageView>(R.id.ivDismiss)?.setOnClickListener(this)
        requireView().findViewById<IconButton>(R.id.btnAddToCart)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btn_select)?.setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flCartIcon)?.setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.llPackageSummary)?.setOnClickListener(this)
        // Taking these view models from the activity shares their cart state with the host and its
        // other fragments.
        fragmentActivityViewModel = activity?.let { ViewModelProviders.of(it).get<FragmentActivityViewModel>(FragmentActivityViewModel::class.java) }
        testListViewModel = ViewModelProviders.of(this).get<TestListViewModel>(TestListViewModel::class.java)
        testOrderViewModel = activity?.let { ViewModelProviders.of(it).get<TestOrderViewModel>(TestOrderViewModel::class.java) }
        requireView().findViewById<NestedScrollView>(R.id.nsvDetailContainer)?.parent?.requestChildFocus(
            requireView().findViewById(R.id.nsvDetailContainer), requireView().findViewById(R.id.nsvDetailContainer)
        )
        if (isReviewOrderPayNow) {
            requireView().findViewById<ImageView>(R.id.ivCart)?.visibility = View.GONE
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.visibility = View.GONE
        } else {
            // In normal mode the badge is drawn from the current count and then kept up to date by
            // the cart LiveData.
            updateCart()
        }
        // The argument copy is drawn first; the fetch that follows adds only precautions and item
        // content.
        showPackageDetails()
        fetchPackageDetail()

    }

    private fun fetchPackageDetail() {
        val llLabLoader = requireView().findViewById<View>(R.id.loader)
        // The loader is hidden inside the callback whether or not a result arrived; with no id it
        // is hidden at once by the run branch.
        llLabLoader.visibility = View.VISIBLE
        packageDetail?.id?.let {
            testOrderViewModel?.getPackageDetail(it)?.observe(
                this,
                Observer { testDetailResponse ->
                    testDetailResponse?.result?.let {
                        // The local cart flag is copied onto the fetched record before it replaces
                        // packageDetail, so a toggle made while loading is kept; null becomes
                        // false.
                        it.isAddedToCart = packageDetail?.isAddedToCart ?: false
                        packageDetail = it
                        // Price, name, fasting text and the tests list are not redrawn; they stay
                        // as drawn from the argument copy.
                        showAdditionalInfo()
                    }
                    requireView().findViewById<View>(R.id.loader).visibility = View.GONE
                }
            )
        } ?: run { llLabLoader.visibility = View.GONE }
    }


    private fun showAdditionalInfo() {
        packageDetail?.let {
            showPrecautions()
            showAdditionalItemcontent()
        }
    }

    /**
     * Each precaution's itemName is put through holder_precaution_item and the pieces are joined
     * with nothing between them, so any separator must come from that format string; an empty or
     * null list leaves the section untouched.
     */
    private fun showPrecautions() {
        packageDetail?.precautions?.let { precautions ->
            if (precautions.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.llPrecautions)?.visibility = View.VISIBLE
                val stringBuilder = StringBuilder()
                for (item in precautions) {
                    val precautionItem = String.format(getString(R.string.holder_precaution_item), item.itemName)
                    stringBuilder.append(precautionItem)
                }
                requireView().findViewById<CustomTextView>(R.id.tvPrecautions)?.setText(stringBuilder.toString())
            }
        }
    }

    /**
     * A new adapter is made on each call and given the full list; an empty or null list leaves the
     * RecyclerView as it was.
     */
    private fun showAdditionalItemcontent() {
        packageDetail?.itemContent?.let { itemList ->
            if (itemList.isNotEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.rvAdditionalInfo).visibility = View.VISIBLE
                val adapter = context?.let { TestAdditionalContentInfoAdapter(it) }
                requireView().findViewById<RecyclerView>(R.id.rvAdditionalInfo)?.adapter = adapter
                adapter?.updateList(itemList)
            }
        }
    }

    private fun updateCart() {
        testOrderViewModel?.cartItems?.observe(
            this,
            Observer { cart ->
                showCartCount((cart?.items?.size ?: 0) + (cart?.subscriptions?.size ?: 0))
            }
        )
        showCartCount(testOrderViewModel?.cartCount)
    }

    /**
     * A null, zero or negative count hides the badge; a count of 4 shows the text "4".
     */
    private fun showCartCount(cartCount: Int?) {
        if (cartCount != null && cartCount > 0) {
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.text = cartCount.toString()
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.visibility = View.GONE
        }
    }

    /**
     * Called only when tests has entries; it shows the container and hands the list to a new
     * adapter.
     */
    private fun setTestPackagesDescription() {
        requireView().findViewById<LinearLayout>(R.id.llTestDetails)?.visibility = View.VISIBLE
        val adapter = context?.let { TestsPackagesDescriptionAdapter(it) }
        requireView().findViewById<RecyclerView>(R.id.recycler_view_test_packages)?.adapter = adapter
        adapter?.updateList(packageDetail?.tests)
    }

    private fun checkItemAddedToCart(itemId: String) {
        // The source of ids depends on the mode: EditOrderViewModel's packages in
        // review-order-pay-now mode, and the TestOrderViewModel's cached ids otherwise.
        val cachedTestIdSet = if (isReviewOrderPayNow) {
            activity?.let { ViewModelProviders.of(it).get<EditOrderViewModel>(EditOrderViewModel::class.java) }?.packages
        } else {
            testOrderViewModel?.getCachedItemIds()
        }
        // The flag is only ever raised here; an id not in the set leaves whatever flag the
        // argument copy carried.
        if (cachedTestIdSet != null && cachedTestIdSet.contains(itemId)) {
            packageDetail?.let {
                it.isAddedToCart = true
            }
        }
    }

    private fun showPackageDetails() {
        packageDetail?.run {
            // This runs before setTestSelection below, so an item already in the cart is styled as
            // added on first render.
            packageDetail?.id?.let { checkItemAddedToCart(it) }

            finalPrice?.run {
                // The price line is set only when finalPrice and its value are present; it is
                // formatted with holder_price from the unit label and the formatted amount.
                this.value?.toDouble()?.let { price ->
                    requireView().findViewById<CustomTextView>(R.id.tvPrice)?.text =
                        context?.getString(R.string.holder_price)
                            ?.let { priceText ->
                                String.format(
                                    priceText,
                                    Utils.getPriceUnit(context, this.unit),
                                    Utils.formatAmount(price)
                                )
                            }
                }
            }
            requireView().findViewById<CustomTextView>(R.id.tvPackageName)?.text = name
            if (checkIfSpecialPriceApplicable()) {
                requireView().findViewById<CustomTextView>(R.id.specialPriceView).visibility = View.VISIBLE
            } else {
                requireView().findViewById<CustomTextView>(R.id.specialPriceView).visibility = View.GONE
            }

            // The flag is expected to be non-null by this point, whether from the arguments or
            // from checkItemAddedToCart.
            setTestSelection(isAddedToCart!!)

            // The time is shown in bold through HTML only when fasting is required and a time is
            // present; in every other case the view is still shown, with the no-fasting text.
            if (isFastingRequired && TextUtils.isNotEmpty(fastingTime)) {
                requireView().findViewById<CustomTextView>(R.id.tvFastingRequired)?.let {
                    it.visibility = View.VISIBLE
                    it.text = Html.fromHtml(getString(R.string.fasting_required, "<B>$fastingTime</B>"))
                }
            } else {

                requireView().findViewById<CustomTextView>(R.id.tvFastingRequired)?.let {
                    it.visibility = View.VISIBLE
                    it.text = getString(R.string.no_fasting_required)
                }
            }

            if (TextUtils.isNotEmpty(description)) {
                requireView().findViewById<CustomTextView>(R.id.tvPackageDescription)?.visibility = View.VISIBLE
                requireView().findViewById<CustomTextView>(R.id.tvPackageDescription)?.text = description
            } else {
                requireView().findViewById<CustomTextView>(R.id.tvPackageDescription)?.visibility = View.GONE
            }

            // The count shows the size of the list; for example, three tests show 3, and the
            // description list is filled.
            if (!this.tests.isNullOrEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvTestCount)?.visibility = View.VISIBLE
                requireView().findViewById<CustomTextView>(R.id.tvCount)?.visibility = View.VISIBLE
                requireView().findViewById<CustomTextView>(R.id.tvCount)?.text = tests?.size.toString()
                setTestPackagesDescription()
            } else {
                requireView().findViewById<CustomTextView>(R.id.tvCount)?.visibility = View.GONE
                requireView().findViewById<CustomTextView>(R.id.tvTestCount)?.visibility = View.GONE
            }
        }
    }

    /**
     * Text, icon, button colour, card border and btn_select's selected state are all set from the
     * same flag. This runs on first render and after every toggle.
     */
    private fun setTestSelection(isSelected: Boolean) {
        if (isSelected) {
            requireView().findViewById<IconButton>(R.id.btnAddToCart)?.text = context?.getString(R.string.btn_added)
            requireView().findViewById<IconButton>(R.id.btnAddToCart)?.setmIcon(context?.resources?.getDrawable(R.drawable.ic_subscription_added))
            context?.resources?.getColor(R.color.colorPrimaryDark)?.let { color ->
                requireView().findViewById<IconButton>(R.id.btnAddToCart)?.setBackgroundColor(color)
            }
            requireView().findViewById<ConstraintLayout>(R.id.llPackageSummary)?.setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)
            requireView().findViewById<CustomButton>(R.id.btn_select)?.isSelected = true
        } else {
            requireView().findViewById<IconButton>(R.id.btnAddToCart)?.text = context?.getString(R.string.btn_add_to_cart)
            requireView().findViewById<IconButton>(R.id.btnAddToCart)?.setmIcon(null)
            context?.resources?.getColor(R.color.colorPrimary)?.let { color ->
                requireView().findViewById<IconButton>(R.id.btnAddToCart)?.setBackgroundColor(color)
            }
            requireView().findViewById<ConstraintLayout>(R.id.llPackageSummary)?.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
            requireView().findViewById<CustomButton>(R.id.btn_select)?.isSelected = false
        }
    }

    companion object {

        /**
         * The args bundle should carry argExtraObject as JSON and may carry reviewOrderPayNow. It
         * is stored as the fragment's arguments, so it is read again in onViewCreated if the
         * fragment is re-created.
         */
        fun newInstance(args: Bundle): PackageDetailBottomSheet {
            val packageDetailBottomSheet = PackageDetailBottomSheet()
            packageDetailBottomSheet.arguments = args
            return packageDetailBottomSheet
        }
    }
}
