/*
 * Runs checkout payment for an order request passed in as JSON: it loads the payment modes, lets
 * the user pick one, obtains a bill by creating or updating the order (or buying a subscription),
 * fetches payment details for that bill, then either opens Razorpay checkout or completes a
 * pay-on-collection booking. Control passes through chained LiveData observers, so each step
 * starts only inside the previous step's callback. The shared fields carry state between steps:
 * `billId` and `customBillId` come from the order step, `paymentModeDetails` supplies the Razorpay
 * key, and `paymentDetails` is needed later for verification. `extractData` must run before
 * `initComponents`, and a bill id must exist before `getPaymentDetails` does anything.
 */
package com.valvilio.android.customer.order.view.ui.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.JsonObject
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.home.view.ui.MainActivity
import com.valvilio.android.customer.lab.service.model.common.TxnDetails
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.request.OrderRequest
import com.valvilio.android.customer.order.service.model.request.payment.PaymentRequest
import com.valvilio.android.customer.order.service.model.request.payment.PaymentVerificationRequest
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse
import com.valvilio.android.customer.order.service.model.response.payment.PaymentDetail
import com.valvilio.android.customer.order.service.model.response.payment.PaymentMode
import com.valvilio.android.customer.order.service.model.response.payment.PaymentModeDetails
import com.valvilio.android.customer.order.service.model.response.payment.PaymentModeResponse
import com.valvilio.android.customer.order.service.model.response.payment.PaymentResponse
import com.valvilio.android.customer.order.service.model.response.payment.PaymentVerificationResponse
import com.valvilio.android.customer.order.service.model.response.subscription.OrderSubscriptionDetail
import com.valvilio.android.customer.order.view.adapter.payment.PaymentOptionsAdapter
import com.valvilio.android.customer.order.viewmodel.PaymentViewModel
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_payment.*

import org.json.JSONObject

/**
 * Receives the chosen payment mode through `AdapterResponseListener`, and Razorpay's success and
 * error callbacks through `PaymentResultListener`.
 */
class PaymentActivity : BaseFragmentActivity(), AdapterResponseListener, PaymentResultListener {

    var paymentViewModel: PaymentViewModel? = null
    private var selectedPaymentMode: String? = null
    /**
     * Once set, `placeOrderAndUpdateOrder` skips creating the order again and goes straight to
     * fetching payment details for this bill.
     */
    var billId: String? = null
    /**
     * Kept from `updateUI` so that `prepareRazorpayRequest` can read the merchant key from it
     * later.
     */
    private var paymentModeDetails: PaymentModeDetails? = null
    private var paymentOptionsAdapter: PaymentOptionsAdapter? = null
    var testOrderViewModel: TestOrderViewModel? = null
    /**
     * Sent back to the caller under "argExtraObject" when a non-subscription payment finishes.
     */
    var updateOrderId: String? = null
    private var orderRequest: OrderRequest? = null
    var orderDetail: OrderDetail? = null
    /**
     * When true, pay on collection is not offered and the cart is not cleared after a subscription
     * order.
     */
    private var isPayNowOrder: Boolean = false
    var customBillId: String? = null
    /**
     * Set once the server confirms the cart clear, so the thank-you dialog does not clear it a
     * second time.
     */
    private var cartCleared: Boolean = false
    /**
     * Filled by `getPaymentDetails`; `verifyPaymentDetails` cannot build its request without it.
     */
    private var paymentDetails: PaymentDetail? = null
    /**
     * Turned off when order placement starts; nothing in this class turns it back on.
     */
    private var isBackPressedAllowed: Boolean = true
    /**
     * Selects the subscription purchase instead of order creation, and a thank-you dialog instead
     * of finishing with a result.
     */
    private var isSubscriptionOrder: Boolean = false

