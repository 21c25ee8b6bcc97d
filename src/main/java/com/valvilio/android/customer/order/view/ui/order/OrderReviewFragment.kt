/*
 * Runs the review step of checkout. It builds an OrderReviewRequest from the in-process order held
 * in the activity-scoped TestOrderViewModel, asks the view model for a review, and draws the
 * returned items, patient, address, slot, coupon, extra charges and total. Coupon changes, service
 * toggles and item or subscription removals edit `payload` or the cart, then call
 * getReviewOderFromCart again. Each non-null result replaces orderReviewResponse and redraws the
 * screen. extraChargesCodeSet carries service codes from one response into the next request and
 * into the final order. On continue, the latest response becomes an OrderRequest: a positive total
 * goes to payment, and any other total places the order or subscription directly.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.base.view.customviews.CustomEditText
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.home.view.ui.MainActivity
import com.valvilio.android.customer.location.service.model.common.address.AddressModel
import com.valvilio.android.customer.order.callbacks.AvailableServiceSelectedListener
import com.valvilio.android.customer.order.service.model.common.Discount
import com.valvilio.android.customer.order.service.model.common.ItemOrderRequest
import com.valvilio.android.customer.order.service.model.common.OrderItemInfo
import com.valvilio.android.customer.order.service.model.common.OrderPickUpType
import com.valvilio.android.customer.order.service.model.common.TimeSlot
import com.valvilio.android.customer.order.service.model.request.OrderRequest
import com.valvilio.android.customer.order.service.model.request.order_review.IdValue
import com.valvilio.android.customer.order.service.model.request.order_review.LimsId
import com.valvilio.android.customer.order.service.model.request.order_review.OrderReviewRequest
import com.valvilio.android.customer.order.service.model.request.order_review.Service
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse
import com.valvilio.android.customer.order.service.model.response.review_order.AvailableService
import com.valvilio.android.customer.order.service.model.response.review_order.Extracharges
import com.valvilio.android.customer.order.service.model.response.review_order.Items
import com.valvilio.android.customer.order.service.model.response.review_order.OrderItem
import com.valvilio.android.customer.order.service.model.response.review_order.OrderReview
import com.valvilio.android.customer.order.service.model.response.subscription.OrderSubscriptionDetail
import com.valvilio.android.customer.order.view.adapter.order.AdditionalServicesAdapter
import com.valvilio.android.customer.order.view.adapter.order.ReviewOrderItemsAdapter
import com.valvilio.android.customer.order.view.adapter.subscription.OrderReviewSubscriptionAdapter
import com.valvilio.android.customer.order.view.ui.cart.ExtraCostBottomSheet
import com.valvilio.android.customer.order.view.ui.subscription.SubscriptionDetailBottomSheet
import com.valvilio.android.customer.order.view.ui.subscription.SubscriptionListBottomSheet
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils

import java.util.ArrayList
import java.util.HashSet

/**
 * Passes `this` to every adapter, so row actions such as removing an item, toggling a service or
 * viewing benefits come back through the listener overrides below.
 */
