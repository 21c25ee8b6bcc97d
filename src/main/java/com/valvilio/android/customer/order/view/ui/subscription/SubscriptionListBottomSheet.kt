/*
 * Shows a bottom sheet that lists the subscriptions a customer can buy, marks the ones already in
 * the cart, and lets the user add or remove one, open its detail sheet, or jump to the cart. Once
 * the view exists it wires the click handlers, builds the adapter, takes both view models from the
 * host activity, then observes the available-subscriptions LiveData and the cart LiveData. Row
 * actions come back through onAdapterResponded as a Bundle keyed by "reqAction". A cart change
 * that succeeds re-flags the shared subscriptions list and pushes it to the adapter. If any cart
 * toggle was attempted, dismissing the sheet signals the activity view model.
 */
package com.valvilio.android.customer.order.view.ui.subscription

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.service.model.response.subscription.Subscription
import com.valvilio.android.customer.order.view.adapter.subscription.SubscriptionListAdapter
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.Utils

class SubscriptionListBottomSheet : BottomSheetDialogFragment(), View.OnClickListener,
    AdapterResponseListener {

    private var testOrderViewModel: TestOrderViewModel? = null
    private var fragmentActivityViewModel: FragmentActivityViewModel? = null
    /**
     * Set by cartUpdate before the add or remove request returns, so it is true even if that
     * request fails. Only onDismiss reads it, and nothing resets it.
     */
    private var isCartUpdated = false
    var subscriptionAdapter: SubscriptionListAdapter? = null
    /**
     * Holds the list last received from the view model. filterSubscriptionsAddedToCart changes its
     * isAddedToCart flags in place, and cartUpdate reads it by the row index the adapter sends.
     */
    var subscriptions: List<Subscription>? = null

    companion object {
        fun newInstance(args: Bundle) = SubscriptionListBottomSheet().apply {
            arguments = args
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before the dialog is created, which is why it is called in onCreate
        // rather than in onCreateView.
        val style = R.style.CustomBottomSheetDialogTheme
        setStyle(STYLE_NORMAL, style)
    }

    /**
     * Hides the badge for null, zero or negative counts; a count of 3 shows the text "3".
     */
    private fun showCartCount(cartCount: Int?) {
        if (cartCount != null && cartCount > 0) {
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.text = cartCount.toString()
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.visibility =
                View.VISIBLE
        } else
            requireView().findViewById<CustomTextView>(R.id.tvCartCount)?.visibility =
                View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Open the sheet fully expanded once the dialog is shown
        dialog?.setOnShowListener { dialogInterface: DialogInterface? ->
            val bottomSheetDialog = dialog as BottomSheetDialog?
            val bottomSheetInternal: View =
                bottomSheetDialog!!.findViewById(R.id.design_bottom_sheet)!!
            BottomSheetBehavior.from(
                bottomSheetInternal
            ).state =
                BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.list_subscription, container, false)
    }


    /**
     * initComponents and the helpers it calls all use requireView, so they must run here and not
     * earlier in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logAnayticsEvent()
        extractArguments()
        initComponents()
    }

    private fun logAnayticsEvent() {
        AnalyticsManager.getInstance()
            .logEvents("buy_subscription_list_shown")
    }

    /**
     * Matches the clicked view by comparing it with the views found by id; any other view is
     * ignored.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v) {
            requireView().findViewById<ImageView>(R.id.ivDismiss) -> {
                dismiss()
            }
            requireView().findViewById<FrameLayout>(
                R.id.flCartIcon
            ) -> {
                showCart()
            }
        }
    }

    /**
     * The badge shows the number of cart items plus cart subscriptions. For example, 2 items and 1
     * subscription give 3, while a null cart gives 0 and hides the badge.
     */
    private fun getCartItemsAndUpdateUI() {
        testOrderViewModel?.apply {
            cartItems?.observe(this@SubscriptionListBottomSheet, Observer { cart ->
                val itemsCount = cart?.items?.size ?: 0
                val subscriptionsCount = cart?.subscriptions?.size ?: 0
                val grandTotal = itemsCount + subscriptionsCount
                showCartCount(grandTotal)
            })
        }
    }

    private fun showCart() {
        // The isAdded check keeps the keyboard call from running when the fragment has no
        // activity.
        if (isAdded) Utils.showKeyboard(activity, false, view)
        // The host activity must be a BaseFragmentActivity for the cast to succeed.
        dismiss()
        (activity as BaseFragmentActivity).openCart()
    }

    private fun extractArguments() {

    }

    /**
     * Order matters here. The adapter must exist before the fetch observer calls updateList, and
     * testOrderViewModel must be set before fetchSubscriptions, because every call on it uses ?.
     * and does nothing while it is null. Both view models are scoped to the activity, so they are
     * shared with the host screen.
     */
    private fun initComponents() {
        requireView().findViewById<ImageView>(R.id.ivDismiss).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.flCartIcon).setOnClickListener(this)
        initAdapters()
        fragmentActivityViewModel =
            activity?.let { ViewModelProviders.of(it).get(FragmentActivityViewModel::class.java) }
        // Only a true value re-flags the list and refreshes the rows; false or null is ignored.
        fragmentActivityViewModel?.observeSubscriptionCartUpdate()?.observe(this, Observer {
            it?.let {
                if (it) {
                    filterSubscriptionsAddedToCart()
                    subscriptionAdapter?.updateList(subscriptions)
                }
            }
        })
        testOrderViewModel =
            activity?.let { ViewModelProviders.of(it).get(TestOrderViewModel::class.java) }
        fetchSubscriptions()
        // Seeds the badge from the view model's cached count; the cart observer started next keeps
        // it current.
        showCartCount(testOrderViewModel?.cartCount)
        getCartItemsAndUpdateUI()
    }

    /**
     * The adapter gets this sheet as its AdapterResponseListener, so row taps arrive in
     * onAdapterResponded.
     */
    private fun initAdapters() {
        activity?.let {
            subscriptionAdapter = SubscriptionListAdapter(it, this)
        }
        val lm: RecyclerView.LayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvSubscription)?.layoutManager = lm
        requireView().findViewById<RecyclerView>(R.id.rvSubscription)?.adapter =
            subscriptionAdapter
    }

    private fun fetchSubscriptions() {
        // The content stays hidden and the loader shows until the first subscriptions result
        // arrives.
        requireView().findViewById<LinearLayout>(R.id.viewContainer).visibility = View.GONE
        requireView().findViewById<View>(R.id.loader).visibility = View.VISIBLE
        // A null result closes the sheet instead of showing an empty list.
        testOrderViewModel?.getAvailableSubscriptions()?.observe(this, Observer { subscriptions ->
            if (subscriptions != null) {
                this.subscriptions = subscriptions
                filterSubscriptionsAddedToCart()
                subscriptionAdapter?.updateList(this.subscriptions)
                requireView().findViewById<LinearLayout>(R.id.viewContainer).visibility =
                    View.VISIBLE
                requireView().findViewById<View>(R.id.loader).visibility = View.GONE

            } else {
                dismiss()
                requireView().findViewById<View>(R.id.loader).visibility = View.GONE

            }
        })
    }

    /**
     * The adapter must send a Bundle. Actions other than the two handled here are ignored.
     */
    override fun onAdapterResponded(`object`: Any?) {
        val respData = `object` as Bundle
        val reqAction = respData.getString("reqAction")

        reqAction?.let {
            when (it) {
                "addSubscriptionToCart" -> updateCart(respData)
                "knowMoreSubscription" -> showSubscriptionDetail(respData)
            }
        }
    }

    private fun showSubscriptionDetail(respData: Bundle) {
        Utils.showBottomSheet(
            SubscriptionDetailBottomSheet.newInstance(respData), fragmentManager,
            RequestFragment.FRAG_SUBSCRIPTION_DETAIL
        )
    }


    /**
     * A tapped subscription already in the cart goes straight to cartUpdate, which removes it. If
     * the cart holds any other subscription, the user is asked to confirm first. Otherwise the
     * tapped one is added directly. For example, cart ids ["A"] and a tap on "B" show the dialog,
     * and confirming calls cartUpdate for "B". If the id list is null, nothing happens.
     */
    private fun updateCart(respData: Bundle) {
        val cartItemIds = testOrderViewModel?.getSubscriptionsIds()
        cartItemIds?.let {
            val subscriptionId = respData.getString("argExtra1")
            subscriptionId?.let {
                when {
                    isAddedToCart(subscriptionId) -> {
                        cartUpdate(respData)
                    }
                    cartItemIds.size >= 1 -> {
                        val msg =
                            getString(R.string.alert_msg_already_subscription_added_to_cart)
                        AlertDialogUtils.showCustomAlertDialog(
                            activity as Context,
                            resources.getString(R.string.alert_dialog_title_sure),
                            msg, object : AlertDialogUtils.CustomDialogListener {
                                override fun positiveButtonClicked() {
                                    cartUpdate(respData)
                                }

                                // Cancelling leaves the cart unchanged.
                                override fun negativeButtonClicked() {

                                }
                            }, getString(R.string.alert_btn_cancel),
                            getString(R.string.alert_btn_replace)
                        )
                    }
                    else -> {
                        cartUpdate(respData)
                    }
                }
            }
        }
    }

    /**
     * Chooses add or remove from the row's cached isAddedToCart flag, not from a fresh cart
     * lookup. The index from the bundle must be within the bounds of subscriptions.
     */
    fun cartUpdate(respData: Bundle) {
        isCartUpdated = true
        val id = respData.getString("argExtra1")
        val index = respData.getInt("index")
        subscriptions?.let {
            if (it[index].isAddedToCart) {
                id?.let {
                    removeSubscriptionFromCart(id)
                }
            } else {
                id?.let {
                    addSubscriptionToCart(id)
                }
            }
        }
    }

    private fun addSubscriptionToCart(subscriptionId: String) {
        Utils.showLoader(context)
        // On true, logs both add-to-cart events with type "subscription", then re-flags and
        // refreshes the rows. The loader is hidden for every result, including false or null.
        testOrderViewModel?.addSubscriptionToCart(subscriptionId)?.observe(this, Observer { status ->
            if (status != null && status) {
                val params = Bundle()
                params.putString("type", "subscription")
                AnalyticsManager.getInstance().logEvents("add_to_cart", params)
                AnalyticsManager.getInstance().logEvents("subscription_listing_add_to_cart", params)

                filterSubscriptionsAddedToCart()
                subscriptionAdapter?.updateList(subscriptions)
            }
            Utils.hideLoader()
        })
    }

    private fun removeSubscriptionFromCart(subscriptionId: String) {
        Utils.showLoader(context)
        // Same flow as adding, but with no analytics events.
        testOrderViewModel?.removeSubscriptionItemsFromCart(subscriptionId)
            ?.observe(this, Observer { status ->
                if (status != null && status) {
                    filterSubscriptionsAddedToCart()
                    subscriptionAdapter?.updateList(subscriptions)
                }
                Utils.hideLoader()
            })
    }


    /**
     * Returns false when the view model has no id list.
     */
    private fun isAddedToCart(subscriptionId: String): Boolean {
        val cartSubscriptionIds = testOrderViewModel?.getSubscriptionsIds()
        return if (cartSubscriptionIds != null) {
            cartSubscriptionIds.contains(subscriptionId)
        } else return false
    }

    /**
     * Rewrites every flag from the current cart ids, so a removed subscription becomes false
     * again. If the id list is null, the existing flags are left as they are.
     */
    fun filterSubscriptionsAddedToCart() {
        val cartSubscriptionIds = testOrderViewModel?.getSubscriptionsIds()
        if (cartSubscriptionIds != null) {
            subscriptions?.forEach {
                it.isAddedToCart = cartSubscriptionIds.contains(it.id)

            }
        }
    }

    /**
     * The flag is set before super.onDismiss so that observers of subscriptionUpdate are notified
     * whenever any toggle was attempted while the sheet was open.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (isCartUpdated)
            fragmentActivityViewModel?.subscriptionUpdate?.value = true
        super.onDismiss(dialog)
    }
}
