/*
 * Shows the cart of tests and subscriptions held in a TestOrderViewModel that is shared with the
 * host activity. initComponents wires the click and refresh listeners, builds one adapter for each
 * list and looks up the view model. onResume and pull-to-refresh then call showCartDetails, which
 * observes the cart LiveData and hands each emitted cart to showCartItems to fill both lists, the
 * counts and the total. Removing an entry first asks for confirmation, then calls the view model
 * and updates the adapter from the Boolean LiveData it returns. Checkout goes to patient
 * selection, or to a login activity first when the user is not logged in.
 */
package com.valvilio.android.customer.order.view.ui.cart

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.service.model.response.cart.Cart
import com.valvilio.android.customer.order.service.model.response.cart.CartItem
import com.valvilio.android.customer.order.service.model.response.cart.CartSubscription
import com.valvilio.android.customer.order.view.adapter.order.CartAdapter
import com.valvilio.android.customer.order.view.adapter.subscription.CartSubscriptionAdapter
import com.valvilio.android.customer.order.view.ui.subscription.SubscriptionDetailBottomSheet
import com.valvilio.android.customer.order.view.ui.subscription.SubscriptionListBottomSheet
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.view.ui.login.LoginActivity
import com.valvilio.android.customer.profile.view.ui.login.LoginFragment
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.Utils

/**
 * Acts as the click listener for its own views and as the option listener for both cart adapters.
 */