class OrderReviewFragment : BaseOrderFragment(), View.OnClickListener,
    AvailableServiceSelectedListener, ReviewOrderItemsAdapter.CartItemOptionSelectionListener,OrderReviewSubscriptionAdapter.CartSubscriptionOptionListener{

    companion object{
        /**
         * Compared with orderReviewResponse.status.code after each review is drawn. 1001 opens the
         * same-subscription dialog and 1002 opens the overwrite dialog; any other code opens no
         * dialog.
         */
        const val PatientAlreadyHaveSameSubscriptionError = 1001
        const val PatientAlreadyHaveSubscriptionOverwriteError = 1002

        /**
         * Passes the given bundle through unchanged as the fragment arguments; a null bundle
         * leaves the fragment with no arguments.
         */
        fun newInstance(args: Bundle?): OrderReviewFragment {
            val frag = OrderReviewFragment()
            frag.arguments = args
            return frag
        }
    }



    /**
     * All three adapters are created in initComponents only when an activity is attached, so every
     * use below goes through `?.`.
     */
    private var testsAdapter: ReviewOrderItemsAdapter? = null
    private var subscriptionAdapter: OrderReviewSubscriptionAdapter? = null

    /**
     * Latest review received in getReviewOderFromCart. It is the single source for redrawing, for
     * the extra-cost total and sheet, for the subscription removed from the error dialogs, and for
     * building the final OrderRequest.
     */
    private var orderReviewResponse: OrderReview? = null
    private var additionalServicesAdapter: AdditionalServicesAdapter? = null
    var orderId: String? = null
    /**
     * Service codes taken from the extra charges of each non-subscription response and edited by
     * onServiceSelected. Being a set, a code returned in several responses is stored once. Nothing
     * here clears it wholesale, so codes persist across refreshes until onServiceSelected removes
     * them.
     */
    private val extraChargesCodeSet = HashSet<String>()

    /**
     * Parsed from the view model's in-process order in updatePayload; it is handed, as JSON, to
     * the slot editor.
     */
    private var orderRequest: OrderRequest? = null

    /**
     * Becomes true once clearCartFromServer emits any non-null value. The thank-you dialog reads
     * it to decide whether to ask the server to clear the cart a second time.
     */
    private var cartCleared = false

    /**
     * Body of every review request. updatePayload replaces it with a new object, which drops any
     * coupon or services set before. The coupon and service actions change it in place, so their
     * choices last only until the next updatePayload.
     */
    var payload: OrderReviewRequest? = null

    /**
     * Seeded from the view model in initComponents, then recomputed in showOrderDetails from each
     * response. It decides the request shape, which layout sections show, and which order call is
     * made.
     */
    var isSubscriptionOrder: Boolean = false

    /**
     * Every later findViewById goes through requireView, which throws if called before this view
     * exists or after it is destroyed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_review, container, false)
    }

    /**
     * Matches the clicked view by identity against each view, looked up again on every click. The
     * first matching branch runs, and a view with no branch is ignored.
     */
    override fun onClick(view: View?) {
        when(view){
            requireView().findViewById<CustomTextView>(R.id.tvAddMore) -> {
                addMoreTests()
            }
            requireView().findViewById<CustomTextView>(R.id.tvExtraCostInfo) -> {
                // The sheet opens only for a positive sum. For example, charges of 50 and 0 sum to
                // 50 and open it, while all-zero charges leave the tap with no effect.
                if (getExtraCost() > 0) {
                    openExtraCostBottomSheet()
                }
            }
            requireView().findViewById<CustomTextView>(R.id.tvEditSlot) -> {
                val bundle = Bundle()
                // The current in-process request goes to the slot screen as JSON under argExtra1.
                // If orderRequest is null, the bundle stays empty.
                orderRequest?.let { request ->
                    bundle.putString("argExtra1", JsonUtils.jsonify(request))
                }
                openFragment(RequestFragment.FRAG_SELECT_SLOT, bundle,true)
            }

            requireView().findViewById<CustomTextView>(R.id.tvEditPatientInfo)->{
                changePatient()
            }
            requireView().findViewById<CustomTextView>(R.id.btnContinue) -> {
                proceedToPayment()
            }

            requireView().findViewById<CustomTextView>(R.id.btnApplyCouponCode) ->{
                applyCoupon()
            }

            requireView().findViewById<CustomTextView>(com.valvilio.android.customer.R.id.tvEditSubscription)->{
                    val bundle = Bundle()
                    // Opens the subscription list with an empty bundle. This screen reloads
                    // afterwards only through the subscription-cart observer registered in
                    // initComponents, which refreshes when it emits true.
                    openBottomSheet(RequestFragment.FRAG_USER_UBSCRIPTION_LIST,
                        SubscriptionListBottomSheet.newInstance(bundle))
            }

        }
    }

    /**
     * Shared by the edit-patient button and the positive action of the same-subscription dialog.
     * It opens patient selection with argExtra1 set to true.
     */
    private fun changePatient(){
            val bundle = Bundle()
            bundle.putBoolean("argExtra1", true)
            openFragment(RequestFragment.FRAG_PATIENT_SELECTION, bundle)
    }


    /**
     * Toggles between two coupon states. In the applied state the field shows the savings, is
     * disabled, and the button reads remove in red. In the other state the field is emptied and
     * enabled, and the button reads apply. The button text is the state flag that applyCoupon
     * reads.
     */
    private fun updateCouponcodeUI(applied: Boolean, couponCode: String?, savings: PriceDetails?){
        if(applied){ // if the coupon is applied
            requireView().findViewById<CustomTextView>(R.id.tvCouponCodeLabel).text = resources.getString(R.string.label_coupon_code_applied)
            requireView().findViewById<CustomTextView>(R.id.tvCouponCodeLabel).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_applied_coupon, 0, 0, 0)
            requireView().findViewById<CustomEditText>(R.id.etCouponCode).setTextColor(resources.getColor(R.color.colorPrimary))
            // The field is cleared first, so when savings or its value is null it stays empty yet
            // is still disabled below.
            requireView().findViewById<CustomEditText>(R.id.etCouponCode).text?.clear()
            savings?.let { savingValue ->
                savingValue.value?.toDouble()?.let { value ->

                    requireView().findViewById<CustomEditText>(R.id.etCouponCode).setText(
                        requireView().findViewById<CustomEditText>(R.id.etCouponCode).resources.getString(
                            R.string.coupon_code_savings,
                            couponCode, Utils.getPriceUnit(requireView().findViewById<CustomEditText>(R.id.etCouponCode).context, savingValue.unit),
                            Utils.formatAmount(value)
                        )
                    )
                }
            }
            requireView().findViewById<CustomEditText>(R.id.etCouponCode).isEnabled = false
            // Setting the button text to btn_remove is what makes the next tap on the button
            // remove the coupon instead of applying one.
            requireView().findViewById<CustomTextView>(R.id.btnApplyCouponCode).text =  context?.resources?.getText(R.string.btn_remove)
            requireView().findViewById<CustomTextView>(R.id.btnApplyCouponCode).setTextColor(resources.getColor(R.color.colorRed))
        } else { // if the coupon is not applied
            requireView().findViewById<CustomEditText>(R.id.etCouponCode).text?.clear()
            requireView().findViewById<CustomEditText>(R.id.etCouponCode).isEnabled = true
            requireView().findViewById<CustomTextView>(R.id.tvCouponCodeLabel).text = resources.getString(R.string.label_have_coupon_code)
            requireView().findViewById<CustomTextView>(R.id.tvCouponCodeLabel).setCompoundDrawablesWithIntrinsicBounds(R.drawable.coupon_code, 0, 0, 0)
            requireView().findViewById<CustomEditText>(R.id.etCouponCode)
                .setTextColor(resources.getColor(R.color.colorBlack))
            requireView().findViewById<CustomTextView>(R.id.btnApplyCouponCode).text = context?.resources?.getText(R.string.btn_apply_coupon_code)
            requireView().findViewById<CustomTextView>(R.id.btnApplyCouponCode).setTextColor(resources.getColor(R.color.colorPrimary))
        }
    }

    private fun applyCoupon(){
        // Chooses between remove and apply by comparing the button's current text with the
        // btn_remove string, so it depends on the label that updateCouponcodeUI last set.
        val btnText = requireView().findViewById<CustomTextView>(R.id.btnApplyCouponCode).text
        if(btnText == context?.resources?.getText(R.string.btn_remove)){ //if coupon is already applied then remove it
            // Removing sends an empty discounts list and reloads, which takes the UI back to the
            // unapplied state through updateDiscountUI.
            payload?.discounts = ArrayList()
            getReviewOderFromCart()
        } else{
            var couponCode =
                requireView().findViewById<CustomEditText>(R.id.etCouponCode).text.toString().trim()

            // The code is trimmed first, so a blank entry such as "   " shows the error toast and
            // sends no request.
            if (couponCode.isNotEmpty()) {
                val discountObj = Discount()
                discountObj.code = couponCode
                discountObj.type = getString(R.string.coupon)
                // The discounts list is replaced rather than appended, so at most one coupon is
                // sent at a time. When the server reports savings above 0, updateDiscountUI
                // matches the response discount by the literal type "coupon".
                payload?.discounts = arrayListOf(discountObj)
                getReviewOderFromCart()
            }else{
                Utils.showErrorToast(context,
                getString(R.string.error_msg_coupon_code)
                )
            }
        }
    }

    private fun openExtraCostBottomSheet(){
        // Does nothing unless the response, its price and its extraCharges are all present. The
        // list is wrapped in Extracharges and passed as JSON under argExtraObject.
        orderReviewResponse?.order_info?.price?.extraCharges?.let { charges ->
            val extraCharges = Extracharges(charges)
            val bundle = Bundle()
            bundle.putString("argExtraObject", JsonUtils.jsonify(extraCharges))
            Utils.showBottomSheet(ExtraCostBottomSheet.newInstance(bundle), fragmentManager, RequestFragment.FRAG_EXTRA_COST_BOTTOM_SHEET)
        }
    }

    private fun addMoreTests() {
        val bundle = Bundle()
        // argExtra1 selects the individual-test listing, and argReviewOrder marks that the tests
        // screen was opened from this review.
        bundle.putString("argExtra1", "individual-test")
        bundle.putString("argReviewOrder", "review_order")
        openFragment(RequestFragment.FRAG_TESTS_PACKAGES,bundle)
    }

    private fun logAnalyticsEvent(){
        AnalyticsManager.getInstance().logEvents("checkout_review_order_shown")
    }

    /**
     * Order matters here: listeners, then default visibilities, then adapters, then view models,
     * then the observer, then the first load. updatePayload reads testOrderViewModel, so the view
     * models must be assigned before refreshOrderReview runs.
     */
    override fun initComponents() {
        logAnalyticsEvent()

        requireView().findViewById<CustomTextView>(R.id.tvAddMore).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.tvEditAddress).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.tvEditSlot).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.tvEditPatientInfo).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.btnContinue).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.tvExtraCostInfo).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.btnApplyCouponCode).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(com.valvilio.android.customer.R.id.tvEditSubscription).setOnClickListener(this)


        requireView().findViewById<CustomTextView>(R.id.tvEditPatientInfo).visibility = View.VISIBLE

        // The empty state stays visible until the first non-null review arrives; both
        // getReviewOderFromCart and showOrderItems hide it.
        requireView().findViewById<LinearLayout>(R.id.llEmptyState).visibility = View.VISIBLE

        // The edit-address control is hidden, although a listener is still set on it above.
        requireView().findViewById<CustomTextView>(R.id.tvEditAddress).visibility = View.GONE

        testsAdapter = activity?.let { context ->
            ReviewOrderItemsAdapter(context, this)
        }

        subscriptionAdapter = activity?.let{ context->
            OrderReviewSubscriptionAdapter(context, this)
        }

        additionalServicesAdapter = activity?.let { context ->
            AdditionalServicesAdapter(context, this)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_selected_tests).adapter = testsAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_selected_tests).layoutManager =
            LinearLayoutManager(activity)

        requireView().findViewById<RecyclerView>(R.id.rv_selected_subscription).adapter = subscriptionAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_selected_subscription).layoutManager =
            LinearLayoutManager(activity)

        requireView().findViewById<RecyclerView>(R.id.rv_additional_services).adapter = additionalServicesAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_additional_services).layoutManager = LinearLayoutManager(activity)

        // ViewModelProviders.of(activity) returns activity-scoped instances, so the cart and
        // in-process order are shared with the other fragments of the same activity.
        testOrderViewModel =
            activity?.let { ViewModelProviders.of(it).get(TestOrderViewModel::class.java) }
        fragmentActivityViewModel = activity?.let{ ViewModelProviders.of(it).get(
            FragmentActivityViewModel::class.java) }

        // This is only the starting value; showOrderDetails overwrites it from the first response.
        isSubscriptionOrder = testOrderViewModel?.isSubscriptionOrder?:false

        // Tied to this fragment's lifecycle. Only a true emission reloads, and it does so through
        // refreshOrderReview, which rebuilds the payload and therefore drops any coupon or service
        // choice held in the old one. A false or null emission is ignored.
        fragmentActivityViewModel?.observeSubscriptionCartUpdate()?.observe(this as LifecycleOwner, object: androidx.lifecycle.Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                t?.let{
                    if(it){
                        refreshOrderReview()
                    }
                }
            }

        })

        refreshOrderReview()

    }

    /**
     * Rebuilds the request from the in-process order before fetching, so a changed patient, slot
     * or pickup type is picked up.
     */
    private fun refreshOrderReview(){
        updatePayload()
        getReviewOderFromCart()
    }

    private fun updatePayload(){
        // A new OrderReviewRequest is created on every call, so no field from the previous payload
        // carries over.
        payload = OrderReviewRequest()
        // The `as OrderRequest` cast needs objectify to return an OrderRequest; a null result
        // makes the cast throw.
        orderRequest = JsonUtils.objectify(testOrderViewModel?.inProcessOrderDetails, OrderRequest::class.java) as OrderRequest
        orderRequest?.let {

            // A subscription order sends no time slot. Its orderType comes from atHome, with
            // "home" as the fallback when pickUpType or atHome is missing.
            if(isSubscriptionOrder){
                it.pickUpType?.atHome?.let { atHome ->
                    payload?.orderType = if (atHome) "home" else "center"
                }

                if(payload?.orderType == null){
                    payload?.orderType = "home"
                }
            }else{
                // The slot is sent as "from/to"; for example, from A and to B gives "A/B".
                // showOrderDetails and getOrderRequestPayload split the returned slot on the same
                // "/".
                it.timeSlot?.let { slot ->
                    val slotString = "${slot.from}/${slot.to}"
                    payload?.timeSlot = slotString
                }

                // Unlike the subscription branch, orderType is left unset here when atHome is
                // unknown.
                it.pickUpType?.atHome?.let { atHome ->
                    payload?.orderType = if (atHome) "home" else "center"
                }
            }

            // The patient id is sent wrapped in LimsId; with no patientId, payload.patient is left
            // unset.
            it.patientId?.let { it1 ->
                payload?.patient = LimsId(it1)
            }
        }
    }

    private fun getReviewOderFromCart() {
        // An empty cart (cartCount of 0) shows a toast and calls finishActivity without any
        // request. After a removal this branch is what closes the screen.
        if (testOrderViewModel?.cartCount == 0) {
            Utils.showErrorToast(context,
                getString(R.string.error_cart_items_empty))
            finishActivity()
        } else {
            // A null payload sends nothing and shows no loader. Otherwise the loader is shown, and
            // it is hidden on every emission, including a null review, which leaves the current
            // screen as it was.
            payload?.let { request ->
                Utils.showLoader(context)
                testOrderViewModel?.getOrderReview(request, false)?.observe(
                    this,
                    Observer<OrderReview> { orderReview ->
                        orderReview?.let {
                            requireView().findViewById<LinearLayout>(R.id.llEmptyState).visibility = View.GONE
                            orderReviewResponse = it
                            // Stores the response before drawing, because the drawing and dialog
                            // code read orderReviewResponse rather than the observer's argument.
                            checkErrorStatusCodeAndLoadOrderDetails()
                        }
                        Utils.hideLoader()
                    })
            }
        }
    }

    private fun checkErrorStatusCodeAndLoadOrderDetails(){
        // The screen is drawn before the status code is checked, so an error dialog appears over
        // the filled-in screen.
        showOrderDetails()
        orderReviewResponse?.status?.code?.let { code ->
            when(code){
                PatientAlreadyHaveSameSubscriptionError -> {
                    AlertDialogUtils.showCustomSubscriptionAlertDialog(
                        activity,
                        getString(R.string.alert_title_same_subscription),
                        getString(R.string.alert_message_same_subscription),
                        null,
                        object : AlertDialogUtils.CustomDialogListener {
                            // For 1001, the positive action sends the user to choose another
                            // patient, and the negative action removes a subscription from the
                            // cart.
                            override fun positiveButtonClicked() {
                                changePatient()
                            }

                            override fun negativeButtonClicked() {
                                // Only the first subscription in the response is removed; a null
                                // or empty list removes nothing.
                                orderReviewResponse?.order_info?.items?.subscriptions?.let { subscriptions ->
                                    if(subscriptions.isNotEmpty()) {
                                        removeSubscription(subscriptions[0].id)
                                    }
                                }
                            }

                        },
                        getString(R.string.alert_btn_remove_subscription_from_cart),
                        getString(R.string.alert_btn_select_patient)
                    )
                }

                PatientAlreadyHaveSubscriptionOverwriteError -> {
                    AlertDialogUtils.showCustomSubscriptionAlertDialog(
                        activity,
                        getString(R.string.alert_title_already_have_subscription),
                        getString(R.string.alert_message_already_have_subscription),
                        getString(R.string.alert_msg_are_you_sure_subscription),
                        object : AlertDialogUtils.CustomDialogListener {
                            // For 1002, the positive action keeps the subscription and just
                            // redraws the screen; the negative action removes the first
                            // subscription, as for 1001.
                            override fun positiveButtonClicked() {
                                showOrderDetails()
                            }

                            override fun negativeButtonClicked() {
                                orderReviewResponse?.order_info?.items?.subscriptions?.let { subscriptions ->
                                    if(subscriptions.isNotEmpty()) {
                                        removeSubscription(subscriptions[0].id)
                                    }
                                }
                            }

                        },
                        getString(R.string.alert_btn_remove_subscription_from_cart),
                        getString(R.string.alert_btn_buy_new_subscription)
                    )
                }
            }

        }
    }
    private fun showOrderDetails(){
        orderReviewResponse?.let {  order ->
            val orderInfo = order.order_info

            // This is true when the response has no tests and no packages. For example, 2 tests
            // and 1 package sum to 3, giving false, while a cart holding only subscriptions gives
            // true.
            isSubscriptionOrder = ((orderInfo.items.tests?.size ?: 0) + (orderInfo.items.packages?.size ?: 0)) == 0
            showOrderItems(orderInfo.items)
            val patientInfo = orderInfo.patient
            requireView().findViewById<CustomTextView>(R.id.tvPatientName).text =  patientInfo.name
            requireView().findViewById<CustomTextView>(R.id.tvPatientDescription).text = TextUtils.getAgeAndGender(patientInfo.DOB, patientInfo.gender)
            // Subscription orders hide the test header, special instructions, address and slot
            // sections; the other branch shows them again.
            if(isSubscriptionOrder){
                requireView().findViewById<LinearLayout>(R.id.testItemsHeader).visibility =  View.GONE
                requireView().findViewById<LinearLayout>(R.id.llSpecialInstructions).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llAddress).visibility = View.GONE
                requireView().findViewById<CustomTextView>(R.id.tvAddressTimingTitle).visibility = View.GONE
            }else {
                requireView().findViewById<LinearLayout>(R.id.llSpecialInstructions).visibility =
                    View.VISIBLE
                requireView().findViewById<CustomTextView>(R.id.tvAddressTimingTitle).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.llAddress).visibility = View.VISIBLE
                orderInfo.location?.let { location ->
                    val fieldString =
                        if (location.type == "centre") "CENTRE " else "Your "
                    requireView().findViewById<CustomTextView>(R.id.tvAddressTimingTitle).text =
                        String.format(getString(R.string.holder_order_address_and_timing), fieldString)
                    location.address?.let { address ->
                        address.formattedAddress?.let {
                            requireView().findViewById<CustomTextView>(R.id.tvTestLocation).text =
                                it
                        }
                    }
                }

                // timeSlot must contain "/", because index 1 is read. Each half is parsed as
                // yyyy-MM-dd'T'HH:mm:ss and shown as "date\nweekday from - to", using 12-hour
                // times.
                val time = orderInfo.timeSlot.split("/")
                val fromTimeStamp = time[0]
                val toTimeStamp = time[1]
                val date = TimeUtils.getTime(fromTimeStamp, "yyyy-MM-dd'T'HH:mm:ss", "dd MMMM yyyy")
                val day = TimeUtils.getTime(fromTimeStamp, "yyyy-MM-dd'T'HH:mm:ss", "EEEE")
                val fromTime = TimeUtils.getTime(fromTimeStamp, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a")
                val toTime = TimeUtils.getTime(toTimeStamp, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a")
                requireView().findViewById<CustomTextView>(R.id.tvTestSlot).text = "$date\n$day $fromTime - $toTime"
            }


            // With a null discounts list the coupon UI is left as it was; an empty list resets it
            // to the unapplied state.
            orderInfo.discounts?.let {
                updateDiscountUI(it)
            }

            // The label shows the sum even when it is 0, but tapping it opens the sheet only for a
            // positive sum.
            val extraCharges = getExtraCost()
            requireView().findViewById<CustomTextView>(R.id.tvExtraCostInfo).text =
                resources.getString(R.string.order_includes_extra_costs,Utils.formatAmount(extraCharges))

            // The total is updated only when finalAmount has a value; otherwise the previous total
            // stays on screen.
            orderInfo.price.finalAmount.let { price ->
                price.value?.toDouble()?.let { value ->
                    requireView().findViewById<CustomTextView>(R.id.tvTotalCartValue).text = String.format(
                        getString(R.string.holder_price),
                        Utils.getPriceUnit(context, price.unit),
                        Utils.formatAmount(value)
                    )
                }
            }
            if(isSubscriptionOrder){
                // Subscription orders show no additional services; the adapter is emptied and the
                // header hidden, while extraChargesCodeSet is left untouched.
                additionalServicesAdapter?.updateList(ArrayList())
                requireView().findViewById<CustomTextView>(R.id.tvAdditionalServices).visibility = View.GONE
            } else{
                // Codes are added and never cleared here, so a code from an earlier response stays
                // in the set until onServiceSelected removes it.
                orderReviewResponse?.order_info?.price?.extraCharges?.forEach{
                    extraChargesCodeSet.add(it.code)
                }
                // Only services with requires_user_selection true are listed, each checked when
                // its code is in the set. For example, with the set {X} and selectable services X
                // and Y, X shows checked and Y unchecked. A null available_services leaves the
                // header and list as they were.
                orderReviewResponse?.available_services?.let {
                    if(it.isNotEmpty()){
                        requireView().findViewById<CustomTextView>(R.id.tvAdditionalServices).visibility = View.VISIBLE
                        val availableServices = ArrayList<AvailableService>()
                        it.forEach { availableService ->
                            availableService.requires_user_selection?.let { requiresSelection ->
                                if (requiresSelection) {
                                    availableService.isSelected =
                                        extraChargesCodeSet.contains(availableService.code)
                                    availableServices.add(availableService)
                                }
                            }
                        }
                        additionalServicesAdapter?.updateList(availableServices)
                    } else {
                        requireView().findViewById<CustomTextView>(R.id.tvAdditionalServices).visibility = View.GONE
                    }
                }
            }

        }
    }

    /**
     * Sums finalPrice.value over the extra charges, counting a null value as 0. For example, 100
     * and null give 100.0, and no response gives 0.0.
     */
    private fun getExtraCost(): Double{
        var extraCharges = 0.0
        orderReviewResponse?.order_info?.price?.extraCharges?.forEach {
            extraCharges += (it.finalPrice.value?.toDouble()?:0.0)
        }
        return extraCharges
    }

    /**
     * Only discounts of type "coupon" are checked. The first one with savings above 0 sets the
     * applied state and returns at once. One with savings of 0 or less shows a toast and the loop
     * continues, and one with null savings is skipped. For example, [coupon 0, coupon 20] shows
     * one toast and then applies the second coupon. If no coupon applies, the UI falls through to
     * the unapplied state.
     */
    private fun updateDiscountUI(discounts: List<Discount>){
        if(discounts.isNotEmpty()){
            for(discountObj in discounts){
                if(discountObj.type == "coupon"){
                    discountObj.savings?.value?.let{
                        if(it.toDouble() > 0){
                            updateCouponcodeUI(true, discountObj.code, discountObj.savings)
                            return
                        }else{
                            Utils.showErrorToast(context, resources.getString(R.string.error_msg_coupon_code_not_applicable))
                        }

                    }
                }
            }
        }
        updateCouponcodeUI(false, null, null)
    }

    private fun showOrderItems(orderItems: Items?){
        orderItems?.let { item ->
            if((item.packages?.size ?: 0) + (item.tests?.size ?: 0) + (item.subscriptions?.size ?: 0) == 0){
                Utils.showErrorToast(context,
                    getString(R.string.error_cart_items_empty))
                finishActivity()
                return
            }

            // True only when the first discount has type "subscription"; it is passed to the tests
            // adapter along with the list.
            val isSubscriptionDiscountApplied = orderReviewResponse?.order_info?.discounts?.let{
                it.isNotEmpty() && (it[0].type == "subscription")
            }?:false

            val itemsList = ArrayList<OrderItem>()
            var numberOfTests = 0

            if(isSubscriptionOrder){
                requireView().findViewById<LinearLayout>(R.id.testItemsHeader).visibility =  View.GONE
                testsAdapter?.updateList(ArrayList(),false)
            } else {

                requireView().findViewById<LinearLayout>(R.id.testItemsHeader).visibility =
                    View.VISIBLE

                // Tests and packages share one list, so each item is tagged with its testType
                // before being added: tests first, then packages.
                item.tests?.forEach {
                    it.testType = "individual-test"
                    itemsList.add(it)
                }
                item.packages?.forEach {
                    it.testType = "health-package"
                    itemsList.add(it)
                }

                // The count is direct tests plus the tests inside every package; for example, 2
                // tests and a package of 5 give 7. The plural suffix follows itemsList.size
                // instead, so a single package of 5 tests shows 5 with no "s".
                numberOfTests = item.tests?.size?:0
                item.packages?.forEach { packageItem ->
                    numberOfTests += packageItem.tests?.size ?: 0
                }
                requireView().findViewById<CustomTextView>(R.id.tvTestCount).text = context?.getString(R.string.holder_test_selected)?.let {
                    String.format(
                        it,
                        numberOfTests,
                        if (itemsList.size > 1) "s" else ""
                    )
                }
                testsAdapter?.updateList(itemsList, isSubscriptionDiscountApplied)
            }

            // A non-empty list shows the header with its count; an empty or null list hides the
            // header and empties the adapter.
            item.subscriptions?.let { subscriptions ->
                if(subscriptions.isNotEmpty()){
                    requireView().findViewById<LinearLayout>(R.id.llSubscriptionHeader).visibility = View.VISIBLE
                    requireView().findViewById<CustomTextView>(R.id.tvSubscriptionCount).text = getString(
                        R.string.subscription, item.subscriptions?.size.toString()
                    )
                    subscriptionAdapter?.updateList(item.subscriptions)
                }else{
                    requireView().findViewById<LinearLayout>(R.id.llSubscriptionHeader).visibility = View.GONE
                    subscriptionAdapter?.updateList(ArrayList())
                }
            } ?: run {
                requireView().findViewById<LinearLayout>(R.id.llSubscriptionHeader).visibility = View.GONE
                subscriptionAdapter?.updateList(ArrayList())
            }
            requireView().findViewById<LinearLayout>(R.id.llEmptyState).visibility = View.GONE
        }
    }

    /**
     * service.isSelected is the state before the tap. An unselected service has its code sent once
     * in this request but not added to the set; the set gains it from the next response's extra
     * charges. A selected service is removed from the set. For example, with the set {A, B},
     * tapping unselected C sends C, A and B, and tapping selected A sends B only, with HashSet
     * order for the set codes.
     */
    override fun onServiceSelected(service: AvailableService) {
        service.code?.let { addService ->
            val serviceList = ArrayList<Service>()
            if (!service.isSelected) {
                serviceList.add(Service(addService))
            } else {
                extraChargesCodeSet.remove(service.code)
            }
            for(code in extraChargesCodeSet.iterator()){
                serviceList.add(Service(code))
            }
            payload?.services = (serviceList)
            getReviewOderFromCart()
        }
    }

    /**
     * Opens the subscription detail sheet for the given id, with viewBenefitsSubscription set to
     * true.
     */
    override fun onViewBenefits(subscriptionId: String) {
        var bundle = Bundle()
        bundle.putString("argExtra1", subscriptionId)
        bundle.putBoolean("viewBenefitsSubscription", true)
        Utils.showBottomSheet(SubscriptionDetailBottomSheet.newInstance(bundle),
            fragmentManager, RequestFragment.FRAG_SUBSCRIPTION_DETAIL)
    }

    override fun onOrderItemRemoved(id: String, testType: String?){
        testOrderViewModel?.let {
            // With more than one item in the cart (cartCount above 1), the general remove message
            // is used; otherwise the last-item message is used.
            val msg = if (it.cartCount > 1) getString(R.string.alert_dialog_msg_remove_item)
            else getString(R.string.alert_dialog_msg_remove_only_item)
            AlertDialogUtils.showCustomAlertDialog(
                activity,
                getString(R.string.alert_text),
                msg,
                object : AlertDialogUtils.CustomDialogListener {
                    override fun positiveButtonClicked() {
                        // The item is removed only on the positive action; the negative action
                        // just closes the dialog.
                        removeCartItem(id)
                    }

                    override fun negativeButtonClicked() {
                    }

                },
                getString(R.string.alert_dialog_btn_no),
                getString(R.string.alert_dialog_btn_yes)
            )
        }
    }

    private fun removeCartItem(id:String){
        // The loader is hidden on every emission. Only true reloads, and that reload checks
        // cartCount first, so removing the last item can end the screen.
        Utils.showLoader(context)
        testOrderViewModel?.removeItemsFromCart(id)?.observe(
            this,
            Observer<Boolean> {
                Utils.hideLoader()
                if (it == true) {
                    getReviewOderFromCart()
                }
            })
    }

    //subscription click listener to remove
    override fun onItemRemoved(id: String) {
        testOrderViewModel?.let {
            // The dialog appears only when testOrderViewModel is set; confirming removes the
            // subscription through removeSubscription.
            AlertDialogUtils.showCustomAlertDialog(
                activity,
                resources.getString(R.string.alert_subscription_remove_title),
                resources.getString(R.string.alert_subscription_remove_message),
                object : AlertDialogUtils.CustomDialogListener {
                    override fun positiveButtonClicked() {
                        removeSubscription(id)
                    }
                    override fun negativeButtonClicked() {
                    }
                },
                getString(R.string.alert_dialog_btn_no),
                getString(R.string.alert_dialog_btn_yes)
            )
        }
    }

    private fun removeSubscription(id:String){
        // Follows the same pattern as removeCartItem: only a true result reloads the review, while
        // false or null just hides the loader.
        Utils.showLoader(context)
        testOrderViewModel?.removeSubscriptionItemsFromCart(id)?.observe(
            this,
            Observer<Boolean> {
                Utils.hideLoader()
                if (it == true) {
                    getReviewOderFromCart()
                }
            })
    }

    /**
     * Builds the final order from the latest response rather than from the orderRequest field, so
     * it uses the patient, slot, items and location the server returned. The loader is shown and
     * hidden within this synchronous call.
     */
    private fun getOrderRequestPayload(orderReviewResponseData: OrderReview): OrderRequest {
        Utils.showLoader(context)
        val orderRequestPayload = OrderRequest()
        val orderInfo = orderReviewResponseData.order_info
        orderRequestPayload.patientId = orderInfo.patient.id

        // A subscription order gets no time slot and a pickUpType with atHome false. Otherwise the
        // "from/to" slot is split back into a TimeSlot.
        if(isSubscriptionOrder){
            orderRequestPayload.timeSlot = null
            val pickUpType = OrderPickUpType()
            pickUpType.atHome = false
            orderRequestPayload.pickUpType = pickUpType
        } else {
            var slot = orderInfo.timeSlot.split("/")
            val timeSlot = TimeSlot()
            timeSlot.from = slot[0]
            timeSlot.to = slot[1]
            orderRequestPayload.timeSlot = timeSlot
        }

        val itemOrderRequest = ItemOrderRequest()

        val orderItems = orderInfo.items

        // Packages and tests are sent only for non-subscription orders, each tagged with its
        // testType. An empty list leaves that field unset.
        if(!isSubscriptionOrder) {
            orderItems.packages?.apply {
                if (isNotEmpty()) {
                    val itemInfoList: ArrayList<OrderItemInfo> = arrayListOf()
                    this.forEach {
                        val itemInfo = OrderItemInfo()
                        itemInfo.testId = it.id
                        itemInfo.testType = "health-package"
                        itemInfoList.add(itemInfo)
                    }
                    itemOrderRequest.packages = itemInfoList
                }
            }
            orderItems.tests?.apply {
                if (isNotEmpty()) {
                    val itemInfoList: ArrayList<OrderItemInfo> = arrayListOf()
                    this.forEach {
                        val itemInfo = OrderItemInfo()
                        itemInfo.testId = it.id
                        itemInfo.testType = "individual-test"
                        itemInfoList.add(itemInfo)
                    }
                    itemOrderRequest.tests = itemInfoList
                }
            }
        }

        // Subscriptions are sent for both order kinds, as IdValue entries, whenever the response
        // lists any.
        orderItems.subscriptions?.apply {
            if (isNotEmpty()) {
                val idValueList: ArrayList<IdValue> = arrayListOf()
                this.forEach {
                    idValueList.add(IdValue(it.id))
                }
                itemOrderRequest.subscriptions = idValueList
            }
        }

        orderRequestPayload.items = itemOrderRequest

        // Location, pickup, services and special instructions are set only for non-subscription
        // orders.
        if(!isSubscriptionOrder) {
            val addressModel = AddressModel()
            addressModel.formattedAddress =
                orderInfo.location?.let { it1 ->
                    it1.address?.formattedAddress
                }
            addressModel.geometry =
                orderInfo.location?.let { it1 ->
                    it1.address?.geometry
                }
            orderRequestPayload.location = addressModel

            val pincodeModel = OrderPickUpType()
            // For "center", pickup is not at home, and the location id becomes cecId. For "home",
            // pickup is at home, and the location id becomes city with the address pincode. Any
            // other orderType leaves a default OrderPickUpType.
            if (orderInfo.orderType == "center") {
                pincodeModel.atHome = false
                pincodeModel.cecId = orderInfo.location?.id
            } else if (orderInfo.orderType == "home") {
                pincodeModel.atHome = true
                orderRequestPayload.city = orderInfo.location?.id
                orderRequestPayload.pincode =  orderInfo.location?.let { location ->
                    location.address?.let { address->
                        address.pincode
                    }
                }
            }
            orderRequestPayload.pickUpType = pincodeModel

            // Every code in extraChargesCodeSet is sent as a Service; an empty set leaves services
            // unset.
            if (extraChargesCodeSet.isNotEmpty()) {
                val serviceList = ArrayList<Service>()
                for (code in extraChargesCodeSet.iterator()) {
                    serviceList.add(Service(code))
                }
                orderRequestPayload.services = serviceList
            }

            // Special instructions are sent trimmed, and only when they are not blank.
            requireView().findViewById<CustomEditText>(R.id.etSpecialInstruction).text?.let { it1 ->
                if (it1.trim().isNotEmpty()) {
                    orderRequestPayload.specialInstructions =
                        requireView().findViewById<CustomEditText>(R.id.etSpecialInstruction).text?.trim()
                            .toString()
                }
            }
        }

        // The loop does not stop early, so when several coupons have positive savings the last one
        // sets couponCode. A coupon with savings of 0 or less shows the not-applicable toast.
        if(!orderInfo.discounts.isNullOrEmpty()){

            for(discountObj in orderInfo.discounts){
                if(discountObj.type == "coupon"){
                    discountObj.savings?.value?.let{
                        if(it.toDouble() > 0){
                            orderRequestPayload.couponCode = discountObj.code
                        }else{
                            Utils.showErrorToast(context, resources.getString(R.string.error_msg_coupon_code_not_applicable))
                        }
                    }
                }
            }
        }

        // The amount is taken as returned, and proceedToPayment uses it to decide between payment
        // and direct placement.
        orderRequestPayload.totalAmount = orderInfo.price.finalAmount
        Utils.hideLoader()
        return orderRequestPayload
    }

    /**
     * Does nothing without a response, or when the built total has a null value.
     */
    private fun proceedToPayment() {
        AnalyticsManager.getInstance().logEvents("checkout_proceed_to_pay_clicked")
        orderReviewResponse?.let {
            val orderRequestData = getOrderRequestPayload(it)
            orderRequestData.totalAmount?.value?.let { amount ->
                if (amount.toDouble() > 0){
                    testOrderViewModel?.setInProcessOrderDetails(orderRequestData)
                    val extras = Bundle()

                    extras.putBoolean("reviewOrderPayNow",false)
                    // is_subscription_order is set when the response has any subscription, even
                    // alongside tests. isOrderContainsSubscription carries isSubscriptionOrder,
                    // which is true only when there are no tests or packages.
                    it.order_info.items.subscriptions?.apply {
                        if(this.isNotEmpty()){
                            extras.putBoolean("is_subscription_order",true)
                        }
                    }

                    extras.putString("argExtraObject", JsonUtils.jsonify(orderRequestData))
                    extras.putBoolean("isOrderContainsSubscription",this.isSubscriptionOrder)

                    goToPaymentActivity(extras)
                } else {
                    placeOrder(orderRequestData)
                }
            }
        }

    }

    /**
     * Subscription-only orders call buySubscription, where any non-null detail counts as success.
     * Other orders call placeNewOrder, where success needs both a result and its id. Each failure
     * path logs create_order_failed and shows the general error, and the loader is hidden after
     * every emission.
     */
    private fun placeOrder(orderRequestData: OrderRequest?){
        orderRequestData?.let{
            Utils.showLoader(context)

            if(isSubscriptionOrder) {
                testOrderViewModel?.buySubscription(it)?.observe(
                    this,
                    Observer<OrderSubscriptionDetail> { orderSubscriptionDetail ->
                        orderSubscriptionDetail?.let {
                            AnalyticsManager.getInstance().logEvents("create_order_success")
                            showSubscriptionUI()
                        } ?: run {
                            AnalyticsManager.getInstance().logEvents("create_order_failed")
                            Utils.showErrorToast(context,
                                getString(R.string.error_general))
                        }
                        Utils.hideLoader()
                    })
            } else {

                testOrderViewModel?.placeNewOrder(it)?.observe(
                    this,
                    Observer<OrderDetailResponse> { response ->
                        response?.result?.let { order ->
                            order.id?.let({ createdOrderId ->
                                AnalyticsManager.getInstance().logEvents("create_order_success")
                                orderCreateSucessfullyUpdateUI(createdOrderId)
                            }) ?: run {
                                AnalyticsManager.getInstance().logEvents("create_order_failed")
                                Utils.showErrorToast(context,
                                    getString(R.string.error_general))
                            }
                        } ?: run {
                            AnalyticsManager.getInstance().logEvents("create_order_failed")
                            Utils.showErrorToast(context,
                                getString(R.string.error_general))
                        }
                        Utils.hideLoader()
                    })
            }
        }
    }

    private fun clearCart(){
        // Any non-null emission, true or false, marks the cart as cleared. The in-process order is
        // reset at once, without waiting for the server's reply.
        testOrderViewModel?.clearCartFromServer()?.observe(this, Observer<Boolean>
        {
            it?.let {
                cartCleared = true
            }
        })
        testOrderViewModel?.resetInProcessOrderDetails()
    }

    /**
     * Clears the cart as soon as the subscription succeeds. The thank-you dialog's OK button
     * clears it again only if no reply has arrived yet, then goes home.
     */
    internal fun showSubscriptionUI(){
        clearCart()

        AnalyticsManager.getInstance().logEvents("create_subscription_order_success")

        AlertDialogUtils.showCustomAlertDialog(
            activity,
            getString(R.string.thank_you),
            getString(R.string.subscription_order_successful),
            object : AlertDialogUtils.CustomDialogListener {
                override fun positiveButtonClicked() {
                    if(!cartCleared) {
                        clearCart()
                    }
                    launchHomePage()
                }

                override fun negativeButtonClicked() {
                }

            }, getString(R.string.btn_okay)
        )
    }

    private fun launchHomePage(){
        val intent = Intent(activity, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes the current task's activities, so MainActivity
        // starts as the new root and back does not return to checkout.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Passes the created order id under argExtraObject to the order success screen.
     */
    internal fun orderCreateSucessfullyUpdateUI(orderId: String){
        val bundle = Bundle()
        bundle.putString("argExtraObject", orderId)
        openFragment(RequestFragment.FRAG_ORDER_SUCCESS, bundle)
    }

    override fun extractData() {
    }
}
