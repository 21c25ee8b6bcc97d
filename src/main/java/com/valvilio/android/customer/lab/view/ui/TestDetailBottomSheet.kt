/*
 * Shows one lab test's details in a bottom sheet and lets the user put it into or take it out of
 * the cart, or mark it for an order under review. After creation, onViewCreated decodes the test
 * and the review flag from the arguments and then calls initComponents. That wires the clicks,
 * gets the view models, draws the decoded test straight away and then fetches a fresh copy for the
 * precautions and extra content. A tap changes testDetail.isAddedToCart in one of two ways:
 * through TestOrderViewModel's LiveData calls, or, in review mode, by flipping the flag locally.
 * Each time, it redraws the button and tells the listener.
 */
package com.valvilio.android.customer.lab.view.ui

import android.app.Activity
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.view.adapter.TestAdditionalContentInfoAdapter
import com.valvilio.android.customer.lab.viewmodel.TestListViewModel
import com.valvilio.android.customer.order.callbacks.OnItemAddedToCartListener
import com.valvilio.android.customer.order.viewmodel.EditOrderViewModel
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

import kotlinx.android.synthetic.main.bottom_sheet_test_detail.*

class TestDetailBottomSheet : BottomSheetDialogFragment(), View.OnClickListener {
    // Decoded from the arguments and later replaced by the fetched copy; its isAddedToCart flag is
    // the selection state that every handler reads and writes.
    private var testDetail: TestDetail? = null
    private var testListViewModel: TestListViewModel? = null
    private var testOrderViewModel: TestOrderViewModel? = null
    private var fragmentActivityViewModel: FragmentActivityViewModel? = null
    // Stays false unless the "reviewOrderPayNow" argument is present; when true, taps change only
    // local state, and the cart icon and count are hidden.
    private var isReviewOrderPayNow: Boolean = false

    // Receives the new in-cart state after a review-mode toggle or after a successful add or
    // remove.
    private var listener: OnItemAddedToCartListener? = null