class CartFragment : BaseOrderFragment(), View.OnClickListener,
    CartAdapter.CartItemOptionSelectionListener, CartSubscriptionAdapter.CartSubscriptionOptionListener {
    private var adapter: CartAdapter? = null
    internal var subscriptionCartAdapter: CartSubscriptionAdapter? = null

    /**
     * Latest cart emitted by the view model; showCartItems reads it and proceedToPayment
     * serializes it.
     */
    private var cart: Cart? = null
    /**
     * Stays null until the first cart is shown; it and totalCartAmount go only to the checkout
     * analytics event.
     */
    private var cartCount: Int? = null
    private var totalCartAmount: Double? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onResume() {
        super.onResume()
        logAnalyticsEvent()
        showCartDetails()
    }

    /**
     * Each branch matches the clicked view by identity against a fresh findViewById lookup. Only
     * the add-more text logs its own event before the shared addMoreTests call.
     */
    override fun onClick(view: View?) {
        if (view === requireView().findViewById<View>(R.id.tvAddMore)) {
            AnalyticsManager.getInstance().logEvents("add_more_clicked")
            addMoreTests()
        } else if (view === requireView().findViewById<View>(R.id.ivEmptyStateImage)) {
            addMoreTests()
        } else if (view === requireView().findViewById<View>(R.id.btnContinue)) {
            proceedToPayment()
        } else if (view === requireView().findViewById<View>(R.id.tvEditSubscription)) {
            val bundle = Bundle()
            openBottomSheet(RequestFragment.FRAG_USER_UBSCRIPTION_LIST, SubscriptionListBottomSheet.newInstance(bundle))
        }
    }

    /**
     * Opens the tests and packages screen with "individual-test" under argExtra1.
     */
    private fun addMoreTests() {
        val bundle = Bundle()
        bundle.putString("argExtra1", "individual-test")
        openFragment(RequestFragment.FRAG_TESTS_PACKAGES, bundle)
    }

    private fun logAnalyticsEvent() {
        AnalyticsManager.getInstance().logEvents("cart_screen_shown")
    }

    override fun initComponents() {
        super.initComponents()
        requireView().findViewById<CustomTextView>(R.id.tvAddMore).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivEmptyStateImage).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.btnContinue).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.tvEditSubscription).setOnClickListener(this)
        // The refresh spinner is switched off by the cart observer in showCartDetails on its next
        // emission, not here.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                        true
                showCartDetails()
            }
        })
        // With no attached activity the adapter stays null and the list gets no adapter; later
        // updateList and remove calls are null-safe and do nothing.
        adapter = if (activity != null)
            CartAdapter(activity as Context, this)
        else null
        requireView().findViewById<RecyclerView>(R.id.rv_selected_tests).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_selected_tests).layoutManager =
            LinearLayoutManager(activity)
        subscriptionCartAdapter = if (activity != null)
            CartSubscriptionAdapter(activity as Context, this)
        else null
        requireView().findViewById<RecyclerView>(R.id.rv_selected_subscription).adapter =
            subscriptionCartAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_selected_subscription).layoutManager =
            LinearLayoutManager(activity)
        // Scoping the view model to the activity lets it be shared with other fragments of the
        // same activity.
        testOrderViewModel = if (activity != null)
            ViewModelProviders.of(activity as FragmentActivity).get(
                TestOrderViewModel::class.java
            )
        else null
    }

    private fun showCartDetails() {
        // With a null view model, null == 0 is false, so the else branch runs and only the
        // visibility changes below take effect.
        if (testOrderViewModel?.cartCount == 0) showEmptyCartState()
        else {
            requireView().findViewById<ImageView>(R.id.ivEmptyStateImage).visibility = View.GONE
            // While loading, the empty-state container stays visible with its image hidden; a
            // non-null cart hides the container.
            requireView().findViewById<LinearLayout>(R.id.llEmptyState).visibility = View.VISIBLE
            val testOrderViewModel = testOrderViewModel
            testOrderViewModel?.let {
                requireView().findViewById<View>(R.id.loader).visibility = View.VISIBLE
                // Each call registers another observer with this fragment as lifecycle owner, so
                // emissions arrive only while the fragment is at least started.
                testOrderViewModel.cartItems?.observe(this, Observer<Cart> { cart ->
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                            false
                    }
                    // The loader is hidden on every emission; a null cart also shows a toast.
                    if (cart != null) {
                        requireView().findViewById<LinearLayout>(R.id.llEmptyState).visibility =
                            View.GONE
                        this.cart = cart
                        showCartItems()
                        requireView().findViewById<View>(R.id.loader).visibility = View.GONE
                    } else {
                        requireView().findViewById<View>(R.id.loader).visibility = View.GONE
                        Utils.showErrorToast(
                            context,
                            getString(R.string.error_cart_items_empty)
                        )
                    }
                })
            }
        }
    }

    private fun showCartItems() {
        cart?.let {
            // The count includes subscriptions as well as items. For example, 2 items and 1
            // subscription give 3, and null items count as 0.
            val cartCount = (it.items?.size ?: 0) + it.subscriptions.size
            this.cartCount = cartCount
            // Publishing the count to showCartCount lets other observers of the shared view model
            // see it.
            testOrderViewModel?.showCartCount?.value = cartCount
            // An empty cart returns before either list or the total is updated, so both adapters
            // keep what they showed before.
            if (cartCount <= 0) {
                showEmptyCartState()
                return
            }
            // When items is null, the test section's visibility and list are left as they were.
            it.items?.let { testItems ->
                if (testItems.isNotEmpty()) {
                    requireView().findViewById<LinearLayout>(R.id.llTestItems).visibility =
                        View.VISIBLE
                    adapter?.updateList(testItems as MutableList<CartItem>)
                    // The shown test count comes from getTotalTestsCount, not from the item list
                    // size. The plural "s" is added only above 1, so 1 shows no suffix and 2 shows
                    // one.
                    val testCount = testOrderViewModel?.getTotalTestsCount(testItems) ?: 0
                    requireView().findViewById<CustomTextView>(R.id.tvTestCount).text = String.format(
                        getString(R.string.holder_test_selected), testCount.toString(),
                        if (testCount > 1) "s" else ""
                    )
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llTestItems).visibility =
                        View.GONE
                }
            }
            val subscriptionCount = it.subscriptions.size
            if (subscriptionCount != 0) {
                requireView().findViewById<LinearLayout>(R.id.llSubscriptionHeader).visibility = View.VISIBLE
                requireView().findViewById<CustomTextView>(R.id.tvSubscriptionCount).text =
                    getString(R.string.subscription, subscriptionCount.toString())
                subscriptionCartAdapter?.updateList(it.subscriptions as MutableList<CartSubscription>)
            } else {
                // Clearing the adapter with an empty list keeps subscriptions that were just
                // removed from showing.
                subscriptionCartAdapter?.updateList(ArrayList<CartSubscription>())
                requireView().findViewById<LinearLayout>(R.id.llSubscriptionHeader).visibility = View.GONE
            }
            // A null final total leaves the last shown total text unchanged and sets
            // totalCartAmount to null for analytics.
            val amount = it.finalTotal.value?.toDouble()
            totalCartAmount = amount
            amount?.let {
                requireView().findViewById<CustomTextView>(R.id.tvTotalCartValue).text = String.format(
                    getString(R.string.holder_price),
                    context?.getString(R.string.price_default_unit), Utils.formatAmount(amount)
                )
            }
        }
    }

    /**
     * Shows only the empty-state image, text and container; it does not hide the test or
     * subscription lists. It is also called after a removal leaves the cart count at 0.
     */
    internal fun showEmptyCartState() {
        requireView().findViewById<ImageView>(R.id.ivEmptyStateImage).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivEmptyStateImage)
            .setImageResource(R.drawable.ic_add_green_background)
        requireView().findViewById<CustomTextView>(R.id.tvEmptyStateText).text = getString(R.string.empty_state_cart)
        requireView().findViewById<LinearLayout>(R.id.llEmptyState).visibility = View.VISIBLE
    }

    /**
     * The dialog message uses the "only item" wording when the view model's cart count is 1 or
     * less. Buttons are passed as no then yes; only the positive button starts the removal.
     */
    override fun onItemRemoved(id: String, position: Int) {
        testOrderViewModel?.let {
            AlertDialogUtils.showCustomAlertDialog(
                activity,
                getString(R.string.alert_text),
                getString(if (it.cartCount <= 1) R.string.alert_dialog_msg_remove_only_item else R.string.alert_dialog_msg_remove_item),
                object : AlertDialogUtils.CustomDialogListener {
                    override fun positiveButtonClicked() {
                        removeCartItem(id, position)
                    }

                    override fun negativeButtonClicked() {

                    }
                },
                getString(R.string.alert_dialog_btn_no), getString(R.string.alert_dialog_btn_yes)
            )
        }
    }

    /**
     * Same confirmation flow as item removal, with fixed subscription title and message texts.
     */
    override fun onItemSubscriptionRemoved(id: String, position: Int) {
        testOrderViewModel?.let {
            AlertDialogUtils.showCustomAlertDialog(
                activity,
                resources.getString(R.string.alert_subscription_remove_title),
                resources.getString(R.string.alert_subscription_remove_message),
                object : AlertDialogUtils.CustomDialogListener {
                    override fun positiveButtonClicked() {
                        removeSubscriptionItemFromCart(id, position)
                    }

                    override fun negativeButtonClicked() {

                    }
                },
                getString(R.string.alert_dialog_btn_no), getString(R.string.alert_dialog_btn_yes)
            )
        }
    }

    /**
     * Opens the subscription detail sheet for this id, with viewBenefitsSubscription set to true.
     */
    override fun onSubscriptionViewBenefits(id: String) {
        val bundle = Bundle()
        bundle.putString("argExtra1", id)
        bundle.putBoolean("viewBenefitsSubscription", true)
        Utils.showBottomSheet(
            SubscriptionDetailBottomSheet.newInstance(bundle), fragmentManager,
            RequestFragment.FRAG_SUBSCRIPTION_DETAIL
        )
    }


    /**
     * The position is the adapter row to drop once the view model reports success.
     */
    fun removeSubscriptionItemFromCart(susbcriptionId: String, position: Int) {
        Utils.showLoader(context)
        testOrderViewModel?.let {
            // A true result removes the adapter row, and the empty state appears if the view
            // model's count has reached 0. The loader is hidden on every emission, including false
            // or null results.
            it.removeSubscriptionItemsFromCart(susbcriptionId)
                .observe(this, Observer<Boolean> { isRemoved ->
                    if (isRemoved == true) {
                        subscriptionCartAdapter?.removeSubscriptionCartItem(position)
                        if (it.cartCount == 0) {
                            showEmptyCartState()
                        }
                    }
                    Utils.hideLoader()
                })
        }
    }


    /**
     * Same pattern as subscription removal, using the tests adapter and removeItemsFromCart.
     */
    fun removeCartItem(itemId: String, position: Int) {
        Utils.showLoader(context)
        testOrderViewModel?.let {
            it.removeItemsFromCart(itemId).observe(this, Observer<Boolean> { removed ->
                if (removed == true) {
                    adapter?.removeCartItem(position)
                    // The emptiness check reads cartCount from the view model after removal, not
                    // the fragment's own cartCount field.
                    if (it.cartCount == 0) {
                        showEmptyCartState()
                    }
                }
                Utils.hideLoader()
            })
        }
    }


    private fun proceedToPayment() {
        // cartCount and totalCartAmount may still be null here if no cart has been shown yet.
        AnalyticsManager.getInstance().logCheckoutFabricEvent(cartCount, totalCartAmount)
        // The !! throws a NullPointerException when the view model or its isLoggedIn value is
        // null.
        if (testOrderViewModel?.isLoggedIn!!) {
            val bundle = Bundle()
            bundle.putBoolean("argExtra1", false)
            // Patient selection receives the current cart as JSON under argExtraObject, with
            // argExtra1 set to false.
            bundle.putString("argExtraObject", JsonUtils.jsonify(cart))
            openFragment(RequestFragment.FRAG_PATIENT_SELECTION, bundle)
        } else {
            // Not logged in: the login result continues to the personal form in onActivityResult
            startActivityForResult(
                Intent(activity, LoginActivity::class.java)
                    .putExtra("sourceScreen", "checkout")
                    .putExtra("reqReqFragment", RequestFragment.FRAG_LOGIN), LoginFragment.RESULT_LOGIN_OR_SIGNUP
            )
        }
    }

    /**
     * Only a successful result for the login request continues to checkout; a cancelled login
     * leaves the user on the cart.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LoginFragment.RESULT_LOGIN_OR_SIGNUP && resultCode == Activity.RESULT_OK) {
            openPersonalFormPage()
        }
    }

    /**
     * Opens patient selection with argExtra1 false. Unlike proceedToPayment, it adds no
     * argExtraObject cart JSON to the bundle.
     */
    private fun openPersonalFormPage() {
        val bundle = Bundle()
        bundle.putBoolean("argExtra1", false)
        openFragment(RequestFragment.FRAG_PATIENT_SELECTION, bundle)
    }


    companion object {
        /**
         * Attaches the given bundle as the fragment's arguments; a null bundle leaves it with no
         * arguments.
         */
        fun newInstance(args: Bundle?): CartFragment {
            val fragment = CartFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
