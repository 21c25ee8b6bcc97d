/*
 * Shows one subscription as a bottom sheet and lets the user add it to the cart or remove it. The
 * id is read from the "argExtra1" argument, and the subscription is loaded through
 * TestOrderViewModel. Each load or cart change is rendered by updateUI, which sets the name,
 * price, benefits, images and the cart button. Cart membership is judged only by the id list that
 * TestOrderViewModel.getSubscriptionsIds returns, and the subscription's isAddedToCart flag is
 * kept in step locally after each add or remove. When the "viewBenefitsSubscription" argument is
 * true, the cart icon and the add button are hidden.
 */
package com.valvilio.android.customer.order.view.ui.subscription

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.IconButton
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.service.model.response.subscription.Subscription
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.service.model.response.subscription.UserSubscriptionHowItWorks
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.Utils

/**
 * The fragment is its own click listener, so every wired view goes through the single onClick
 * dispatcher.
 */
class SubscriptionDetailBottomSheet : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * All three view models stay null until initComponents runs; before that, every call made
     * through them quietly does nothing.
     */
    private var testOrderViewModel: TestOrderViewModel? = null
    private var profileViewModel: ProfileViewModel? = null
    private var fragmentActivityViewModel: FragmentActivityViewModel? = null
    /**
     * Set by fetchSubscriptionDetail; its isAddedToCart flag is flipped locally after a successful
     * add or remove instead of being loaded again.
     */
    var subscription: Subscription? = null
    /**
     * Read from "argExtra1" and used as a string for cart calls; getHowItWorks converts it to an
     * Int, which throws for a non-numeric id.
     */
    private var susbcriptionId: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate so the theme is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Open the sheet fully expanded
        dialog?.setOnShowListener {
            (dialog as BottomSheetDialog).findViewById<View>(com.valvilio.android.customer.R.id.design_bottom_sheet)!!.let {
                BottomSheetBehavior.from(it).setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
        return inflater.inflate(R.layout.subscription_detail, container, false)
    }

    /**
     * A null id sends no request; the title and description are filled and made visible only when
     * a response with a non-null result arrives.
     */
    private fun getHowItWorks(itemId : Int?) {
        if (itemId != null) {
            profileViewModel?.getSubscriptionHowItWorks(itemId)?.observe(this,
                    Observer<UserSubscriptionHowItWorks?> { response ->
                        if (response != null) {
                            response.let {
                                it.result?.let {
                                    this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView>(R.id.labelHowItworks).text = it.title
                                    this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView>(R.id.tvHiwDescription).text =
                                            Html.fromHtml(it.content)

                                    this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView>(R.id.labelHowItworks).visibility = View.VISIBLE
                                    this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView>(R.id.tvHiwDescription).visibility = View.VISIBLE

                                }
                            }
                        }
                    })
        }
    }


    /**
     * Order matters: extractArguments must set susbcriptionId before initComponents, because the
     * detail fetch and the how-it-works request both read it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logAnayticsEvent()
        extractArguments()
        initComponents()
    }

    /**
     * Null or zero hides the badge; a count of 3 shows "3".
     */
    private fun showCartCount(cartCount : Int?){
          if( cartCount != null && cartCount > 0){
              this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView?>(R.id.tvCartCount)?.text = cartCount.toString()
              this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView?>(R.id.tvCartCount)?.visibility = View.VISIBLE
          }else{
              this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView?>(R.id.tvCartCount)?.visibility = View.GONE
          }
    }

    private fun logAnayticsEvent() {
        AnalyticsManager.getInstance().logEvents("buy_subscription_detail_shown")
    }

    /**
     * Each branch looks the candidate view up again and compares it to the clicked view; a null
     * view or any other view is ignored.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it) {
                this@SubscriptionDetailBottomSheet.requireView().findViewById<ImageView?>(R.id.ivDismiss) -> {
                    dismiss()
                }
                this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton?>(R.id.btnAddSubscriptionToCart) -> {
                    subscriptionCartProcess()
                }
                this@SubscriptionDetailBottomSheet.requireView().findViewById<FrameLayout?>(R.id.flCartIcon) -> {
                    showCart()
                }
                this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView?>(R.id.tvTermsConditions) -> {
                    openTermsandConditionsPage()
                }
            }
        }
    }


    /**
     * The keyboard is hidden only while the fragment is attached; the cast requires the host
     * activity to be a BaseFragmentActivity.
     */
    private fun showCart() {
        if(isAdded){Utils.showKeyboard(activity, false, getView())}
        dismiss()
        (activity as BaseFragmentActivity).openCart()
    }

    /**
     * ProfileActivity gets the page address under "argExtra1" and FRAG_WEB_VIEW under
     * "reqReqFragment", so it opens its web view screen.
     */
    private fun openTermsandConditionsPage() {
        val data = Bundle().apply {
            putString("argExtra1", "https://www.vendor.example/terms-of-use/?source=app")
            putInt("reqReqFragment", RequestFragment.FRAG_WEB_VIEW)
        }
        goToProfileActivity(data)

    }

    private fun goToProfileActivity(data: Bundle) {

        val intent = Intent(activity, ProfileActivity::class.java).apply {
            putExtras(data)
        }
        startActivity(intent)

        // Called after startActivity so the slide-in/slide-out animation applies to this
        // transition.
        activity ?. apply {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
        }

    }

    /**
     * Nothing happens if either the cart's subscription id list or the loaded subscription is
     * null.
     */
    private fun subscriptionCartProcess() {

        val susbcriptions = testOrderViewModel?.getSubscriptionsIds()
        if (susbcriptions != null && subscription != null) {
            // An item already in the cart is removed directly, without a confirmation.
            if (subscription!!.isAddedToCart) {
                updateCart()
            } else {
                when {
                    // If the cart already holds any subscription id, the user must confirm first.
                    // For example, with one other subscription in the cart, choosing the replace
                    // button calls updateCart to add this one, while the cancel button does
                    // nothing.
                    susbcriptions.size >= 1 -> {
                        //Alert
                        val named = this.resources.getString(R.string.alert_dialog_title_sure)

                        AlertDialogUtils.showCustomAlertDialog(activity, named, getString(R.string.alert_msg_already_subscription_added_to_cart),
                                object : AlertDialogUtils.CustomDialogListener {
                                    override fun positiveButtonClicked() {
                                        updateCart()
                                    }

                                    override fun negativeButtonClicked() {

                                    }
                                }, getString(R.string.alert_btn_cancel), getString(R.string.alert_btn_replace))
                    }
                    else -> updateCart()

                }
            }

        }

    }

     /**
      * Picks remove or add from the local isAddedToCart flag; it does nothing when either the
      * subscription or the id is null.
      */
     internal fun updateCart() {
        subscription?.apply {
            if (isAddedToCart) {
                susbcriptionId?.let { removeSubscriptionFromCart(it) }
            } else {
                susbcriptionId?.let {
                    addSubscriptionToCart(
                        it
                    )
                }
            }
        }
    }

    /**
     * The loader is hidden on every emission, whether it succeeds or fails. Only a true result
     * logs the two analytics events, marks the item as added, refreshes the button and closes the
     * sheet.
     */
    private fun addSubscriptionToCart(subscriptionId: String) {
        Utils.showLoader(context)
        testOrderViewModel?.addSubscriptionToCart(subscriptionId)?.observe(this, Observer {
            if (it != null && it){

                subscription?.apply{
                    val eventData = Bundle().apply { putString("type", "subscription") }
                    AnalyticsManager.getInstance().logEvents("add_to_cart", eventData)
                    AnalyticsManager.getInstance().logEvents("subscription_detail_add_to_cart", eventData)
                    isAddedToCart = true
                    updateUI(this)
                    dismiss()
                }
            }
            Utils.hideLoader()
        })

    }

    /**
     * Unlike adding, a successful removal keeps the sheet open and updateUI turns the button back
     * to its add state.
     */
    private fun removeSubscriptionFromCart(subscriptionId: String) {
        Utils.showLoader(context)
         testOrderViewModel?.removeSubscriptionItemsFromCart(subscriptionId)?.observe(this, Observer { success ->
            if(success != null && success)
                    subscription?.apply{
                              isAddedToCart = false;
                              updateUI(this)
                    }
             Utils.hideLoader()
        })
    }

    private fun extractArguments() {
        // The id is read only when the key is present; getString can still yield null, which
        // leaves susbcriptionId null.
        arguments?.takeIf { it.containsKey("argExtra1") }?.apply {
            susbcriptionId = getString("argExtra1")
        }
    }

    private fun initComponents() {
        // Layout setup

        this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).setOnClickListener(this@SubscriptionDetailBottomSheet)
        this@SubscriptionDetailBottomSheet.requireView().findViewById<ImageView>(R.id.ivDismiss).setOnClickListener(this@SubscriptionDetailBottomSheet)
        this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView>(R.id.tvTermsConditions).setOnClickListener(this@SubscriptionDetailBottomSheet)
        this@SubscriptionDetailBottomSheet.requireView().findViewById<FrameLayout>(R.id.flCartIcon).setOnClickListener(this@SubscriptionDetailBottomSheet)

        // Live data setup
        fragmentActivityViewModel = activity?.let { ViewModelProviders.of(it).get(FragmentActivityViewModel::class.java) }
        // Reset to false on every open; updateUI sets it back to true only after rendering the
        // cart button.
        fragmentActivityViewModel?.subscriptionUpdate?.value = false
        // ProfileViewModel is scoped to this fragment, while the other two are scoped to the
        // activity, so their state is shared with the activity's other screens.
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        testOrderViewModel = activity?.let { ViewModelProviders.of(it).get(TestOrderViewModel::class.java) }
        // This must come after testOrderViewModel is assigned, or the fetch request is never sent.
        fetchSubscriptionDetail()
        // A missing flag or a false value both count as cart mode; only an explicit true hides the
        // cart icon.
        if (arguments?.takeIf { it.containsKey("viewBenefitsSubscription") }?.getBoolean("viewBenefitsSubscription") != true) {

            // The cached count is shown at once, and the cart LiveData then keeps it up to date.
            showCartCount(testOrderViewModel?.cartCount)
            getCartItemsAndUpdateUI()
        } else {
            this@SubscriptionDetailBottomSheet.requireView().findViewById<FrameLayout>(R.id.flCartIcon).visibility = View.GONE
        }
        susbcriptionId?.apply {
            getHowItWorks(susbcriptionId?.toInt())
        }

    }

     /**
      * Called after the detail loads and after each cart change; requireView means it must run
      * only while the view exists.
      */
     fun updateUI(subscription : Subscription){
        with(subscription) {

            this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView>(R.id.tvSubscriptionName).text = name
            // Formats holder_price_slash with the default price unit, the formatted amount and the
            // "/-" suffix.
            this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView>(R.id.tvSubscriptionPrice).text = context?.getString(R.string.holder_price_slash)?.run{ String.format(this, context!!.resources.getString(R.string.price_default_unit), Utils.formatAmount(price), "/-") }
        }
        val detailHtml = StringBuilder()
        subscription.let{
            // Each non-empty benefit becomes a bold bullet followed by a line break, so ["A", "",
            // "B"] renders two bullets.
            for (r in it.benefits) {
                if(r.isNotEmpty()){
                    detailHtml.append("<b> \u2022 </b> $r <br>")
                }
            }
        }
        this@SubscriptionDetailBottomSheet.requireView().findViewById<CustomTextView>(R.id.tvSubscriptionBenefits).text = Html.fromHtml(detailHtml.toString())
        // key first holds the icon asset, which is loaded right away, then is overwritten with the
        // banner asset, which alone reaches the ivBenefits load below.
        var key : String? = ""
        var isAppBanner : Boolean = false
        subscription?.assets?.run{

            // find returns the first asset whose device_type is "ua_android" and whose asset_type
            // is "icon".
            key = find{ it.device_type == "ua_android" && it.asset_type == "icon"}?.asset
            key?.takeIf { it.isNotEmpty() }?.let { Glide.with(requireContext()).load(it).into(this@SubscriptionDetailBottomSheet.requireView().findViewById<ImageView>(R.id.ivSubscriptionImage)) }

             key = find{ it.device_type == "ua_android" && it.asset_type == "banner"}?.asset

        }
        arguments?.takeIf { it.containsKey("viewBenefitsSubscription") }?.apply {
            isAppBanner = getBoolean("viewBenefitsSubscription")
        }
        key?.takeIf { it.isNotEmpty() }?.let {
            Glide.with(requireContext()).load(it).into(this@SubscriptionDetailBottomSheet.requireView().findViewById<ImageView>(R.id.ivBenefits))
        }

        // In benefits mode the cart controls are hidden and subscriptionUpdate is left false.
        if (isAppBanner) {
            run {
                this@SubscriptionDetailBottomSheet.requireView().findViewById<FrameLayout>(R.id.flCartIcon).visibility = View.GONE
                this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).visibility = View.GONE
            }
        } else {
            run {
                this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).visibility = View.VISIBLE
                // In the cart, the button shows btn_added with the added icon on colorPrimaryDark;
                // otherwise it shows btn_add_to_cart with no icon on colorPrimary.
                if(subscription.isAddedToCart){
                    run {
                        this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).text = context?.getString(R.string.btn_added)
                        this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).setmIcon(context?.getResources()?.getDrawable(R.drawable.ic_subscription_added))
                        context?.getResources()?.getColor(R.color.colorPrimaryDark)?.apply {
                            this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).setBackgroundColor(this)
                        }
                    }
                }else{
                    run {
                        this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).text = context?.getString(R.string.btn_add_to_cart)
                        this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).setmIcon(null)
                        context?.getResources()?.getColor(R.color.colorPrimary)?.apply {
                            this@SubscriptionDetailBottomSheet.requireView().findViewById<IconButton>(R.id.btnAddSubscriptionToCart).setBackgroundColor(this)
                        }
                    }
                }
                // Set true after each render in cart mode, which pairs with the false reset in
                // initComponents.
                fragmentActivityViewModel?.subscriptionUpdate?.value = true
            }

        }
    }

    /**
     * The badge counts tests and subscriptions together, so 2 items plus 1 subscription shows 3; a
     * null cart counts as 0 and hides the badge.
     */
    private fun getCartItemsAndUpdateUI() {
        run {
            testOrderViewModel?.cartItems?.observe(this, Observer { cart ->

                val testsCount = cart?.items?.size ?: 0
                val subsCount = cart?.subscriptions?.size ?: 0
                showCartCount(testsCount + subsCount)


            })
        }
    }

    private fun fetchSubscriptionDetail() {
        run {
            // Without an id there is nothing to load, so the sheet closes at once.
            susbcriptionId?.run {
                this@SubscriptionDetailBottomSheet.requireView().findViewById<View>(R.id.loader).visibility = View.VISIBLE
                testOrderViewModel?.getAvailableSubscriptionDetail(this)?.observe(this@SubscriptionDetailBottomSheet, Observer { subscriptionDetails ->
                    subscriptionDetails?.let {
                        this@SubscriptionDetailBottomSheet.requireView().findViewById<CardView>(R.id.cvContainer).visibility = View.VISIBLE
                        this@SubscriptionDetailBottomSheet.requireView().findViewById<View>(R.id.loader).visibility = View.GONE
                        // Cart membership comes from the ids held locally in the view model, not
                        // from the detail response.
                        it.isAddedToCart = isAddedToCart(it.id)
                        this@SubscriptionDetailBottomSheet.subscription = it
                        updateUI(it)
                    }
                           ?: run {
                               dismiss()
                               this@SubscriptionDetailBottomSheet.requireView().findViewById<View>(R.id.loader).visibility = View.GONE
                           }
                })
            } ?: run {
                dismiss(); }
        }
    }

    /**
     * A linear search of the cart's subscription ids; it returns false when the view model or the
     * list is null.
     */
    internal fun isAddedToCart(id: String): Boolean {
        val susbcriptions = testOrderViewModel?.getSubscriptionsIds()
        susbcriptions?.let {
            it.find { subscriptionId ->
                subscriptionId == id
            }?.let { return true }
        }
        return false
    }

    companion object {

        /**
         * The arguments should carry the id under "argExtra1" and may carry
         * "viewBenefitsSubscription"; a null Bundle makes the sheet dismiss itself as soon as its
         * view is created.
         */
        fun newInstance(args: Bundle?): SubscriptionDetailBottomSheet {
            val fragment = SubscriptionDetailBottomSheet()
            fragment.arguments = args
            return fragment
        }


    }


}