    /**
     * The adapter sends a Bundle whose "argExtra1" holds the mode key. Any key is stored, but only
     * "netbanking", "cod" and "card" reveal the pay button.
     */
    override fun onAdapterResponded(item: Any?) {
        item?.let {
            val data = it as Bundle
            selectedPaymentMode = data.getString("argExtra1")
            selectedPaymentMode?.let {
                when (it) {
                    "netbanking" -> showPaymentBottomView(true)
                    "cod" -> showPaymentBottomView(true)
                    "card" -> showPaymentBottomView(true)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // Loads Razorpay checkout ahead of time so that opening it later is quicker.
        Checkout.preload(applicationContext)
        // This must come first, because `initComponents` bails out when `orderRequest` is still
        // null.
        extractData()
        initComponents()
    }

    override fun extractData() {
        intent?.extras?.apply {
            if (containsKey("argExtraObject")) {
                // The order request arrives as a JSON string and is parsed into an `OrderRequest`.
                orderRequest = JsonUtils.objectify(getString("argExtraObject"), OrderRequest::class.java) as OrderRequest
            }
            if (containsKey("reviewOrderPayNow")) {
                isPayNowOrder = getBoolean("reviewOrderPayNow")
            }
        }
    }

    override fun initComponents() {

        // Without a parsed order request there is nothing to pay for, so the screen shows an error
        // and leaves.
        orderRequest?.let {
            viewToolbarBack.setOnClickListener(this)
            btnProceedToPay.setOnClickListener(this)
            viewToolbarClose.setOnClickListener(this)
            viewToolbarTitle.text = getString(R.string.title_payment_option)
            testOrderViewModel = ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
            paymentViewModel = ViewModelProviders.of(this).get(PaymentViewModel::class.java)
            paymentOptionsAdapter = PaymentOptionsAdapter(this, this)
            rv_payment_options.adapter = paymentOptionsAdapter
            rv_payment_options.layoutManager = LinearLayoutManager(this)
            // The adapter is attached before the modes are requested, so `updateUI` has a list to
            // fill.
            getPaymentModes()
        } ?: run {
            Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general))
            onBackPressed()
        }
    }

    private fun getPaymentModes() {
        Utils.showLoader(this)
        // This stays null when the extra is absent, so the view model then receives a null string
        // rather than "false".
        var isSubscription: Boolean? = null
        intent?.extras?.apply {
            if (containsKey("is_subscription_order")) {
                isSubscription = getBoolean("is_subscription_order")
            }
            if (containsKey("isOrderContainsSubscription")) {
                isSubscriptionOrder = getBoolean("isOrderContainsSubscription")
            }
        }
        // The loader is hidden even when the response has no result, but then the list stays
        // empty.
        paymentViewModel?.getPaymentModes(isSubscription?.toString())?.observe(this,
                Observer<PaymentModeResponse> {
                    val details = it?.result
                    details?.let { updateUI(details) }
                    Utils.hideLoader()
                })
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance().logEvents("checkout_payment_screen_shown")
    }

    private fun updateUI(details: PaymentModeDetails) {
        paymentModeDetails = details
        val paymentModes = ArrayList<PaymentMode>()
        // Card and netbanking are always offered. For example, when `pgDetails` contains "cod" and
        // this is not a pay-now order, the list is card, netbanking, cod; otherwise it has only
        // the first two.
        val defaultPaymentMode = PaymentMode(name = "Credit Card/ Debit Card", key = "card")
        paymentModes.add(defaultPaymentMode)
        val net_banking_mode = PaymentMode(name = "Netbanking", key = "netbanking")
        paymentModes.add(net_banking_mode)
        var hasCODAvailable = false
        details.pgDetails?.forEach {
            if (it.name == "cod") {
                hasCODAvailable = true
            }
        }
        if (!isPayNowOrder && hasCODAvailable) {
            val in_store_payment = PaymentMode(name = "Pay on Collection", key = "cod")
            paymentModes.add(in_store_payment)
        }
        paymentOptionsAdapter?.updateList(paymentModes)
        // The pay button stays hidden until the user picks a mode in the adapter.
        showPaymentBottomView(false)
    }

    private fun showPaymentBottomView(shouldShow: Boolean) {
        if (shouldShow) {
            setTotalAmountToPay()
            btnProceedToPay.visibility = View.VISIBLE
        } else {
            btnProceedToPay.visibility = View.GONE
        }
    }

    private fun setTotalAmountToPay() {
        // The label is set only when a mode, the request and its total amount are all present.
        // "cod" gets the booking confirmation text; any other mode gets the pay text built from
        // the price unit and the amount value, for example a value of 500 gives "500".
        selectedPaymentMode?.apply {
            orderRequest?.apply {
                totalAmount?.apply {
                    btnProceedToPay.text = when (selectedPaymentMode) {
                        "cod" -> String.format(getString(R.string.con_booking))
                        else -> String.format(getString(R.string.pay_proceed, Utils.getPriceUnit(this@PaymentActivity, unit), "$value"))
                    }
                }
            }
        }
    }

    /**
     * Subscription and order creation flow are different.
     */
    fun placeOrderAndUpdateOrder() {
        // Hiding back and blocking the back press keeps the user on this screen while the order or
        // subscription is being created.
        viewToolbarBack.visibility = View.GONE
        isBackPressedAllowed = false
        // On a repeated tap after a bill already exists, the order is not created again.
        billId?.let { getPaymentDetails() } ?: run {
            orderRequest?.let {
                if (isSubscriptionOrder) {
                    // The subscription purchase returns a bill directly, which then feeds the same
                    // payment-details step.
                    testOrderViewModel?.buySubscription(it)?.observe(this, Observer<OrderSubscriptionDetail> { detail ->
                        detail?.let {
                            billId = it.bill?.bill_id
                            customBillId = it.bill?.custom_bill_id
                            getPaymentDetails()
                        }
                    })
                } else {
                    // A non-empty `orderId` means an existing order is updated; the check makes
                    // the `!!` safe. Otherwise a new order is placed.
                    if (TextUtils.isNotEmpty(it.orderId)) updateOrder(it.orderId!!, it) else placeOrder(it)
                }
            }
        }
    }

    private fun updateOrder(orderId: String, request: OrderRequest) {
        Utils.showLoader(this)
        // On success this records the order and its bill ids, then continues to payment details. A
        // missing result only shows an error.
        testOrderViewModel?.updateOrder(orderId, request)?.observe(this, Observer<OrderDetailResponse> {
            val details = it?.result
            details?.apply {
                orderDetail = this
                updateOrderId = id
                billId = bill?.bill_id
                customBillId = bill?.custom_bill_id
                getPaymentDetails()
            } ?: run { Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general)) }
            Utils.hideLoader()
        })
    }

    private fun placeOrder(orderRequest: OrderRequest) {
        Utils.showLoader(this)
        testOrderViewModel?.placeNewOrder(orderRequest)?.observe(this, Observer<OrderDetailResponse> {
            Utils.hideLoader()
            it?.result?.apply {
                orderDetail = this
                AnalyticsManager.getInstance().logEvents("create_order_success")
                updateOrderId = id
                // The new id is written back into the request before it is handed to
                // `setInProcessOrderDetails`.
                orderRequest.orderId = id
                testOrderViewModel?.setInProcessOrderDetails(orderRequest)
                billId = bill?.bill_id
                customBillId = bill?.custom_bill_id
                getPaymentDetails()
            } ?: run {
                // A failed creation is logged and shown as a general error, and the payment step
                // is not reached.
                AnalyticsManager.getInstance().logEvents("create_order_failed")
                Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general))
            }
        })
    }

    private fun proceedToPayment() {
        // Tapping pay with no mode chosen only shows a prompt.
        if (TextUtils.isEmpty(selectedPaymentMode)) {
            Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_select_payment_mode))
        } else {
            val bundle = Bundle()
            bundle.putString("mode", selectedPaymentMode)
            AnalyticsManager.getInstance().logEvents("checkout_payment_selected", bundle)
            when (selectedPaymentMode) {
                "netbanking", "card" -> {
                    // Online modes need an email. The dialog appears only when a user is loaded
                    // and has no email; if the user is null, the flow goes on directly.
                    val user = paymentViewModel?.user
                    if (user != null && TextUtils.isEmpty(user.user?.email)) {
                        askUserForEmail()
                    } else {
                        placeOrderAndUpdateOrder()
                    }
                }
                else -> placeOrderAndUpdateOrder()
            }
        }
    }

    private fun askUserForEmail() {
        AlertDialogUtils.showCustomInputAlertDialog(this, getString(R.string.alert_dialog_title_email),
                getString(R.string.alert_dialog_msg_email_required), getString(R.string.hint_email),
                object : AlertDialogUtils.CustomInputDialogListener {
                    override fun positiveButtonClicked(data: Any?) {
                        val email = data as? String
                        // The input is checked for emptiness, then for format. Both errors leave
                        // the dialog open; it closes only after the profile update returns a user,
                        // at which point the order flow starts.
                        if (!email.isNullOrEmpty()) {
                            if (Utils.isValidEmail(email)) {
                                val profileRequest = RequestProfileUpdate()
                                profileRequest.email = email
                                Utils.showLoader(this@PaymentActivity)
                                paymentViewModel?.updateUserProfile(profileRequest)?.observe(this@PaymentActivity, Observer<User> {
                                    it?.let {
                                        placeOrderAndUpdateOrder()
                                        AlertDialogUtils.dismissAlertDialog()
                                    }
                                    Utils.hideLoader()
                                })
                            } else {
                                Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_email_invalid))
                            }
                        } else {
                            Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_email_empty))
                        }
                    }

                    override fun negativeButtonClicked() {
                    }
                }, getString(R.string.btn_toolbar_cancel), getString(R.string.btn_continue))
    }

    fun getPaymentDetails() {
        // This does nothing until a bill id exists, which is set by the order, update or
        // subscription step.
        billId?.let { id ->
            val request = PaymentRequest()
            request.paymentMode = selectedPaymentMode
            val typeDetails = TxnDetails()
            typeDetails.txnId = id
            // The payment is requested against the bill, with the bill id as the transaction id
            // and "bill" as its type.
            typeDetails.txnType = "bill"
            request.txnDetail = typeDetails
            Utils.showLoader(this)
            paymentViewModel?.getPaymentDetails(request)?.observe(this, Observer<PaymentResponse> {
                Utils.hideLoader()
                val data = it?.result
                data?.apply {
                    paymentDetails = it.result
                    // The gateway type picks the path: "razorpay" opens checkout. For any other
                    // gateway only the "cod" mode continues; every other mode ends in an error.
                    when (pgType) {
                        "razorpay" -> prepareRazorpayRequest(data)
                        else -> {
                            when (paymentMode) {
                                "cod" -> prepareCODRequest()
                                else -> Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general))
                            }
                        }
                    }
                } ?: run { Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general)) }
            })
        }
    }

    /**
     * 1. Create checkout
     * 2. Set Merchant Key from the payment gateway credentials.
     * 3. Set the app launcher icon as logo.
     * 4. Build a JSONObject with these details
     * name : app name
     * description : reference number
     * currency = currency you are using to pay.
     * order_id = Order ID obtained from server side api call.
     * prefill = {contact : user's phone, email : user's email}
     */
    private fun prepareRazorpayRequest(response: PaymentDetail) {
        val razorpayCheckout = Checkout()
        // The merchant key comes from the payment-mode response kept in `updateUI`.
        razorpayCheckout.setKeyID(paymentModeDetails?.pgCredentials?.razorpayDetails?.merchantKey)
        razorpayCheckout.setImage(R.mipmap.ic_launcher)
        try {
            val options = JSONObject()
            options.put("name", getString(R.string.app_name))
            options.put("description", response.txnDetail?.shortId)
            options.put("order_id", response.pgOrderId)
            val prefill = JSONObject()
            // A null email or phone makes the `!!` throw, which the catch below turns into a
            // general error toast.
            prefill.put("email", response.email!!)
            prefill.put("contact", response.phone!!)
            prefill.put("method", response.paymentMode)
            options.put("prefill", prefill)
            val notes = JSONObject()
            // The notes carry only the bill and order ids that are actually set.
            billId?.let { notes.put("bill_id", billId) }
            customBillId?.let { notes.put("custom_bill_id", customBillId) }
            orderDetail?.custom_order_id?.let { notes.put("custom_order_id", orderDetail?.custom_order_id) }
            options.put("notes", notes)
            options.put("currency", "INR")
            options.put("amount", response.pgAmount?.value)
            // The outcome arrives later through `onPaymentSuccess` or `onPaymentError`.
            razorpayCheckout.open(this, options)
        } catch (e: Exception) {
            Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general))
        }
    }

    /**
     * The error code and response are not read; the user sees a fixed failure message.
     */
    override fun onPaymentError(errorCode: Int, response: String?) {
        AnalyticsManager.getInstance().logEvents("checkout_payment_failed")
        showPaymentError(getString(R.string.label_payment_failed_error))
    }

    override fun onPaymentSuccess(data: String?) {
        // Empty data shows an error here, and `verifyRazorpayPayment` then returns early without
        // verifying.
        if (TextUtils.isEmpty(data)) {
            Utils.showErrorToast(applicationContext, getString(R.string.error_general))
        }
        verifyRazorpayPayment(data)
    }

    private fun verifyRazorpayPayment(data: String?) {
        // The success event is logged before the data is checked, so it is also logged when the
        // data is empty.
        AnalyticsManager.getInstance().logEvents("checkout_payment_success")
        webView.visibility = View.GONE
        if (TextUtils.isEmpty(data))
            return
        verifyPaymentDetails(data)
    }

    private fun prepareCODRequest() {
        // Pay on collection needs no gateway step, so the booking is treated as complete right
        // away.
        setPaymentResult(Activity.RESULT_OK)
    }

    private fun verifyPaymentDetails(response: Any?) {
        // This relies on `paymentDetails` from `getPaymentDetails`. For Razorpay, the success data
        // is sent as the payment id string.
        paymentDetails?.apply {
            val request = PaymentVerificationRequest()
            request.paymentMode = paymentDetails?.paymentMode
            request.txnDetails = paymentDetails?.txnDetail
            when (pgType) {
                "razorpay" -> request.razaorpayPaymentId = response as String
                "paytm" -> request.paytmData = response as JsonObject
                else -> {Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general)) }
            }
            Utils.showLoader(this@PaymentActivity)
            paymentViewModel?.verifyPaymentDetails(request)?.observe(this@PaymentActivity, Observer<PaymentVerificationResponse> {
                // Only a verification response that has a result completes the purchase and logs
                // the amount.
                if (it?.result != null) {
                    AnalyticsManager.getInstance().logPurchaseFabricEvent(it.result?.totalAmount?.value)
                    setPaymentResult(Activity.RESULT_OK)
                } else {
                    Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general))
                }
                Utils.hideLoader()
            })
        } ?: run { Utils.showErrorToast(this@PaymentActivity, getString(R.string.error_general)) }
    }

    private fun clearCart(shouldDismiss: Boolean) {
        // `cartCleared` is set only when the server response is non-null; the home page opens only
        // when the caller asked for it.
        testOrderViewModel?.clearCartFromServer()?.observe(this, Observer<Boolean> {
            if (it != null) {
                cartCleared = true
                if (shouldDismiss) launchHomePage()
            }
        })
        // The in-process order details are reset right away, without waiting for the cart clear to
        // return.
        testOrderViewModel?.resetInProcessOrderDetails()
    }

    private fun launchHomePage() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun setPaymentResult(result: Int) {
        // Subscriptions end in a dialog. The cart is cleared in the background unless this is
        // pay-now, and OK goes home, clearing the cart first if that has not happened yet.
        if (isSubscriptionOrder) {
            if (!isPayNowOrder) clearCart(false)
            AnalyticsManager.getInstance().logEvents("create_subscription_order_success")
            AlertDialogUtils.showCustomAlertDialog(this, getString(R.string.thank_you), getString(R.string.subscription_order_successful),
                    object : AlertDialogUtils.CustomDialogListener {
                        override fun positiveButtonClicked() {
                            if (cartCleared) launchHomePage() else clearCart(true)
                        }

                        override fun negativeButtonClicked() {
                        }
                    }, getString(R.string.btn_okay))
        } else {
            // A normal order returns its id to the caller and closes with a slide-down animation.
            val data = Intent()
            data.putExtra("argExtraObject", updateOrderId)
            setResult(result, data)
            finish()
            overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
        }
    }

    private fun showPaymentError(message: String) {
        AlertDialogUtils.showCustomAlertDialog(this, getString(R.string.alert_text),
                message, null, getString(R.string.btn_okay))
    }

    override fun onBackPressed() {
        // Back does nothing after order placement has started.
        if (isBackPressedAllowed) {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View?) {
        // Every click goes to the base handler first; only the pay button is handled here.
        super.onClick(v)
        when (v) {
            btnProceedToPay -> proceedToPayment()
        }
    }
}
