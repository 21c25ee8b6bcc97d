/*
 * Shows a priced summary of an existing order fetched by id and lets the user change it before
 * paying: remove tests, packages or subscriptions, toggle optional services, and apply or remove a
 * coupon. The order is loaded once and turned by initPayload into payload, an OrderReviewRequest.
 * Every later change edits payload and calls getReviewOderFromCart, whose response is stored in
 * orderReviewResponse and drawn by showOrderDetails. EditOrderViewModel, taken from the activity,
 * holds the current test and package id sets: showOrderItems writes them and refreshOrderReview
 * copies them back into payload. On continue, getOrderRequestPayload turns the last response into
 * an OrderRequest, which goes to payment when its total is positive and is sent as an order update
 * otherwise.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.location.service.model.common.address.AddressModel
import com.valvilio.android.customer.order.callbacks.AvailableServiceSelectedListener
import com.valvilio.android.customer.order.service.model.common.Discount
import com.valvilio.android.customer.order.service.model.common.ItemOrderRequest
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.common.OrderItemInfo
import com.valvilio.android.customer.order.service.model.common.OrderPickUpType
import com.valvilio.android.customer.order.service.model.common.TimeSlot
import com.valvilio.android.customer.order.service.model.request.OrderRequest
import com.valvilio.android.customer.order.service.model.request.order_review.AddressRequest
import com.valvilio.android.customer.order.service.model.request.order_review.IdValue
import com.valvilio.android.customer.order.service.model.request.order_review.ItemsRequest
import com.valvilio.android.customer.order.service.model.request.order_review.LimsId
import com.valvilio.android.customer.order.service.model.request.order_review.LocationRequest
import com.valvilio.android.customer.order.service.model.request.order_review.OrderReviewRequest
import com.valvilio.android.customer.order.service.model.request.order_review.Service
import com.valvilio.android.customer.order.service.model.response.review_order.AvailableService
import com.valvilio.android.customer.order.service.model.response.review_order.Extracharges
import com.valvilio.android.customer.order.service.model.response.review_order.Items
import com.valvilio.android.customer.order.service.model.response.review_order.OrderItem
import com.valvilio.android.customer.order.service.model.response.review_order.OrderReview
import com.valvilio.android.customer.order.view.adapter.order.AdditionalServicesAdapter
import com.valvilio.android.customer.order.view.adapter.order.ReviewOrderItemsAdapter
import com.valvilio.android.customer.order.view.adapter.subscription.OrderReviewSubscriptionAdapter
import com.valvilio.android.customer.order.view.ui.cart.ExtraCostBottomSheet
import com.valvilio.android.customer.order.view.ui.subscription.SubscriptionDetailBottomSheet
import com.valvilio.android.customer.order.viewmodel.EditOrderViewModel
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils
import kotlinx.android.synthetic.main.fragment_order_review.*

class OrderPayLaterFragment : BaseOrderFragment(), View.OnClickListener,
    AvailableServiceSelectedListener,
    ReviewOrderItemsAdapter.CartItemOptionSelectionListener,
    OrderReviewSubscriptionAdapter.CartSubscriptionOptionListener {


    // Activity-scoped, so its tests, packages and subscriptions outlive this fragment's view and
    // are shared with screens opened from it.
    private var editOrderViewModel: EditOrderViewModel? = null

    private var subscriptionAdapter: OrderReviewSubscriptionAdapter? = null
    private var additionalServicesAdapter: AdditionalServicesAdapter? = null

    // Read from the "orderId" argument in extractData. It drives the first load and is copied into
    // the final OrderRequest.
    var orderId: String? = null
    // Request sent for every price refresh. It is null until initPayload runs. Coupon, service and
    // item changes edit it in place and then fetch a fresh response.
    private var payload: OrderReviewRequest? = null
    // Latest priced response. It is the only source for the extra-cost sheet, the extra-cost total
    // and the final order request.
    private var orderReviewResponse: OrderReview? = null

    private var testsAdapter: ReviewOrderItemsAdapter? = null

    // Codes of the extra charges in the latest response. It marks which optional services show as
    // checked and which services go into the next request and the final order.
    private val extraChargesCodeSet = HashSet<String>()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_order_review, container, false)
    }

    // Dispatches by view identity. Views with listeners but no branch here do nothing when tapped.
    override fun onClick(p0: View?) {
        when {
            p0 == tvAddMore -> {
                addMoreTests()
            }
            p0 == tvExtraCostInfo -> {
                // The sheet opens only when the summed extra charges are positive, so a tap with
                // no extra cost is ignored.
                if (getExtraCost() > 0) {
                    openExtraCostBottomSheet()
                }
            }
            p0 == btnContinue -> {
                proceedToPayment()
            }
            p0 == btnApplyCouponCode -> {
                applyCoupon()
            }
        }
    }


    // Switches the coupon row between two states. Applied shows the code and savings, disables the
    // field and turns the button into remove. Not applied empties and enables the field and
    // restores the apply label. applyCoupon later reads the button label to tell which state is
    // showing.
    private fun updateCouponcodeUI(
        applied: Boolean,
        couponCode: String?,
        savings: PriceDetails?
    ) {
        if (applied) {
            tvCouponCodeLabel.text = resources.getString(R.string.label_coupon_code_applied)
            tvCouponCodeLabel.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_applied_coupon,
                0,
                0,
                0
            )
            etCouponCode.setTextColor(resources.getColor(R.color.colorPrimary))

            // The field is cleared first, so when savings carries no value the disabled field
            // stays empty.
            etCouponCode.text?.clear()
            savings?.value?.let {
                etCouponCode.setText(
                    etCouponCode.resources.getString(
                        R.string.coupon_code_savings,
                        couponCode,
                        Utils.getPriceUnit(etCouponCode.context, savings?.unit),
                        Utils.formatAmount(it)
                    )
                )
            }
            etCouponCode.isEnabled = false


            btnApplyCouponCode.text = context?.resources?.getText(R.string.btn_remove)
            btnApplyCouponCode.setTextColor(resources.getColor(R.color.colorRed))
        } else {
            etCouponCode.text?.clear()
            etCouponCode.isEnabled = true

            tvCouponCodeLabel.text = resources.getString(R.string.label_have_coupon_code)
            tvCouponCodeLabel.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.coupon_code,
                0,
                0,
                0
            )
            etCouponCode.setTextColor(resources.getColor(R.color.colorBlack))


            btnApplyCouponCode.text = context?.resources?.getText(R.string.btn_apply_coupon_code)
            btnApplyCouponCode.setTextColor(resources.getColor(R.color.colorPrimary))
        }
    }

    // The button label records whether a coupon is applied. If it equals the remove text, the
    // discounts are emptied and prices are fetched again. Otherwise the typed code is trimmed and
    // sent as the only discount.
    private fun applyCoupon() {
        val buttonText = btnApplyCouponCode.text
        val removeCoupon = context?.resources?.getText(R.string.btn_remove)

        // Compares the button's current text with the remove string that updateCouponcodeUI sets
        // in the applied state.
        if (buttonText == removeCoupon) {
            //Coupon code already applied, remove it
            payload?.discounts = ArrayList()
            getReviewOderFromCart()
            return
        }
        val couponCode = etCouponCode.text.toString().trim()
        // A blank or whitespace-only entry never reaches the request. It only shows an error
        // toast.
        if (couponCode.isNotEmpty()) {
            val discount = Discount()
            discount.code = couponCode
            discount.type = getString(R.string.coupon)
            // Replaces any earlier discounts, so at most one coupon is requested at a time.
            payload?.discounts = arrayListOf(discount)
            getReviewOderFromCart()
        } else {
            Utils.showErrorToast(context, getString(R.string.error_msg_coupon_code))
        }
    }


    private fun openExtraCostBottomSheet() {
        // Returns without opening anything when the response or its extra-charge list is missing.
        // The charges go to the sheet as JSON under "argExtraObject".
        val extraCharges = Extracharges(orderReviewResponse?.order_info?.price?.extraCharges ?: return)
        val bundle = Bundle()
        bundle.putString("argExtraObject", JsonUtils.jsonify(extraCharges))
        Utils.showBottomSheet(
            ExtraCostBottomSheet.newInstance(bundle),
            fragmentManager,
            RequestFragment.FRAG_EXTRA_COST_BOTTOM_SHEET
        )
    }

    // Sums the final price of every extra charge and counts a null value as zero. For example,
    // charges of 40.0, 10.0 and null give 50.0.
    private fun getExtraCost(): Double {
        var totalCost = 0.0
        orderReviewResponse?.order_info?.price?.extraCharges?.forEach {
            totalCost += it.finalPrice.value ?: 0.0
        }
        return totalCost
    }

    // Opens the test list in individual-test mode with the pay-now flag set.
    private fun addMoreTests() {
        val bundle = Bundle().apply {
            putString("argExtra1", "individual-test")
            putBoolean("reviewOrderPayNow", true)
        }
        openFragment(RequestFragment.FRAG_TESTS_PACKAGES, bundle)
    }

    override fun extractData() {
        arguments?.let { bundle ->
            if (bundle.containsKey("orderId")) {
                orderId = bundle.getString("orderId")
            }
        }

    }

    // Wires the views, creates the three list adapters and takes the view models from the
    // activity. Then it either loads the order or only refreshes prices.
    override fun initComponents() {
        tvAddMore.setOnClickListener(this)
        tvEditAddress.setOnClickListener(this)
        tvEditSlot.setOnClickListener(this)
        tvEditPatientInfo.setOnClickListener(this)
        btnContinue.setOnClickListener(this)
        tvExtraCostInfo.setOnClickListener(this)
        btnApplyCouponCode.setOnClickListener(this)

        tvEditPatientInfo.visibility = View.GONE
        tvEditAddress.visibility = View.GONE
        tvEditSlot.visibility = View.GONE

        // The empty state stays visible until a priced response or item list arrives.
        llEmptyState.visibility = View.VISIBLE

        testsAdapter = context?.let { ReviewOrderItemsAdapter(it, this) }
        subscriptionAdapter = activity?.let { OrderReviewSubscriptionAdapter(it, this) }
        additionalServicesAdapter = activity?.let { AdditionalServicesAdapter(it, this) }

        rv_selected_tests.adapter = testsAdapter
        rv_selected_tests.layoutManager = LinearLayoutManager(activity)

        rv_selected_subscription.adapter = subscriptionAdapter
        rv_selected_subscription.layoutManager = LinearLayoutManager(activity)

        rv_additional_services.adapter = additionalServicesAdapter
        rv_additional_services.layoutManager = LinearLayoutManager(activity)

        testOrderViewModel =
            activity?.let { ViewModelProviders.of(it).get(TestOrderViewModel::class.java) }
        fragmentActivityViewModel =
            activity?.let { ViewModelProviders.of(it).get(FragmentActivityViewModel::class.java) }
        editOrderViewModel =
            activity?.let { ViewModelProviders.of(it).get(EditOrderViewModel::class.java) }


        // payload is an instance field. A first setup with no payload fetches the order by id. A
        // later setup keeps the existing payload and only rebuilds its items from
        // editOrderViewModel before fetching prices.
        if (payload == null) {
            getOrderDetails()
        } else {
            refreshOrderReview()
        }
    }

    // Copies the test and package id sets held by editOrderViewModel into payload.items, then
    // fetches new prices. Subscriptions are not touched here, so callers that change them must
    // edit payload themselves.
    private fun refreshOrderReview() {

        val tests = editOrderViewModel?.tests
        val packages = editOrderViewModel?.packages



        payload?.items?.let {
            // A non-null tests or packages set always replaces its list, even when empty, so
            // removing every test or package sends an empty list.
            if (tests != null) {
                val list = ArrayList<IdValue>()
                if (tests.isNotEmpty()) {
                    tests.forEach { item ->
                        list.add(IdValue(item))
                    }
                }
                it.tests = list
            }
            // Packages follow the same rule as tests: a non-null set replaces the list, even when
            // it is empty.
            if (packages != null) {
                val list = ArrayList<IdValue>()
                packages.forEach { item ->
                    list.add(IdValue(item))
                }
                it.packages = list
            }
        }

        getReviewOderFromCart()

    }

    // Builds payload from the fetched order. It converts the slot, pickup type, patient, items,
    // location, extra-charge services and coupon into request form. A null order leaves an empty
    // request.
    private fun initPayload(order: OrderDetail?) {
        payload = OrderReviewRequest()
        if (order == null) return
        order?.timeSlot?.let {
            // The slot is kept as one "from/to" string. showOrderDetails and
            // getOrderRequestPayload split it on "/" again.
            payload?.timeSlot = it.from + "/" + it.to
        }
        order?.pickUpType?.atHome?.let {
            // Pickup at home maps to "home" and anything else to "center". A null atHome leaves
            // orderType unset.
            payload?.orderType =
                if (it) "home" else "center"
        }
        order?.patient?.let {
            it.patientId?.let { patientId ->
                payload?.patient = LimsId(patientId)
            }
        }
        val request = ItemsRequest()
        order?.tests?.let {
            if (it.isNotEmpty()) {
                val items = ArrayList<IdValue>()
                // A test is sent on its own only when is_in_package is explicitly false. Tests
                // inside a package, or with a null flag, are skipped because the package code
                // already covers them.
                it.forEach { order ->
                    if (order.is_in_package != null && order.is_in_package == false) {
                        order.test_cd?.let { testCode ->
                            items.add(IdValue(testCode))
                        }
                    }
                }
                // Tests and packages stay null in the request unless at least one code was
                // collected.
                if (items.isNotEmpty()) {
                    request.tests = items
                }
            }
        }
        order?.packages?.let {
            if (it.isNotEmpty()) {
                val items = ArrayList<IdValue>()
                it.forEach { order ->
                    order.package_cd?.let { packageCode ->
                        items.add(IdValue(packageCode))
                    }
                }
                if (items.isNotEmpty()) {
                    request.packages = items
                }
            }
        }
        order?.subscription_order?.plan?.subscription?.id?.let {
            val items = ArrayList<IdValue>()
            // The subscription id is converted to an integer and then to text, so the request
            // carries a whole-number string.
            items.add(IdValue(it.toInt().toString()))
            request.subscriptions = items
        }
        payload?.items = request

        order?.location?.let {
            val requestLocation = LocationRequest()
            requestLocation.address = AddressRequest().apply {
                formattedAddress = it.formattedAddress
                geometry = it.geometry
            }
            // The pincode and city come from the order itself, not from its location object.
            requestLocation.address?.pincode = order.pincode
            order.city?.let { city ->
                requestLocation.address?.city = IdValue(city)
            }
            payload?.location = requestLocation
        }


        val servies = ArrayList<Service>()
        val discounts = ArrayList<Discount>()

        // Services are set only when the bill has an extra-charge list. Charges without a code are
        // dropped.
        order?.bill?.extra_charges?.let {
            it.forEach { detail ->
                detail.extra_charge?.let { service ->
                    service.code?.let { serviceCode ->
                        servies.add(Service(serviceCode))
                    }
                }
            }
            payload?.services = servies
        }

        order?.bill?.coupon_code?.let {
            val discount = Discount().apply {
                code = it.coupon_cd
                type = getString(R.string.coupon)
            }
            discounts.add(discount)
        }
        // Discounts are always assigned, as an empty list when the bill has no coupon.
        payload?.discounts = discounts
    }

    // With no orderId nothing is fetched, and the empty state stays on screen. A response without
    // a result hides the loader and leaves payload null.
    private fun getOrderDetails() {
        orderId?.let { orderId ->
            Utils.showLoader(context)
            testOrderViewModel?.getOrderDetails(orderId)
                ?.observe(this, Observer {
                    Utils.hideLoader()
                    it?.result?.let {
                        initPayload(it)
                        getReviewOderFromCart()
                    }
                })
        }
    }

    // Sends the current payload and redraws from the response. A null response keeps the previous
    // orderReviewResponse and only hides the loader. Nothing happens while payload is null.
    private fun getReviewOderFromCart() {
         payload?.let { payload ->
            Utils.showLoader(context)
            testOrderViewModel?.getOrderReview(payload, true)
                ?.observe(this, Observer {
                    it?.let {
                        llEmptyState.visibility = View.GONE
                        orderReviewResponse = it
                        showOrderDetails()
                    }
                    Utils.hideLoader()
                })
        }
    }

    // Fills every section from orderReviewResponse: items, patient, address and slot, coupon
    // state, extra-cost text, total and optional services.
    private fun showOrderDetails() {
        orderReviewResponse?.let {
            val orderInfo = it.order_info
            showOrderItems(orderInfo.items)

            val patient = orderInfo.patient
            tvPatientName.text = patient.name
            tvPatientDescription.text = "Age ${Utils.getAge(patient.DOB)}. ${patient.gender?.toUpperCase()}"

            orderInfo.location?.let { location ->
                val locationType =
                    if (location.type == "centre") "CENTRE " else "Your "
                // Only a "city" location shows the edit-address link. Other types except "centre"
                // leave its visibility as it was.
                if (location.type == "centre")
                    tvEditAddress.visibility = View.GONE
                else if (location.type == "city") {
                    tvEditAddress.visibility = View.VISIBLE
                }
                tvAddressTimingTitle.text =
                    String.format(getString(R.string.holder_order_address_and_timing), locationType)
                location.address?.let {
                    it.formattedAddress?.let { address ->
                        tvTestLocation.text = address
                    }
                }
            }

            // Splits the "from/to" slot. For example, "A/B" yields A as the start and B as the
            // end. The date, weekday and start time all come from the start, and the end time from
            // the end.
            val timeSlot = orderInfo.timeSlot?.split("/")
            val startSeconds = timeSlot?.get(0)
            val endSeconds = timeSlot?.get(1)

            val diplayDate =
                TimeUtils.getTime(startSeconds, "yyyy-MM-dd'T'HH:mm:ss", "dd MMMM yyyy")
            val startDay = TimeUtils.getTime(startSeconds, "yyyy-MM-dd'T'HH:mm:ss", "EEEE")
            val startTime = TimeUtils.getTime(startSeconds, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a")
            val endTime = TimeUtils.getTime(endSeconds, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a")

            tvTestSlot.text = "$diplayDate\n$startDay $startTime - $endTime"

            // A response with no discount list leaves the coupon row unchanged.
            orderInfo.discounts?.let {
                updateDiscountUI(it)
            }


            // Same sum as getExtraCost, repeated here for the label text.
            var totalExtraCharges = 0.0

            orderInfo.price.extraCharges.forEach {
                totalExtraCharges += it.finalPrice.value ?: 0.0
            }

            tvExtraCostInfo.text = resources.getString(
                R.string.order_includes_extra_costs,
                Utils.formatAmount(totalExtraCharges)
            )


            orderInfo.price.finalAmount.value?.let {
                tvTotalCartValue.text =
                    String.format(
                        getString(R.string.holder_price),
                        Utils.getPriceUnit(context, orderInfo.price.finalAmount.unit),
                        Utils.formatAmount(it)
                    )
            }

            // The set is cleared first, so codes dropped by the server no longer appear as checked
            // or get sent again.
            extraChargesCodeSet.clear()
            orderInfo.price.extraCharges.forEach {
                // The set is rebuilt from each response's codes here; onServiceSelected also
                // removes deselected codes. This set drives both the checked state of available
                // services and the services sent in the final order request.
                extraChargesCodeSet.add(it.code)
            }

            val availableServiceItems = ArrayList<AvailableService>()

            // Only services that need user selection are listed. Each one's checkbox state comes
            // from whether its code is among the current extra charges.
            it.available_services.forEach { service ->
                if (service.requires_user_selection == true) {
                    service.isSelected = extraChargesCodeSet.contains(service.code)
                    availableServiceItems.add(service)
                }
            }
            additionalServicesAdapter?.updateList(availableServiceItems)


        }
    }

    // The first coupon-type discount that passes the savings check fills the applied state and
    // returns. A coupon that fails it shows a not-applicable toast, and the loop goes on. If none
    // returns, the row is reset to the not-applied state.
    private fun updateDiscountUI(discountList: List<Discount>) {
        if (discountList.isNotEmpty()) {
            for (discount in discountList) {
                if (discount.type == "coupon") {
                    if (discount.savings?.value ?: continue > 0) {
                        updateCouponcodeUI(
                            true,
                            discount.code,
                            discount.savings
                        )
                        return
                    } else {
                        Utils.showErrorToast(
                            context,
                            resources.getString(R.string.error_msg_coupon_code_not_applicable)
                        )
                    }
                }
            }
        }
        updateCouponcodeUI(false, null, null)
    }

    // Stores the response's test and package ids in editOrderViewModel for refreshOrderReview. It
    // tags each item with its type so the adapter can pass it back on removal, and shows both
    // kinds in one list.
    private fun showOrderItems(items: Items?) {
        items?.let {
            val testsSet = HashSet<String>()
            if (it.tests?.isNotEmpty() == true) {
                it.tests?.forEach { order ->
                    testsSet.add(order.id!!)
                }
                editOrderViewModel?.tests = testsSet
            }

            val packagesSet = HashSet<String>()
            if (it.packages?.isNotEmpty() == true) {
                it.packages?.forEach { package_order ->
                    packagesSet.add(package_order.id!!)
                }
                editOrderViewModel?.packages = packagesSet
            }

            val filteredTestList = ArrayList<OrderItem>()

            // These type tags are what onOrderItemRemoved receives and removeOrderItem passes to
            // the view model.
            it.tests?.forEach { test ->
                test.testType = "individual-test"
            }
            it.tests?.let { testList ->
                filteredTestList.addAll(testList)
            }

            it.packages?.forEach { healthPackage ->
                healthPackage.testType = "health-package"
            }
            it.packages?.let { packageList ->
                filteredTestList.addAll(packageList)
            }

            // Count individual tests plus the tests contained in each package
            var number = it.tests?.size ?: 0
            // Counts each standalone test plus every test inside each package. For example, 2
            // tests and packages of 3 and 4 tests give 9, shown with the plural "s". A count of 1
            // gets no suffix.
            it.packages?.forEach { healthPackage ->
                number += healthPackage.tests?.size ?: 0
            }
            tvTestCount.text = context?.getString(R.string.holder_test_selected)?.let {
                String.format(it, number, if (number > 1) "s" else "")
            }

            llEmptyState.visibility = View.GONE
            testsAdapter?.updateList(filteredTestList, false)

            // A missing or empty subscription list hides the header and clears the adapter.
            it.subscriptions?.let { subscriptions ->
                if (subscriptions.isNotEmpty()) {
                    llSubscriptionHeader.visibility = View.VISIBLE
                    val subscriptionCount = it.subscriptions?.size
                    tvSubscriptionCount.text = getString(R.string.subscription, subscriptionCount.toString())
                    subscriptionAdapter?.updateList(it.subscriptions)
                } else {
                    llSubscriptionHeader.visibility = View.GONE
                    subscriptionAdapter?.updateList(null)
                }
            } ?: run {
                llSubscriptionHeader.visibility = View.GONE
                subscriptionAdapter?.updateList(null)
            }
        }

    }

    // isSelected still holds the state from the last redraw. An unchecked service adds its code to
    // the new list, and a checked one removes its code from the set. Then every remaining code is
    // added. For example, set {A} plus a tap on unchecked B sends [B, A], and a tap on checked A
    // sends []. The next response rebuilds the set.
    override fun onServiceSelected(service: AvailableService) {
        service.code?.let {
            //Updating the code set and Preparing new list of services
            val servies = ArrayList<Service>()
            if (!service.isSelected) {
                servies.add(Service(it))
            } else {
                extraChargesCodeSet.remove(service.code)
            }
            extraChargesCodeSet.forEach { service ->
                servies.add(Service(service))
            }
            payload?.services = servies
            getReviewOderFromCart()
        }
    }

    override fun onViewBenefits(subscriptionId: String) {
        val bundle = Bundle()
        bundle.putString("argExtra1", subscriptionId)
        Utils.showBottomSheet(
            SubscriptionDetailBottomSheet.newInstance(bundle),
            fragmentManager,
            RequestFragment.FRAG_SUBSCRIPTION_DETAIL
        )
    }

    // Asks for confirmation only when testOrderViewModel exists. Removal runs from the positive
    // button.
    override fun onOrderItemRemoved(id: String, testType: String?) {
        testOrderViewModel?.let {
            AlertDialogUtils.showCustomAlertDialog(
                activity,
                "",
                getString(R.string.alert_dialog_msg_remove_item),
                object : AlertDialogUtils.CustomDialogListener {
                    override fun positiveButtonClicked() {
                        removeOrderItem(id, testType)
                    }

                    override fun negativeButtonClicked() {
                    }
                },
                getString(R.string.alert_dialog_btn_no),
                getString(R.string.alert_dialog_btn_yes)
            )
        }
    }

    // A null type removes nothing and triggers no refresh. Otherwise the view model drops the id,
    // and the refresh sends its remaining sets.
    private fun removeOrderItem(id: String, testType: String?) {
        testType?.let {
            editOrderViewModel?.removeOrderItem(id, it)
            refreshOrderReview()
        }
    }

    override fun onItemRemoved(id: String) {
        testOrderViewModel?.let {
            AlertDialogUtils.showCustomAlertDialog(
                activity,
                "",
                getString(R.string.alert_dialog_msg_remove_item),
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

    // The subscription is removed from both the view model and payload.items, because
    // refreshOrderReview only rewrites tests and packages.
    private fun removeSubscription(id: String) {
        editOrderViewModel?.removeSubscription(id)
        payload?.items?.let { it.subscriptions = it.subscriptions?.filter { subscription -> subscription.id != id } }
        refreshOrderReview()
    }


    // Builds the order update from the last priced response, not from payload. It covers the
    // patient id, split slot, items by type, location, pickup type, selected services, coupon,
    // total and any special instructions.
    private fun getOrderRequestPayload(orderReview: OrderReview): OrderRequest {
        Utils.showLoader(context)
        val orderRequest = OrderRequest()
        orderRequest.orderId = orderId

        val orderInfo = orderReview.order_info
        orderRequest.patientId = orderInfo.patient.id

        orderInfo.timeSlot?.let {
            val timeSlot = it.split("/")

            val slot = TimeSlot()
            slot.from = timeSlot[0]
            slot.to = timeSlot[1]

            orderRequest.timeSlot = slot
        }

        val items = orderInfo.items
        val itemRequest = ItemOrderRequest()

        // Each list is set only when non-empty, and every entry carries the type tag the server
        // expects.
        items.packages?.let {
            if (it.isNotEmpty()) {
                val orders = ArrayList<OrderItemInfo>()
                it.forEach { i ->
                    val order = OrderItemInfo()
                    order.testId = i.id
                    order.testType = "health-package"
                    orders.add(order)
                }
                itemRequest.packages = orders
            }
        }

        items.tests?.let {
            if (it.isNotEmpty()) {
                val orders = ArrayList<OrderItemInfo>()
                it.forEach { i ->
                    val order = OrderItemInfo()
                    order.testId = i.id
                    order.testType = "individual-test"
                    orders.add(order)
                }
                itemRequest.tests = orders
            }
        }

        items.subscriptions?.let {
            if (it.isNotEmpty()) {
                val orders = ArrayList<IdValue>()
                it.forEach { subscription ->
                    val order = IdValue(subscription.id)
                    orders.add(order)
                }
                itemRequest.subscriptions = orders
            }
        }

        orderRequest.items = itemRequest

        orderInfo.location.let {
            val addressModel = AddressModel()
            addressModel.formattedAddress = it?.address?.formattedAddress
            addressModel.geometry = it?.address?.geometry
            orderRequest.location = addressModel
        }

        // "center" sends the location id as the centre id. "home" sends it as the city along with
        // the pincode. Any other type leaves the pickup fields unset.
        val orderType = OrderPickUpType()
        if (orderInfo.orderType == "center") {
            orderType.atHome = false
            orderType.cecId = orderInfo.location?.id
        } else if (orderInfo.orderType == "home") {
            orderType.atHome = true
            orderRequest.city = orderInfo.location?.id
            orderRequest.pincode = orderInfo.location?.address?.pincode
        }
        orderRequest.pickUpType = orderType

        // Services come from extraChargesCodeSet, which holds the codes of the last response's
        // extra charges.
        if (extraChargesCodeSet.isNotEmpty()) {
            val serviceList = ArrayList<Service>()
            extraChargesCodeSet.forEach { service ->
                serviceList.add(Service(service))
            }
            orderRequest.services = serviceList
        }

        orderInfo.discounts?.let {
            if (it.isNotEmpty()) {
                for (discount in orderInfo.discounts) {
                    if (discount.type == "coupon") {
                        // A coupon that passes the savings check sets couponCode. When several
                        // pass, the last one is kept. A failing coupon only shows a toast.
                        if (discount.savings?.value ?: continue > 0) {
                            orderRequest.couponCode = discount.code
                            continue
                        } else {
                            Utils.showErrorToast(
                                context,
                                resources.getString(R.string.error_msg_coupon_code_not_applicable)
                            )
                        }
                    }
                }
            }
        }


        orderRequest.totalAmount = orderInfo.price.finalAmount

        // Instructions are trimmed and left out when blank.
        etSpecialInstruction.text?.trim()?.toString()
            ?.takeIf { it.isNotEmpty() }?.let {
                orderRequest.specialInstructions = it
            }

        Utils.hideLoader()

        return orderRequest
    }

    // Nothing happens without a view model, response, order id or total. A positive total stores
    // the request in the view model and passes it as JSON to the payment screen. A zero or
    // negative total updates the order directly.
    private fun proceedToPayment() {
        testOrderViewModel?.let {
            orderReviewResponse?.let {
                val orderRequest = getOrderRequestPayload(it)
                orderRequest.orderId?.let { orderId ->
                    orderRequest.totalAmount?.value?.let { totalAmount ->
                        if (totalAmount > 0.0) {
                            testOrderViewModel?.setInProcessOrderDetails(orderRequest)

                            val bundle = Bundle()
                            bundle.putBoolean("reviewOrderPayNow", true)
                            bundle.putInt(
                                "reqReqFragment",
                                RequestFragment.FRAG_PAYMENT_OPTIONS
                            )
                            bundle.putString(
                                "argExtraObject",
                                JsonUtils.jsonify(orderRequest)
                            )
                            goToPaymentActivity(bundle)
                        } else {
                            updateOrderNow(orderId, orderRequest)
                        }
                    }
                }
            }
        }
    }

    // A result with an id opens the success screen. Any other outcome shows a general error. The
    // loader is hidden either way.
    private fun updateOrderNow(orderId: String, orderRequest: OrderRequest) {
        Utils.showLoader(context)
        testOrderViewModel?.updateOrder(orderId, orderRequest)
            ?.observe(this, Observer {
                it?.result?.id?.let {
                    orderUpdatedSucessfully(it)
                } ?: kotlin.run {
                    Utils.showErrorToast(context, getString(R.string.error_general))
                }
                Utils.hideLoader()
            })
    }

    private fun orderUpdatedSucessfully(orderId: String) {
        val bundle = Bundle()
        bundle.putString("argExtraObject", orderId)
        openFragment(RequestFragment.FRAG_ORDER_SUCCESS, bundle)
    }

    companion object {
        /**
         * The arguments should carry "orderId", which extractData reads. Without it nothing loads.
         */
        fun newInstance(args: Bundle?): OrderPayLaterFragment {
            val orderReviewFragment =
                OrderPayLaterFragment()
            orderReviewFragment.arguments = args
            return orderReviewFragment
        }
    }
}