    fun setOnItemAddedToCartListener(onItemAddedToCartListener: OnItemAddedToCartListener) {
        this.listener = onItemAddedToCartListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate so the theme is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Open the sheet fully expanded once the dialog is shown
        dialog?.setOnShowListener {
            // Assumes the dialog is a BottomSheetDialog; design_bottom_sheet is the Material
            // container whose behavior is forced to expanded.
            val bottomSheetDialog = dialog as BottomSheetDialog
            BottomSheetBehavior.from(bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!)
                .state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.bottom_sheet_test_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments must be read first, because initComponents uses testDetail and
        // isReviewOrderPayNow.
        extractArguments()
        initComponents()
    }

    override fun onClick(view: View?) {
        when (view) {
            ivDismiss -> {
                dismiss()
            }
            flCartIcon -> {
                // The keyboard call is made only while the fragment is attached to an activity.
                if (isAdded) {
                    Utils.showKeyboard(activity as Activity?, false, this.view)
                }

                // Dismisses the sheet first, then asks the host, which must be a
                // BaseFragmentActivity, to open the cart.
                dismiss()
                (activity as BaseFragmentActivity).openCart()
            }
            // All three views share one toggle. This branch requires testDetail, its isAddedToCart
            // and, outside review mode, its id to be non-null.
            btn_select, llTestSummary, btnAddToCart -> {
                // In review mode nothing is sent to the cart; the flag is flipped, the listener is
                // told and the button is redrawn.
                if (isReviewOrderPayNow) {
                    testDetail?.isAddedToCart = !testDetail?.isAddedToCart!!

                    listener?.onItemAdded(testDetail?.isAddedToCart!!)

                    setTestSelection(testDetail?.isAddedToCart!!)
                } else {
                    if (testDetail?.isAddedToCart!!) removeCartItem(testDetail?.id!!) else addItemToCart(
                        testDetail!!
                    )
                }
            }
        }
    }

    private fun removeCartItem(itemId: String) {
        // The loader stays up until the LiveData from removeItemsFromCart emits.
        Utils.showLoader(context)

        // As with adding, only a true result clears the flag and refreshes the button, but the
        // sheet stays open. The loader is hidden on any result.
        testOrderViewModel?.removeItemsFromCart(itemId)?.observe(this, Observer {
            Utils.hideLoader()
            if (it != null && it) {
                testDetail?.isAddedToCart = false

                setTestSelection(testDetail?.isAddedToCart!!)

                listener?.onItemAdded(testDetail?.isAddedToCart!!)
            }
        })
    }

    private fun addItemToCart(test: TestDetail) {
        // When the host's location check returns true, the test goes to chooseLocation and the
        // sheet closes without adding anything.
        if ((activity as BaseFragmentActivity).checkIfLocationChoose(testOrderViewModel)) {
            (activity as BaseFragmentActivity).chooseLocation(test)

            dismiss()
            return
        }

        Utils.showLoader(context)

        // Only a true result updates the flag, fires the analytics events and closes the sheet; a
        // false or null result only hides the loader.
        testOrderViewModel?.addItemToCart(test)?.observe(this, Observer {
            Utils.hideLoader()
            if (it != null && it) {
                // The same "type"="test" bundle is sent with both events.
                val eventParameters: Bundle = Bundle()
                eventParameters.putString("type", "test")

                AnalyticsManager.getInstance().logEvents("add_to_cart", eventParameters)

                AnalyticsManager.getInstance().logEvents("details_add_to_cart", eventParameters)
                if (testDetail != null) {
                    // The price may be null and is passed on as it is.
                    val price = testDetail!!.finalPrice?.value

                    /*FIRE CUSTOM EVENTS*/
                    AnalyticsManager.getInstance()
                        .logAddToCartFabricEvent(
                            price,
                            testDetail!!.name,
                            testDetail!!.testType,
                            testDetail!!.id
                        )
                }

                testDetail?.isAddedToCart = true

                setTestSelection(testDetail?.isAddedToCart!!)

                listener?.onItemAdded(testDetail?.isAddedToCart!!)

                // Unlike a removal, a successful add closes the sheet.
                dismiss()
            }
        })
    }

    private fun extractArguments() {
        arguments?.let {
            // With no arguments, testDetail stays null, and the rendering and fetch below do
            // nothing.
            testDetail = JsonUtils.objectify(it.getString("argExtraObject"), TestDetail::class.java) as TestDetail

            if (it.containsKey("reviewOrderPayNow")) {
                isReviewOrderPayNow = it.getBoolean("reviewOrderPayNow", false)
            }
        }
    }

    private fun logAnayticsEvent() {
        AnalyticsManager.getInstance().logEvents("test_detail_shown")
    }

    private fun initComponents() {
        logAnayticsEvent()

        ivDismiss.setOnClickListener(this)
        btn_select.setOnClickListener(this)
        flCartIcon.setOnClickListener(this)
        btnAddToCart.setOnClickListener(this)
        llTestSummary.setOnClickListener(this)

        // Scoped to the activity, so the host shares this instance; testListViewModel below is
        // scoped to this fragment.
        fragmentActivityViewModel = activity?.let {
            ViewModelProviders.of(it).get(
                FragmentActivityViewModel::class.java
            )
        }

        testListViewModel = ViewModelProviders.of(this).get(TestListViewModel::class.java)
        // Scoped to the activity, so the cart state and cached item ids are shared with the host.
        testOrderViewModel = activity?.let {
            ViewModelProviders.of(it).get(
                TestOrderViewModel::class.java
            )
        }

        // Draws the data passed in the arguments at once, before the network copy arrives.
        showTestDetails()

        if (isReviewOrderPayNow) {
            ivCart.visibility = View.GONE
            tvCartCount.visibility = View.GONE
        } else {
            // The cart badge is wired only outside review mode.
            updateCart()
        }

        fetchTestDetail()
    }

    private fun updateCart() {
        // Counts items plus subscriptions on every emission; for example, 2 items and 1
        // subscription show "3".
        testOrderViewModel?.cartItems?.observe(
            this,
            Observer {
                showCartCount((it?.items?.size ?: 0) + (it?.subscriptions?.size ?: 0))
            })

        // Shows the stored count right away, before the LiveData emits.
        val count = testOrderViewModel?.cartCount
        showCartCount(count)
    }

    private fun fetchTestDetail() {
        // The loader is hidden only when a result arrives; with no id, or a null result, it stays
        // visible.
        loader.visibility = View.VISIBLE

        testDetail?.id?.let {
            testOrderViewModel?.getTestDetail(it)?.observe(this, Observer {
                // The fetched object does not carry the local selection, so the current flag is
                // copied onto it before it replaces testDetail.
                it?.result?.let { testDetail ->
                    testDetail.isAddedToCart = this.testDetail?.isAddedToCart ?: false

                    this.testDetail = testDetail

                    showAdditionalInfo()

                    loader.visibility = View.GONE
                }
            })
        }
    }

    private fun showCartCount(cartCount: Int?) {
        // A null, zero or negative count hides the badge.
        if (cartCount != null && cartCount > 0) {
            tvCartCount.text = cartCount.toString()

            tvCartCount.visibility = View.VISIBLE
        } else {
            tvCartCount.visibility = View.GONE
        }
    }

    private fun checkItemAddedToCart(itemId: String) {
        // In review mode, membership is checked against EditOrderViewModel's tests; otherwise
        // against the cached cart ids. Either way it only sets the flag to true and never clears
        // it.
        if (isReviewOrderPayNow) {
            val editOrderViewModel = activity?.let {
                ViewModelProviders.of(it).get(
                    EditOrderViewModel::class.java
                )
            }

            val tests = editOrderViewModel?.tests
            tests?.let {
                if (it.contains(itemId)) {
                    testDetail?.isAddedToCart = true
                }
            }
        } else {
            testOrderViewModel?.getCachedItemIds()?.let {
                if (it.contains(itemId)) {
                    testDetail?.isAddedToCart = true
                }
            }
        }
    }

    private fun showTestDetails() {
        testDetail?.let {
            // Selection is worked out before setTestSelection below draws the button.
            it.id?.let { itemId ->
                checkItemAddedToCart(itemId)
            }

            // The price text is set only when finalPrice and its value exist; otherwise tvPrice
            // keeps its layout text.
            it.finalPrice?.let { price ->
                price.value?.let { value ->
                    tvPrice?.text = context?.getString(R.string.holder_price)
                        ?.let { holder ->
                            String.format(
                                holder,
                                Utils.getPriceUnit(context, price.unit),
                                Utils.formatAmount(value)
                            )
                        }
                }
            }

            if (it.checkIfSpecialPriceApplicable()) {
                specialPriceView.visibility = View.VISIBLE
            } else {
                specialPriceView.visibility = View.GONE
            }

            tvTestName?.text = it.name
            setTestSelection(it.isAddedToCart)

            // Sample type is shown only when its name is non-empty; it is never hidden here.
            if (it.sampleType != null && TextUtils.isNotEmpty(it.sampleType?.sampleName)) {
                tvSampleType?.visibility = View.VISIBLE
                tvSampleType?.text = it.sampleType?.sampleName
            }

            // The fasting line is always visible; only its text changes.
            tvFastingTime?.visibility = View.VISIBLE

            // The fasting time is wrapped in <B> tags and parsed as HTML so it shows in bold; for
            // example, "12 hours" becomes "<B>12 hours</B>".
            if (it.isFastingRequired && TextUtils.isNotEmpty(it.fastingTime)) {
                @Suppress("DEPRECATION")
                tvFastingTime?.text = Html.fromHtml(
                    getString(
                        R.string.fasting_required,
                        "<B>" + it.fastingTime + "</B>"
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                tvFastingTime?.text = Html.fromHtml(getString(R.string.no_fasting_required))
            }

            if (TextUtils.isNotEmpty(it.description)) {
                tvTestDescription?.visibility = View.VISIBLE
                tvTestDescription?.text = it.description
            } else {
                tvTestDescription?.visibility = View.GONE
            }
        }
    }

    private fun showAdditionalInfo() {
        if (testDetail != null) {
            // Called only after the fetch, so precautions and item content come from the fresh
            // copy.
            showPrecautions()

            showAdditionalItemcontent()
        }
    }

    private fun showAdditionalItemcontent() {
        testDetail?.let {
            // A new adapter is created on each call and filled with itemContent; the list stays in
            // its layout state when the content is empty.
            if (it.itemContent != null && it.itemContent!!.isNotEmpty()) {
                rvAdditionalInfo.visibility = View.VISIBLE

                val adapter = context?.let {
                    TestAdditionalContentInfoAdapter(
                        it
                    )
                }

                rvAdditionalInfo?.adapter = adapter

                adapter?.updateList(it.itemContent!!)
            }
        }
    }

    private fun showPrecautions() {
        testDetail?.precautions?.let {
            // Each precaution's itemName is formatted with holder_precaution_item and joined with
            // nothing added between items, so any separator must come from that string.
            if (!it.isNullOrEmpty()) {
                llPrecautions?.visibility = View.VISIBLE
                val stringBuilder = StringBuilder()

                val length = it.size

                for (i in 0 until length) {
                    val singlePrecaution =
                        String.format(getString(R.string.holder_precaution_item), it[i].itemName)

                    stringBuilder.append(singlePrecaution)
                }

                tvPrecautions?.text = stringBuilder.toString()
            }
        }
    }

    private fun setTestSelection(isSelected: Boolean) {
        // Selected shows the "added" text and icon, colorPrimaryDark, a green border and a
        // selected btn_select; unselected reverses each of these.
        if (isSelected) {
            btnAddToCart?.text = context?.getString(R.string.btn_added)
            btnAddToCart?.setmIcon(
                context?.getResources()
                    ?.getDrawable(R.drawable.ic_subscription_added)
            )

            context?.resources?.getColor(R.color.colorPrimaryDark)
                ?.let { btnAddToCart?.setBackgroundColor(it) }

            llTestSummary?.setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)

            btn_select?.isSelected = true
        } else {
            btnAddToCart?.text = context?.getString(R.string.btn_add_to_cart)
            btnAddToCart?.setmIcon(null)
            context?.resources?.getColor(R.color.colorPrimary)
                ?.let { btnAddToCart?.setBackgroundColor(it) }

            llTestSummary?.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)

            btn_select?.isSelected = false
        }
    }

    companion object {
        /**
         * The Bundle should carry "argExtraObject" as JSON and may carry "reviewOrderPayNow"; a
         * null bundle leaves the sheet empty.
         */
        fun newInstance(args: Bundle?) : TestDetailBottomSheet {
            val fragment = TestDetailBottomSheet()
            fragment.arguments = args

            return fragment
        }
    }
}
