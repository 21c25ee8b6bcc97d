/*
 * Shows one order in a bottom sheet that opens fully expanded, and rebuilds its panels from the
 * order's display-status key. onViewCreated reads orderId from the arguments, and each onResume
 * fetches the order through the view model and passes it to showBookingOrderDetails. That method
 * fills the common fields and sends each status to a helper that toggles visibility and relabels
 * btnBookingLeft and btnBookingRight. onClick then picks an action by the current label of those
 * two buttons, so the labels set while rendering decide what a tap does. Child sheets, the payment
 * screen and the permission results come back to this class by refetching the order or by
 * replacing orderDetail.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.DividerItemDecorator
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.constants.FeedbackType
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.constants.RuntimePermissionsConstants
import com.valvilio.android.customer.location.view.ui.DetectIamAtCentreBottomSheet
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.common.OrderTokenResponse
import com.valvilio.android.customer.order.service.model.response.OrderFeedbackResponse
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse
import com.valvilio.android.customer.order.view.adapter.payment.OrderDetailAdapter
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity
import com.valvilio.android.customer.utils.DownloadFileFromServer
import com.valvilio.android.customer.utils.FileUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils
import java.io.File

/**
 * The fragment is its own click and touch listener, so every view registered in initComponents
 * reports to onClick. onClick tells the views apart by comparing the clicked view with fresh
 * findViewById results.
 */
class OrderDetailBottomSheet : BottomSheetDialogFragment(), View.OnClickListener, View.OnTouchListener {

