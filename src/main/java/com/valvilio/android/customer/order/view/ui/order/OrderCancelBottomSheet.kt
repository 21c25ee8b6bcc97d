/*
 * Shows a bottom-sheet summary of one order and sends a request to cancel it. newInstance stores
 * the arguments, and onCreateView arranges for the sheet to open fully expanded. onViewCreated
 * then parses the OrderDetail JSON from "argExtraObject", which also supplies orderId. After that
 * it wires the clicks, gets a fragment-scoped TestOrderViewModel and fills in the ID, patient,
 * place, slot, test count, price and refund text. The cancel button posts the trimmed reason
 * through the view model and observes the response. It passes any order_status to the registered
 * listener, hides the loader and dismisses the sheet.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomEditText
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.request.OrderCancellationRequest
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

class OrderCancelBottomSheet : BottomSheetDialogFragment(), View.OnClickListener {

    private var testOrderViewModel: TestOrderViewModel? = null
    private var orderDetail: OrderDetail? = null
    /**
     * Taken from orderDetail.id in extractArguments. cancelBooking requires it to be non-null.
     */
    private var orderId: String? = null

    /**
     * Receives the order_status string from the cancellation response. It is called only when both
     * the listener and that status are non-null.
     */
    interface OrderCancellationListener {
        fun onOrderCancelled(cancellationStatus: String)
    }

    private var listener: OrderCancellationListener? = null

    /**
     * Registering a listener is optional: without one, a cancellation still dismisses the sheet,
     * but no caller is told the status.
     */
    fun setOrderCancellationListener(listener: OrderCancellationListener) {
        this.listener = listener
    }

    companion object {
        /**
         * The args are expected to carry the order as JSON under "argExtraObject".
         */
        fun newInstance(args: Bundle?): OrderCancelBottomSheet =
            OrderCancelBottomSheet().apply {
                arguments = args
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The dialog already exists by onCreateView. Forcing STATE_EXPANDED when it is shown makes
        // the sheet open fully rather than at its peek height.
        dialog?.setOnShowListener {
            val bottomSheetDialog = dialog as BottomSheetDialog?
            val bottomSheet =
                bottomSheetDialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)

            val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.bottom_sheet_order_cancellation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        extractArguments()
        initComponents()
    }

    /**
     * Compares the clicked view with views looked up by id. The back button and the dismiss icon
     * both just close the sheet.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<CustomTextView>(R.id.btnBack)) {
            dismiss()
        } else if (view == requireView().findViewById<CustomTextView>(R.id.btnCancelBooking)) {
            cancelBooking()
        } else if (view == requireView().findViewById<ImageView>(R.id.ivDismiss)) {
            dismiss()
        }
    }

    private fun extractArguments() {
        arguments?.let {
            // Without this key, orderDetail and orderId stay null, and updateUI leaves the layout
            // unfilled.
            if (it.containsKey("argExtraObject")) {
                orderDetail = JsonUtils.objectify(
                    it.getString("argExtraObject"),
                    OrderDetail::class.java
                ) as OrderDetail
                orderDetail?.let {
                    orderId = it.id
                }
            }
        }
    }

    private fun initComponents() {
        requireView().findViewById<CustomTextView>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.btnCancelBooking).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivDismiss).setOnClickListener(this)
        // ViewModelProviders.of(this) scopes the view model to this fragment, not to the hosting
        // activity.
        testOrderViewModel = ViewModelProviders.of(this).get(
            TestOrderViewModel::class.java
        )
        updateUI()
    }

    private fun updateUI() {
        orderDetail?.let {
            requireView().findViewById<CustomTextView>(R.id.tvOrderId).text =
                "ID:${it.shortId}"
            requireView().findViewById<CustomTextView>(R.id.tvPatientName).text =
                it.patient?.name
            // Home appointments show the visit address, while other bookings show the center
            // title.
            val bookingCenter = if (it.isHomeAppointment) it.location?.formattedAddress else it.cecTitle
            requireView().findViewById<CustomTextView>(R.id.tvBookingCenter).text =
                bookingCenter
            requireView().findViewById<CustomTextView>(R.id.tvTimeSlot).text =
                it.bookingDateAndTimeSlot
            // Visibility is only ever set to VISIBLE here, so a count of zero keeps the layout's
            // default. The plural is chosen by count: 1 gives "1 Test" and 3 gives "3 Tests".
            if (it.total_report_count > 0) {
                requireView().findViewById<CustomTextView>(R.id.tvTestCount).text =
                    it.total_report_count.toString() + " Test" + if (it.total_report_count > 1) "s" else ""
                requireView().findViewById<CustomTextView>(R.id.tvTestCount).visibility =
                    View.VISIBLE
            }

            //show order price
            it.totalAmount?.let { amount ->
                amount.value?.let { price ->
                    var priceString =
                        context?.resources?.getString(R.string.holder_price)
                    // Without a context, priceString stays the unformatted holder string, or null.
                    if (context != null && priceString != null) {
                        priceString = String.format(
                            priceString,
                            Utils.getPriceUnit(context!!, amount.unit),
                            Utils.formatAmount(price)
                        )
                    }
                    val textViewPrice: CustomTextView? =
                        requireView().findViewById<CustomTextView>(R.id.tvOrderPrice)
                    textViewPrice?.text = priceString
                    var refundText: String? = null
                    // The refund message depends on the payment mode. "razorpay" uses the
                    // online-paid text, and "cash" or "card" use the cash-on-delivery text. Any
                    // other mode leaves refundText null, which hides the refund line.
                    if (it.paymentMode == "razorpay") {
                        refundText = resources.getString(
                            R.string.msg_refund_order_online_paid_cancellation,
                            priceString
                        )
                    } else if (it.paymentMode == "cash" || this.orderDetail?.paymentMode == "card") {
                        refundText = resources.getString(
                            R.string.msg_refund_order_cod_cancellation,
                            priceString
                        )
                    }
                    if (TextUtils.isEmpty(refundText)) {
                        requireView().findViewById<CustomTextView>(R.id.tvRefundAmountInfo).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<CustomTextView>(R.id.tvRefundAmountInfo).text =
                            refundText
                        requireView().findViewById<CustomTextView>(R.id.tvRefundAmountInfo).visibility =
                            View.VISIBLE
                    }
                }
            }
        }
    }

    private fun cancelBooking() {
        // The loader is shown before the request and hidden only inside the observer, once the
        // LiveData emits.
        Utils.showLoader(context)
        val postBody = OrderCancellationRequest()
        // The reason is trimmed, so an empty field sends an empty string.
        postBody.reason =
            requireView().findViewById<CustomEditText>(R.id.edCancellationReason)?.text.toString()
                .trim()
        testOrderViewModel?.cancelOrder(postBody, orderId!!)?.observe(this,
            androidx.lifecycle.Observer<OrderDetailResponse?> {
                // A null response or status skips the listener, but the loader is still hidden and
                // the sheet is still dismissed.
                val cancellationStatus = it?.result?.order_status
                if (listener != null && cancellationStatus != null) {
                    listener?.onOrderCancelled(cancellationStatus)
                }
                Utils.hideLoader()
                this.dismiss()
            })
    }
}