    /**
     * Assigned in initComponents, so it is null before onViewCreated; every use goes through a
     * safe call.
     */
    private var testOrderViewModel: TestOrderViewModel? = null
    /**
     * Latest order snapshot, replaced by each fetch, by the at-centre detection callback and by
     * the reschedule callback. The view helpers read this field rather than taking the order as a
     * parameter.
     */
    private var orderDetail: OrderDetail? = null
    /**
     * Set only by extractArguments. While it is null, no detail, token or feedback request is
     * made.
     */
    private var orderId: String? = null
    private var orderDetailAdapter: OrderDetailAdapter? = null
    /**
     * In the code shown, this listener is only notified from onDismiss.
     */
    private var listener: OrderOptionSelectionListener? = null
    /**
     * Holds the number to dial while the call permission request (code 9) is in flight.
     * onRequestPermissionsResult uses it and then clears it.
     */
    private var pendingCallNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect if it is called before the dialog is created, which is why it
        // sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Open the sheet fully expanded once the dialog is shown
        dialog?.run {
            setOnShowListener {
                // The cast relies on BottomSheetDialogFragment producing a BottomSheetDialog.
                // design_bottom_sheet is the Material container that holds the inflated layout,
                // and the !! throws if that container is missing.
                val bottomSheetDialog = this@OrderDetailBottomSheet.dialog as BottomSheetDialog
                val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
                BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // attachToRoot is false because the dialog attaches the returned view itself.
        return inflater.inflate(R.layout.booking_detail_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments must be read before the components are set up. The first fetch waits for
        // onResume, which runs after this, so orderId and the view model are both set by then.
        extractArguments()
        initComponents()
    }

    /**
     * The two booking buttons are told apart by their text, compared with string resources. A
     * label that matches no branch makes the tap do nothing. Each branch looks the view up again
     * with requireView, so this must only run while the view exists.
     */
    override fun onClick(view: View) {
        if (view == requireView().findViewById<CustomButton>(R.id.btnRescheduleBooking)) {
            openRescheduleBottomSheet()
        } else if (view == requireView().findViewById<CustomTextView>(R.id.tvLocationDetail)) {
            val clipboard =
                context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the order's formatted address to the clipboard; a missing location gives a
            // null clip text.
            clipboard.text = orderDetail?.location?.formattedAddress
            Toast.makeText(context, "Address Copied!", Toast.LENGTH_SHORT).show()
        } else if (view == requireView().findViewById<ImageView>(R.id.ivDismiss)) {
            dismiss()
        } else if (view == requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)) {
            val text = requireView().findViewById<CustomTextView>(R.id.btnBookingLeft).text
            // Pay-now opens OrderActivity on the pay-later screen with reviewOrderPayNow set. The
            // review_and_pay branch below opens the same screen without that flag.
            if (text == getString(R.string.pay_now)) {
                val args = Bundle()
                args.putString("orderId", orderId)
                args.putBoolean("reviewOrderPayNow", true)
                args.putInt("reqReqFragment", RequestFragment.FRAG_PAY_LATER)
                startActivity(Intent(activity, OrderActivity::class.java).putExtras(args))
                activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
            } else if (text == getString(R.string.view_invoice)) {
                // Invoice download first goes through the storage permission check, which either
                // downloads now or waits for the permission result.
                checkStoragePermissions()
            } else if (text == getString(R.string.view_reports)) {
                getOrderReport()
            }
        } else if (view == requireView().findViewById<CustomTextView>(R.id.btnBookingRight)) {
            val text = requireView().findViewById<CustomTextView>(R.id.btnBookingRight).text
            if (text == getString(R.string.at_centre)) {
                // The !! assertions below require the order to carry location geometry; a missing
                // lat or lng throws before the sheet opens.
                val latitude: Double? = orderDetail?.location?.geometry?.lat
                val longitude: Double? = orderDetail?.location?.geometry?.lng
                val args = Bundle()
                args.putString("orderId", orderId)
                args.putDouble("latitude", latitude!!)
                args.putDouble(" longitude", longitude!!)
                val detectCecBottomSheet = DetectIamAtCentreBottomSheet.newInstance(args)
                detectCecBottomSheet.setDetectAtCecListener(object :
                    DetectIamAtCentreBottomSheet.DetectAtCecListener {
                    // Detection hands back an updated order that is rendered directly, with no
                    // refetch. A null result keeps the current snapshot and display.
                    override fun onDetectedAtCEC(orderDetail: OrderDetail?) {
                        orderDetail?.let { detailOfOrder ->
                            this@OrderDetailBottomSheet.orderDetail = detailOfOrder
                            showBookingOrderDetails(this@OrderDetailBottomSheet.orderDetail)
                        }
                    }
                })
                // The screen id passed to showBottomSheet is kept as given.
                Utils.showBottomSheet(
                    detectCecBottomSheet,
                    fragmentManager,
                    RequestFragment.FRAG_DETECT_LOCATION
                )
            } else if (text == getString(R.string.view_reports)) {
                getOrderReport()
            } else if (text == getString(R.string.rate_ur_exp)) {
                showFeedbackDialog()
            } else if (text == getString(R.string.review_and_pay)) {
                // Clears the view model's in-process order details before launching the pay-later
                // screen.
                testOrderViewModel?.setInProcessOrderDetails(null)
                val args = Bundle()
                args.putString("orderId", orderId)
                args.putInt("reqReqFragment", RequestFragment.FRAG_PAY_LATER)
                startActivity(Intent(activity, OrderActivity::class.java).putExtras(args))
                activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
            } else if (text == getString(R.string.generate_token_otp)) {
                // Requests a token; the refreshed order, not the token response, drives the next
                // render.
                getOrderToken()
            } else if (text == getString(R.string.call_us)) {
                // Calls the fixed number through the same permission path as the phlebotomist
                // call.
                checkCallPermission("5550100000")
            }
        } else if (view == requireView().findViewById<ImageButton>(R.id.imgBtnCallPhlebo)) {
            // The call button does nothing when the first pickup has no assignee phone.
            orderDetail?.firstPickup?.assignee?.phone?.let { checkCallPermission(it) }
        } else if (view == requireView().findViewById<CustomButton>(R.id.btnCancelBooking)) {
            cancelOrder()
        }
    }

    /**
     * Requests only the missing storage permissions under request code 2, and the download resumes
     * in onRequestPermissionsResult. A null list from checkMissingPermissions counts as nothing
     * missing and downloads at once.
     */
    private fun checkStoragePermissions() {
        val myRuntimePermissions = MyRuntimePermissions(activity)

        val missingPermissions =
            myRuntimePermissions.checkMissingPermissions(RuntimePermissionsConstants.EXTERNAL_STORAGE_PERMISSIONS)
        if (missingPermissions?.isNotEmpty() == true) {
            requestPermissions(
                myRuntimePermissions.getMissingPermissions(
                    missingPermissions
                ), 2
            )
        } else {
            downloadInvoice()
        }
    }

    /**
     * Downloads the invoice PDF from the base_url order-invoice endpoint for orderId, passing
     * shortId and the fixed tag to the downloader. It shows the loader until the callback runs.
     */
    private fun downloadInvoice() {
        Utils.showLoader(activity)
        DownloadFileFromServer(object : DownloadFileFromServer.FileDownloadListener {
            override fun onDownloadComplete(file: File?) {
                // The callback can arrive after the sheet has been dismissed. isAdded guards the
                // getString and activity use.
                if (isAdded) {
                    // The error toast needs both an empty or null file and no connection. For
                    // example, a null file while online still reaches FileUtils.openFile.
                    if ((file == null || file.length() <= 0) && !Utils.isInternetConnected(activity)) {
                        Utils.hideLoader()
                        Utils.showErrorToast(
                            activity,
                            getString(R.string.error_internet)
                        )
                        return
                    }

                    Utils.hideLoader()
                    FileUtils.openFile(activity, file)
                }
            }

            // Progress updates are ignored; only the loader shows that work is going on.
            override fun downloadProgress(progress: Int) {}
        }, "pdf", orderDetail?.shortId, "indi_invoice").execute(
            "${com.valvilio.android.customer.BuildConfig.base_url}/catalog-service/api/v1/order/order-invoice?order_id=$orderId"
        )
    }

    /**
     * Refetches on every resume, so returning from OrderActivity or ProfileActivity shows the
     * server's current state.
     */
    override fun onResume() {
        super.onResume()
        getOrderDetailsAndUpdateUI()
    }

    // Stops the scroll container from stealing touches while the touched view is pressed or dragged
    override fun onTouch(view: View, motionEvent: MotionEvent?): Boolean {

        // DOWN and MOVE block the scroll container from intercepting but return false, so the
        // touched view still handles them. UP releases the block and consumes the event, and every
        // other action is consumed too.
        if (motionEvent != null) {
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    requireView().findViewById<NestedScrollView>(R.id.nsvOrderDetailContainer)
                        .requestDisallowInterceptTouchEvent(true)
                    return false
                }
                MotionEvent.ACTION_UP -> {
                    requireView().findViewById<NestedScrollView>(R.id.nsvOrderDetailContainer)
                        .requestDisallowInterceptTouchEvent(false)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    requireView().findViewById<NestedScrollView>(R.id.nsvOrderDetailContainer)
                        .requestDisallowInterceptTouchEvent(true)
                    return false
                }
                else -> return true
            }
        }
        // A null event is left unconsumed.
        return false
    }

    /**
     * The notification key wins when both keys are present. If neither is present, or there are no
     * arguments, orderId stays null and nothing loads.
     */
    private fun extractArguments() {
        arguments?.let {
            if (it.containsKey("argExtraObjectNotification")) {
                orderId = it.getString("argExtraObjectNotification")
            } else if (it.containsKey("argExtra1")) {
                orderId = it.getString("argExtra1")
            }
        }
    }

    private fun initComponents() {
        // Adapters are set up first, so the RecyclerView has its adapter before any fetch result
        // calls updateList.
        initAdapters()
        requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnRescheduleBooking)
            .setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivDismiss)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnCancelBooking)?.setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetail)
            ?.setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.imgBtnCallPhlebo)?.setOnClickListener(this)
        // The view model is scoped to this fragment, so it lives as long as the fragment does and
        // survives configuration changes with it.
        testOrderViewModel = ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
    }

    private fun getOrderDetailsAndUpdateUI() {
        // The field is copied into a local so the null check smart-casts; the mutable property
        // itself could not be smart-cast.
        val orderId = this.orderId
        if (orderId != null) {
            // INVISIBLE keeps the container's layout space while the loader shows. Only
            // showBookingOrderDetails makes the container visible again.
            requireView().findViewById<LinearLayout>(R.id.viewContainer)?.visibility = View.INVISIBLE
            requireView().findViewById<View>(R.id.loader)?.visibility = View.VISIBLE
            testOrderViewModel?.getOrderDetails(orderId)
                ?.observe(this, object : Observer<OrderDetailResponse> {
                    override fun onChanged(response: OrderDetailResponse?) {

                        // A null response or result sets orderDetail to null.
                        // showBookingOrderDetails then does nothing, so the loader hides and the
                        // container stays invisible.
                        orderDetail = response?.result

                        showBookingOrderDetails(orderDetail)
                        requireView().findViewById<View>(R.id.loader)?.visibility = View.GONE
                    }
                })
        }
    }

    private fun initAdapters() {
        // The adapter is null when there is no activity, and updateList calls on it are then
        // skipped.
        orderDetailAdapter = activity?.let { OrderDetailAdapter(it) }
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(
            activity,
            RecyclerView.VERTICAL,
            false
        )
        // The list does no scrolling or over-scroll of its own; it scrolls as part of the outer
        // NestedScrollView.
        requireView().findViewById<RecyclerView>(R.id.rvOrderSuccessSummary)?.run {
            layoutManager = mLayoutManager
            activity?.let {
                ContextCompat.getDrawable(it, R.drawable.drawable_line_grey)?.let { divider ->
                    addItemDecoration(DividerItemDecorator(divider))
                }
            }
            (requireView().findViewById<RecyclerView>(R.id.rvOrderSuccessSummary) as RecyclerView).overScrollMode =
                View.OVER_SCROLL_NEVER
            adapter = orderDetailAdapter
            isNestedScrollingEnabled = false
        }
    }

    /**
     * Rendering for a paid order at the centre: the amount lines are hidden and the only action is
     * the right button labelled generate_token_otp, which onClick maps to getOrderToken.
     */
    private fun setTokenOTPView() {

        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ivOrderSuccessSmall)?.visibility = View.VISIBLE

        requireView().findViewById<CustomTextView>(R.id.tvPaidAmount)?.visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.tvPaidtext)?.visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)?.visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.visibility =
            View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.text =
            getString(R.string.label_generate_token)

        requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.text =
            getString(R.string.generate_token_otp)
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.visibility = View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.viewBookingconfirmed)?.visibility =
            View.VISIBLE
    }

    /**
     * Rendering for an unpaid order at the centre: it shows the amount due and offers
     * review_and_pay on the right button, which opens OrderActivity.
     */
    private fun setReviewAndPayView() {
        requireView().findViewById<CustomTextView>(R.id.tvPaidtext)?.text = "Amount To Be Paid"
        // The amount text is written only when a total value exists. Otherwise tvPaidAmount keeps
        // whatever text it had from an earlier render.
        orderDetail?.totalAmount?.value?.let { payableAmount ->
            requireView().findViewById<CustomTextView>(R.id.tvPaidAmount)?.text = String.format(
                getString(R.string.holder_price),
                Utils.getPriceUnit(
                    activity,
                    orderDetail!!.totalAmount?.unit
                ), Utils.formatAmount(payableAmount.toDouble())
            )
        }

        requireView().findViewById<ImageView>(R.id.ivOrderSuccessSmall)?.visibility = View.VISIBLE

        requireView().findViewById<CustomTextView>(R.id.tvPaidAmount)?.visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvPaidtext)?.visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)?.visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.visibility =
            View.VISIBLE

        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.text =
            "Please complete the payment. You can pay by cash at the Helpdesk, or make the payment online."


        requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.text =
            getString(R.string.review_and_pay)
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.visibility = View.VISIBLE

        requireView().findViewById<LinearLayout>(R.id.viewBookingconfirmed)?.visibility =
            View.VISIBLE
    }

    /**
     * Rendering for the token-generated and room-assigned statuses: the confirmed panel is swapped
     * for the room panel, and info becomes the status line.
     */
    private fun setViewGenerateTokenOTP(info: String?, isRoomAssigned: Boolean) {
        requireView().findViewById<CustomTextView>(R.id.tvPaidAmount)?.visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.tvPaidtext)?.visibility = View.GONE

        requireView().findViewById<LinearLayout>(R.id.viewBookingconfirmed)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.viewRoomAssigned)?.visibility = View.VISIBLE

        requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)?.visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.visibility =
            View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.text = info

        // run is called on the nullable token without a safe call, so the block always runs and
        // every access inside uses this?.
        orderDetail?.token.run {
            // The room number is shown only for the room-assigned status; the OTP and token number
            // are written in both cases.
            if (isRoomAssigned) {
                requireView().findViewById<CustomTextView>(R.id.tvRoomAssignedRoom)?.text =
                    this?.room?.room_no
                requireView().findViewById<CustomTextView>(R.id.tvRoomAssignedRoom)?.visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<CustomTextView>(R.id.tvRoomAssignedRoom)?.visibility =
                    View.GONE
            }

            requireView().findViewById<CustomTextView>(R.id.tvRoomAssignedOTP)?.text =
                "OTP: ${this?.otp}"
            requireView().findViewById<CustomTextView>(R.id.tvRoomAssignedToken)?.text =
                "Token: ${this?.token_no}"
        }
    }

    /**
     * Renderer for the statuses after collection. The right button defaults to rate_ur_exp, and
     * the feedback type then decides between asking for a rating and the reports state. A paid
     * bill finally turns the left button into view_invoice. Example: BOOKING feedback submitted,
     * reports ready and bill paid leaves view_reports on the right and view_invoice on the left.
     */
    private fun setBookingSamplesView(info: String?, isReportsReady: Boolean) {
        // The small success icon appears only for the samples-collected key, not for the other
        // statuses routed here.
        if ("samples collected" == orderDetail?.displayStatus?.key) {
            requireView().findViewById<ImageView>(R.id.ivOrderSuccessSmall)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.ivOrderSuccessSmall)?.visibility = View.GONE
        }
        requireView().findViewById<CustomTextView>(R.id.tvPaidAmount)?.visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.tvPaidtext)?.visibility = View.GONE


        requireView().findViewById<LinearLayout>(R.id.viewBookingconfirmed)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.viewRoomAssigned)?.visibility = View.GONE

        requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)?.visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.text = info

        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.text =
            getString(R.string.rate_ur_exp)

        if (orderDetail?.orderFeedbackType == FeedbackType.PHLEBO) {
            // If there is no phlebo feedback object, neither branch runs and the right button
            // keeps its label and earlier visibility.
            orderDetail?.feedback?.phlebo?.let {
                if (it.submitted) {
                    showReportsReadyUI(isReportsReady)
                } else {
                    requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.visibility =
                        View.VISIBLE
                    requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.text =
                        getString(R.string.rate_ur_exp)
                }
            }
        } else if (orderDetail?.orderFeedbackType == FeedbackType.BOOKING) {
            orderDetail?.feedback?.booking?.let {
                if (!it.submitted) {
                    requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.text =
                        getString(R.string.rate_ur_exp)
                    requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.text =
                        getString(R.string.view_reports)
                    requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.visibility =
                        View.VISIBLE
                    // This early return skips the bill check below, so the left button keeps its
                    // view_reports label with whatever visibility it already had.
                    return
                }
                showReportsReadyUI(isReportsReady)
            }
        } else {
            showReportsReadyUI(isReportsReady)
        }

        // Comparing with the literal first makes a missing bill count as unpaid, which hides the
        // left button.
        if ("paid" == orderDetail?.bill?.bill_status) {
            requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.visibility = View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.text =
                getString(R.string.view_invoice)
        } else {
            requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.visibility = View.GONE
        }
    }

    /**
     * Either shows view_reports on the right button or hides that button entirely.
     */
    private fun showReportsReadyUI(isReportsReady: Boolean) {
        if (isReportsReady) {
            requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.text =
                getString(R.string.view_reports)
            requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.visibility = View.GONE
        }
    }


    /**
     * Rendering for the cancelled status: the room and amount panels are hidden, and the right
     * button becomes call_us, which onClick maps to the fixed-number call. No other method here
     * resets the green background and primary text colour set below.
     */
    private fun setBookingCancelledOrRejectionView(info: String?) {
        requireView().findViewById<LinearLayout>(R.id.viewRoomAssigned)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.viewOrderAmount)?.visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.visibility =
            View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo)?.text = info
        requireView().findViewById<LinearLayout>(R.id.viewBookingconfirmed)?.visibility =
            View.VISIBLE

        if ("paid" == orderDetail?.bill?.bill_status) {
            requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.visibility = View.VISIBLE
            requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.text =
                getString(R.string.view_invoice)
        } else {
            requireView().findViewById<CustomTextView>(R.id.btnBookingLeft)?.visibility = View.GONE
        }
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.background =
            resources.getDrawable(
                R.drawable.drawable_background_green_mini_rounded_corner
            )
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)
            ?.setTextColor(resources.getColor(R.color.colorPrimary))
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.text =
            getString(R.string.call_us)
        requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.visibility = View.VISIBLE
    }

    /**
     * Shows the loader and requests a token. Any response, including null, hides the loader and
     * refetches the full order, so the token and OTP shown come from the refreshed detail.
     */
    private fun getOrderToken() {
        val orderId = this.orderId
        if (orderId != null) {
            Utils.showLoader(context)
            testOrderViewModel?.getOrderToken(orderId)
                ?.observe(this, object : Observer<OrderTokenResponse> {
                    override fun onChanged(response: OrderTokenResponse?) {
                        Utils.hideLoader()
                        getOrderDetailsAndUpdateUI()
                    }
                })
        }
    }

    /**
     * Statuses for tests in progress reuse the samples view, with reportExpectedTime as the info
     * line and reports not ready. If reportExpectedTime is null, nothing is redrawn.
     */
    private fun setInProcessingView() {

        if (orderDetail != null) {
            orderDetail?.reportExpectedTime?.let { setBookingSamplesView(it, false) }
        }
    }


    /**
     * The parameter shadows the field, but the status helpers read the field. Every caller shown
     * sets the field before calling, so the two match. With a null order nothing changes and the
     * container is not made visible.
     */
    private fun showBookingOrderDetails(orderDetail: OrderDetail?) {


        orderDetail?.run {

            requireView().findViewById<CustomTextView>(R.id.tvOrderID).text = "ID:" + shortId

            val tvOrderStatus = requireView().findViewById<CustomTextView>(R.id.tvOrderStatus)
            // Each space-separated word of the display name is capitalised; for example, "report
            // ready" becomes "Report Ready".
            tvOrderStatus.text =
                displayStatus?.display_name?.split(' ')?.joinToString(" ") { it.capitalize() }

            // A key not listed below changes no status panel, so panels from the previous render
            // stay as they were.
            when (displayStatus?.key) {
                "received", "phlebotomist assigned" -> {
                    updateOrderStatusRecievedUI()
                }
                "reached centre" -> {
                    // Payment decides between the token flow and the review-and-pay flow once the
                    // order is at the centre.
                    if (orderDetail.isPaidOrder) {
                        setTokenOTPView()
                    } else {
                        setReviewAndPayView()
                    }
                }
                "token generated" -> {
                    val info: String = getString(R.string.label_soon_assigned_room)
                    setViewGenerateTokenOTP(info, isRoomAssigned = false)
                }
                "room assigned" -> {
                    val info = getString(R.string.room_assigned_info)
                    setViewGenerateTokenOTP(info, isRoomAssigned = true)
                }
                "phlebotomist on the way" -> {
                    updateOrderStatusRecievedUI()
                }
                "phlebotomist reached" -> {
                    updateOrderStatusRecievedUI()
                }
                "samples collected" -> {
                    val info = getString(R.string.samples_collected_info)
                    setBookingSamplesView(info, isReportsReady = false)
                }
                "samples dropped" -> {
                    val info = getString(R.string.samples_collected_info)
                    setBookingSamplesView(info, isReportsReady = false)
                }
                "report ready" -> {
                    val info = reportExpectedTime
                    // The partial report count is put in front of the title; for example, a count
                    // of 2 with title "Report Ready" gives "2 Report Ready".
                    tvOrderStatus.text = partialReportCount.toString() + " " + tvOrderStatus.text
                    setBookingSamplesView(info, isReportsReady = true)
                }
                "signed off" -> {
                    // Signed off renders like report ready, but without the count prefix on the
                    // title.
                    setBookingSamplesView(info = orderDetail.reportExpectedTime, isReportsReady = true)
                }
                "tests conducted" -> {
                    setInProcessingView()
                }
                "in progress" -> {
                    setInProcessingView()
                }
                "samples asserted" -> {
                    setInProcessingView()
                }
                "cancelled" -> {
                    // The cancelled view is applied only when a total value exists. amount is null
                    // if the fragment has no context.
                    orderDetail.totalAmount?.value?.let { priceAmount ->
                        val amount = context?.getString(R.string.holder_price)?.let { holderPrice ->
                            String.format(
                                holderPrice,
                                Utils.getPriceUnit(context, orderDetail.totalAmount?.unit),
                                Utils.formatAmount(priceAmount.toDouble())
                            )
                        }
                        // razorpay gets the online refund text, cash or card gets the
                        // cash-on-delivery refund text, and any other mode gets the unpaid
                        // message, which does not use amount.
                        val info = when {
                            orderDetail.paymentMode == "razorpay" ->
                                resources.getString(R.string.msg_refund_order_online_paid_cancellation, amount)
                            orderDetail.paymentMode == "cash" || orderDetail.paymentMode == "card" ->
                                resources.getString(R.string.msg_refund_order_cod_cancellation, amount)
                            else -> resources.getString(R.string.msg_booking_cancelled_unpaid_order)
                        }
                        setBookingCancelledOrRejectionView(info)
                    }
                }

            }

            requireView().findViewById<CustomTextView>(R.id.tvPatientName).text = patient?.name

            val distanceOrCentreText: String? = location?.formattedAddress
            // A home appointment shows only the address. A centre visit shows cecTitle, a space, a
            // line break and then the address.
            requireView().findViewById<CustomTextView>(R.id.tvLocationDetail).text =
                if (orderDetail.isHomeAppointment) distanceOrCentreText else cecTitle + " \n" + distanceOrCentreText

            val tvBookingDate = requireView().findViewById<CustomTextView>(R.id.tvBookingDate)
            // Walk-in orders show only the slot date. Other orders add the day and time on a
            // second line.
            if (orderDetail.medium == "Walkin") {
                tvBookingDate.text = bookingSlotDate
            } else {
                tvBookingDate.text = bookingSlotDate + "\n" + bookingSlotDayAndTime
            }
            orderDetailAdapter?.updateList(testsAndPackages)


            orderDetail.totalAmount?.value?.let { priceAmount ->

                requireView().findViewById<CustomTextView>(R.id.tvOrderSuccessAmount).text =
                    String.format(
                        getString(R.string.holder_price),
                        Utils.getPriceUnit(activity, orderDetail.totalAmount?.unit),
                        Utils.formatAmount(priceAmount.toDouble())
                    )
            }

            // Non-cancellable orders hide both buttons, and the reschedule check below can turn
            // reschedule back on. Example: canBeCancelled false with canBeRescheduled true leaves
            // only reschedule visible. A cancellable but non-reschedulable order leaves the
            // reschedule button's visibility unchanged.
            if (orderDetail.canBeCancelled) {
                requireView().findViewById<CustomButton>(R.id.btnCancelBooking)
                    .setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<CustomButton>(R.id.btnRescheduleBooking)
                    .setVisibility(View.GONE)
                requireView().findViewById<CustomButton>(R.id.btnCancelBooking)
                    .setVisibility(View.GONE)
            }

            if (orderDetail.canBeRescheduled) {
                requireView().findViewById<CustomButton>(R.id.btnRescheduleBooking)
                    .setVisibility(View.VISIBLE)
            }
            // Feedback is requested on every render, and the content is then revealed, which ends
            // the INVISIBLE state set during fetching.
            getOrderFeedbackAndUpdateFeedbackUI()
            requireView().findViewById<LinearLayout>(R.id.viewContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Renderer for the statuses before collection. Paid orders get the paid label and view_invoice
     * on the left button, and unpaid orders get the amount due and pay_now. Home visits hide the
     * right button and describe the phlebotomist. Centre visits put at_centre on the right button.
     * The paid branch does not change the visibility of the amount lines.
     */
    private fun updateOrderStatusRecievedUI() {


        if (orderDetail != null) {
            if (orderDetail!!.isPaidOrder) {
                requireView().findViewById<CustomTextView>(R.id.tvPaidtext).text = getString(R.string.paid_amount)

                orderDetail?.totalAmount?.value?.let { priceAmount ->
                    requireView().findViewById<CustomTextView>(R.id.tvPaidAmount).text =
                        String.format(
                            getString(R.string.holder_price),
                            Utils.getPriceUnit(activity, orderDetail!!.totalAmount?.unit),
                            Utils.formatAmount(priceAmount.toDouble())
                        )
                }

                requireView().findViewById<CustomTextView>(R.id.btnBookingLeft).text =
                    getString(R.string.view_invoice)
                requireView().findViewById<CustomTextView>(R.id.btnBookingLeft).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<CustomTextView>(R.id.tvPaidtext).text = getString(R.string.amount_tobe_paid)

                orderDetail?.totalAmount?.value?.let { priceAmount ->
                    requireView().findViewById<CustomTextView>(R.id.tvPaidAmount).text =
                        String.format(
                            getString(R.string.holder_price),
                            Utils.getPriceUnit(activity, orderDetail!!.totalAmount?.unit),
                            Utils.formatAmount(priceAmount.toDouble())
                        )
                }

                requireView().findViewById<CustomTextView>(R.id.tvPaidtext).visibility = View.VISIBLE
                requireView().findViewById<CustomTextView>(R.id.tvPaidAmount).visibility =
                    View.VISIBLE

                requireView().findViewById<CustomTextView>(R.id.btnBookingLeft).text =
                    getString(R.string.pay_now)
                requireView().findViewById<CustomTextView>(R.id.btnBookingLeft).visibility =
                    View.VISIBLE
            }

            if (orderDetail!!.isHomeAppointment) {

                requireView().findViewById<CustomTextView>(R.id.btnBookingRight).visibility =
                    View.GONE
                // Once the phlebotomist has arrived, the status line is hidden and the OTP is
                // shown instead.
                if ("phlebotomist reached" == orderDetail?.displayStatus?.key) {
                    requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo).visibility = View.GONE
                    updatePhleboUI()
                } else {
                    when (orderDetail?.displayStatus?.key) {
                        "phlebotomist on the way" -> {
                            // The assignee name is passed as both format arguments of
                            // text_phlebo_on_way.
                            requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo).text =
                                getString(
                                    R.string.text_phlebo_on_way,
                                    orderDetail?.firstPickup?.assignee?.name, orderDetail?.firstPickup?.assignee?.name
                                )
                            updatePhleboUI()
                        }
                        "phlebotomist assigned" -> {
                            requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo).text =
                                getString(
                                    R.string.text_phlebo_assigned,
                                    orderDetail?.firstPickup?.assignee?.name
                                )
                            updatePhleboUI()
                        }
                        "received" -> {

                            requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo).text =
                                getString(R.string.text_phlebo_assigned_shorlty)
                        }
                    }
                    // The when above covers all three keys that the dispatcher routes here other
                    // than phlebotomist reached, so every one of them ends with a visible status
                    // line.
                    requireView().findViewById<CustomTextView>(R.id.tvBookingStatusInfo).visibility =
                        View.VISIBLE
                }
            } else {
                requireView().findViewById<CustomTextView>(R.id.btnBookingRight)?.text =
                    getString(R.string.at_centre)
                requireView().findViewById<CustomTextView>(R.id.btnBookingRight).visibility =
                    View.VISIBLE
            }
            requireView().findViewById<LinearLayout>(R.id.viewBookingconfirmed).visibility =
                View.VISIBLE
        }
    }

    /**
     * Shows the order's OTP. The call button is hidden once the phlebotomist has arrived and shown
     * in every other status that reaches here.
     */
    private fun updatePhleboUI() {
        requireView().findViewById<CustomTextView>(R.id.tvOTPPhlebo).visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvOTPPhlebo).text =
            "OTP: ${orderDetail?.otp}"

        if ("phlebotomist reached" == orderDetail?.displayStatus?.key) {
            requireView().findViewById<ImageButton>(R.id.imgBtnCallPhlebo).visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.imgBtnCallPhlebo).visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing without an orderId. The order JSON is written into this fragment's own
     * arguments bundle, and that same bundle is handed to the cancel sheet. With no arguments
     * nothing is written and the cancel sheet receives null.
     */
    private fun cancelOrder() {

        if (TextUtils.isNotEmpty(orderId)) {
            arguments?.putString("argExtraObject", JsonUtils.jsonify(orderDetail))
            val cancelOrderBottomSheetDialog = OrderCancelBottomSheet.newInstance(arguments)
            cancelOrderBottomSheetDialog.setOrderCancellationListener(object :
                OrderCancelBottomSheet.OrderCancellationListener {
                // Only the exact status "cancelled" triggers a refetch. Any other value shows the
                // failure toast and leaves the display unchanged.
                override fun onOrderCancelled(cancellationStatus: String) {
                    if (cancellationStatus == "cancelled") {
                        getOrderDetailsAndUpdateUI()
                        Toast.makeText(context, "Order Cancelled Successfully", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        Toast.makeText(context, "Cancellation failed!", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            Utils.showBottomSheet(
                cancelOrderBottomSheetDialog,
                fragmentManager,
                RequestFragment.FRAG_CANCEL_ORDER
            )
        }
    }

    /**
     * Fetches ratings only after phlebo or booking feedback has been submitted. Each rating above
     * zero shows its smiley row; otherwise that row is hidden. This method only ever makes
     * clOrderFeedback visible, never hides it.
     */
    private fun getOrderFeedbackAndUpdateFeedbackUI() {
        orderDetail?.feedback?.let { feedback ->
            if (feedback.phlebo?.submitted == true || feedback.booking?.submitted == true) {
                requireView().findViewById<View>(R.id.loader)?.visibility = View.VISIBLE
                val orderId = this.orderId
                if (orderId != null) {
                    testOrderViewModel?.getOrderFeedback(orderId)?.observe(this,
                        object : Observer<OrderFeedbackResponse> {
                            override fun onChanged(response: OrderFeedbackResponse?) {
                                response?.run {
                                    val phleboRating = result?.phleborating
                                    val overallRating = result?.rating
                                    if (phleboRating != null && phleboRating > 0) {
                                        requireView().findViewById<ConstraintLayout>(R.id.clOrderFeedback)
                                            ?.visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.viewSampleCollectionFeedback)
                                            ?.visibility = View.VISIBLE
                                        // result is non-null here because phleboRating was read
                                        // from it and passed the null check; the same holds for
                                        // overallRating below.
                                        val drawableSmiley: Int =
                                            result!!.getDrawableSmileyResourceIdForFeedbackRating(
                                                phleboRating
                                            )
                                        requireView().findViewById<ImageView>(R.id.ivSampleCollectionFeedback)
                                            ?.background = resources.getDrawable(drawableSmiley)
                                    } else {
                                        requireView().findViewById<LinearLayout>(R.id.viewSampleCollectionFeedback)
                                            ?.visibility = View.GONE
                                    }
                                    if (overallRating != null && overallRating > 0) {
                                        requireView().findViewById<ConstraintLayout>(R.id.clOrderFeedback)
                                            ?.visibility = View.VISIBLE
                                        requireView().findViewById<LinearLayout>(R.id.viewOverallFeedback)
                                            ?.visibility = View.VISIBLE
                                        val drawableSmiley: Int =
                                            result!!.getDrawableSmileyResourceIdForFeedbackRating(
                                                overallRating
                                            )
                                        requireView().findViewById<ImageView>(R.id.ivBookingCompletedFeedback)
                                            ?.background = resources.getDrawable(drawableSmiley)
                                    } else {
                                        requireView().findViewById<LinearLayout>(R.id.viewOverallFeedback)
                                            ?.visibility = View.GONE
                                    }
                                }
                                // The loader is hidden for every response, including a null one.
                                requireView().findViewById<View>(R.id.loader)?.visibility = View.GONE
                            }
                        })
                }
            }
        }
    }

    /**
     * Sends only orderId to the reschedule sheet. On success the returned detail replaces the
     * snapshot and is rendered without a refetch; on failure the display is left as it is.
     */
    private fun openRescheduleBottomSheet() {

        val args = Bundle()
        args.putString("orderId", orderId)
        val rescheduleOrderBottomSheetDialog = RescheduleOrderBottomSheet.newInstance(args)
        rescheduleOrderBottomSheetDialog.setRescheduleOrderListener(object :
            RescheduleOrderBottomSheet.RescheduleOrderListener {
            override fun onOrderRescheduleSuccess(detail: OrderDetail) {
                orderDetail = detail
                showBookingOrderDetails(orderDetail)
            }

            override fun onOrderRescheduleFailure() {}
        })
        Utils.showBottomSheet(
            rescheduleOrderBottomSheetDialog,
            fragmentManager,
            RequestFragment.FRAG_RESCHEDULE_ORDER
        )
    }

    /**
     * The listener is replaced, not added to; the latest caller receives onDismiss.
     */
    fun setOrderOptionSelectionListener(listener: OrderOptionSelectionListener) {
        this.listener = listener
    }

    /**
     * Opens the feedback sheet with the order id, an "ID:"-prefixed short id and the feedback
     * type. Only a true result triggers a refetch and the toast.
     */
    private fun showFeedbackDialog() {

        val orderFeedbackBottomSheet = FeedbackBottomSheetDialog.newInstance(Bundle().apply {
            putString("orderId", orderId)
            putString("shortOrderId", "ID:" + orderDetail?.shortId)
            putSerializable("feedbackType", orderDetail?.orderFeedbackType)
        })
        orderFeedbackBottomSheet.setOnFeedbackSubmittedListener(object :
            FeedbackBottomSheetDialog.OnFeedbackSubmittedListner {
            override fun onFeedbackSubmitted(feedbackStatus: Boolean) {
                if (feedbackStatus) {
                    getOrderDetailsAndUpdateUI()
                    Toast.makeText(
                        context,
                        "Feedback submitted",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        Utils.showBottomSheet(
            orderFeedbackBottomSheet,
            fragmentManager,
            RequestFragment.FRAG_FEEDBACK_ORDER
        )
    }

    /**
     * Launches ProfileActivity with the request code, the order id under argExtra1 and the
     * view_reports label as extras.
     */
    private fun goToProfileActivity(fragReqCode: Int) {
        val args = Intent(activity, ProfileActivity::class.java)
        args.putExtra("reqReqFragment", fragReqCode)
        args.putExtra("argExtra1", orderId)
        args.putExtra("viewReports", getString(R.string.view_reports))
        startActivity(args)
    }

    /**
     * Inside ProfileActivity the sheet closes and the host switches to the report fragment. This
     * path casts the activity to BaseFragmentActivity. Elsewhere ProfileActivity is launched with
     * the same order id and label.
     */
    private fun getOrderReport() {

        if (activity is ProfileActivity) {
            dismiss()
            val data = Bundle()
            data.putString("argExtra1", orderId)
            data.putString("viewReports", getString(R.string.view_reports))
            (activity as BaseFragmentActivity).onFragmentSelected(
                RequestFragment.FRAG_MY_REPORT,
                data
            )
        } else {
            goToProfileActivity(RequestFragment.FRAG_MY_REPORT)
            activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
        }
    }

    /**
     * The number is stored before the request so it can be dialled after the grant; request code 9
     * routes the result back here.
     */
    private fun checkCallPermission(phoneNumber: String) {
        val myRuntimePermissions = MyRuntimePermissions(activity)
        val missingPermissions =
            myRuntimePermissions.checkMissingPermissions(RuntimePermissionsConstants.PHONE_CALL_PERMISSIONS)
        if (missingPermissions?.isNotEmpty() == true) {
            pendingCallNumber = phoneNumber
            requestPermissions(
                myRuntimePermissions.getMissingPermissions(missingPermissions),
                9
            )
        } else {
            callContact(phoneNumber)
        }
    }

    /**
     * Both branches walk the results from the last index down to 0; for example, size 2 checks
     * index 1 and then index 0. Any denial shows a toast and returns. Code 2 resumes the invoice
     * download, and code 9 dials the stored number.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2 -> {
                var i = permissions.size
                while (--i >= 0) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Utils.showErrorToast(
                            activity,
                            getString(R.string.error_msg_storage_permission)
                        )
                        return
                    }
                }
                downloadInvoice()
            }
            9 -> {
                var i = permissions.size
                while (--i >= 0) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Utils.showErrorToast(
                            activity,
                            getString(R.string.error_msg_call_permission)
                        )
                        return
                    }
                }
                // An empty result array, which can come from an interrupted request, skips the
                // call; the stored number is cleared either way. A denial returns earlier and
                // leaves the number set until the next request overwrites it.
                pendingCallNumber?.takeIf { grantResults.isNotEmpty() }?.let { callContact(it) }
                pendingCallNumber = null
            }
        }
    }

    private fun callContact(phoneNumber: String) {
        // ACTION_CALL dials without showing the dialer, which is why every call goes through the
        // phone-call permission check first.
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:$phoneNumber")
        startActivity(callIntent)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The host is told before the framework tears the dialog down.
        listener?.onDismiss()
        super.onDismiss(dialog)
    }

    /**
     * Host callback set through setOrderOptionSelectionListener; this class calls only onDismiss
     * on it.
     */
    interface OrderOptionSelectionListener {
        fun onOrderCancelSelected(detail: Any?)
        fun onDismiss()
    }

    companion object {

        /**
         * The bundle should carry the order id under argExtraObjectNotification or argExtra1.
         * cancelOrder later adds to this same bundle.
         */
        fun newInstance(args: Bundle?): OrderDetailBottomSheet {
            val fragment = OrderDetailBottomSheet()
            fragment.arguments = args
            return fragment
        }
    }
}
