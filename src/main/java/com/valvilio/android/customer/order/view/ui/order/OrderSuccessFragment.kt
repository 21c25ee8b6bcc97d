/*
 * Shows the confirmation screen after an order is placed. The order id is read from the arguments,
 * the view model is asked to clear the cart on the server and to load the order's details, and an
 * intro animation plays on the success image before the summary is revealed. A global layout
 * listener starts that animation only once the image has a measured width, and the end of the
 * animation reveals the detail layout. Loaded details fill the text views, the item list and the
 * cancel and reschedule buttons, and the reschedule and cancel bottom sheets feed their results
 * back into the same views.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.DividerItemDecorator
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse
import com.valvilio.android.customer.order.view.adapter.payment.OrderDetailAdapter
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.AnimatorUtil
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

/**
 * The fragment is its own layout listener and its own click listener, so one onClick serves the
 * close, cancel and reschedule controls.
 */
class OrderSuccessFragment : BaseOrderFragment(), ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    /**
     * Starts as the id from the arguments and is replaced by the loaded detail's id in
     * showOrderDetail; both bottom sheets read it.
     */
    var orderId: String? = null
    /**
     * Holds the last loaded or rescheduled detail; cancelOrder does nothing while it is null.
     */
    var orderDetail: OrderDetail? = null

    // Set once the server acknowledged clearing the cart
    private var cartCleared = false

    /**
     * Stays null when there is no activity at setup, and then the list gets no adapter and
     * updateList calls are skipped.
     */
    private var orderSummaryAdapter: OrderDetailAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_success, container, false)
    }

    /**
     * Closing finishes the activity at once only if a clear was already acknowledged. Otherwise a
     * new clear request is sent, and the activity finishes when that request is acknowledged.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivOrderSuccessClose -> {
                if (cartCleared) {
                    activity?.finish()
                } else {
                    clearCart(true)
                }
            }
            R.id.btnRescheduleBooking -> openRescheduleBottomSheet()
            R.id.btnCancelBooking -> this.cancelOrder()
        }
    }

    /**
     * The order id travels under the "argExtraObject" key; with no bundle or no key, orderId stays
     * null and initComponents loads no details.
     */
    override fun extractData() {
        val bundle = arguments
        if (bundle != null && bundle.containsKey("argExtraObject")) {
            this.orderId = bundle.getString("argExtraObject")
        }
    }

    /**
     * Needs orderId to be set before it runs, because the detail request below is made only when
     * the id is non-empty.
     */
    override fun initComponents() {
        val imageView = requireView().findViewById<ImageView>(R.id.ivOrderSuccess)
        val vto = imageView.viewTreeObserver
        // Stays registered until onGlobalLayout sees a non-zero width, so the animation starts
        // once and only after the image is measured.
        vto.addOnGlobalLayoutListener(this)
        requireView().findViewById<ImageView>(R.id.ivOrderSuccessClose).setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnCancelBooking).setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnRescheduleBooking).setOnClickListener(this)
        orderSummaryAdapter = activity?.let { OrderDetailAdapter(it) }
        val layoutManager = LinearLayoutManager(activity)
        val rvOrderSuccessSummary =
            requireView().findViewById<RecyclerView>(R.id.rvOrderSuccessSummary)
        rvOrderSuccessSummary.layoutManager = layoutManager
        // The divider is added only when both the activity and the drawable are available;
        // otherwise the list has no separators.
        activity?.let { it ->
            val dividerItem = ContextCompat.getDrawable(it, R.drawable.drawable_line_grey)
            dividerItem?.let {
                val itemDecoration = DividerItemDecorator(it)
                requireView().findViewById<RecyclerView>(R.id.rvOrderSuccessSummary)
                    .addItemDecoration(itemDecoration)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvOrderSuccessSummary)
            .overScrollMode = View.OVER_SCROLL_NEVER
        requireView().findViewById<RecyclerView>(R.id.rvOrderSuccessSummary).adapter =
            orderSummaryAdapter
        requireView().findViewById<RecyclerView>(R.id.rvOrderSuccessSummary).isNestedScrollingEnabled =
            false

        // The view model is scoped to this fragment, so the clear and detail requests below share
        // one instance.
        testOrderViewModel = ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
        // The cart clear is requested as soon as the screen is set up, without dismissing, so a
        // later close can finish directly.
        clearCart(false)
        if (TextUtils.isNotEmpty(this.orderId)) {
            testOrderViewModel?.getOrderDetails(this.orderId!!)?.observe(this,
                object : Observer<OrderDetailResponse> {
                    override fun onChanged(orderDetailResponse: OrderDetailResponse?) {
                        // A response without a result, or a null response, leaves orderDetail
                        // unchanged and only shows the general error toast.
                        if (orderDetailResponse?.result != null) {
                            this@OrderSuccessFragment.orderDetail = orderDetailResponse.result
                            this@OrderSuccessFragment.showOrderDetail(this@OrderSuccessFragment.orderDetail!!)
                        } else {
                            Utils.showErrorToast(
                                context,
                                getString(
                                    R.string.error_general
                                )
                            )
                        }
                    }
                })
        }
    }

    /**
     * Any non-null Boolean counts as acknowledgement, so a false value still sets cartCleared and
     * can finish the activity. Each call registers a new observer on whatever LiveData the view
     * model returns.
     */
    private fun clearCart(shouldDismiss: Boolean) {
        testOrderViewModel?.clearCartFromServer()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(acknowledged: Boolean?) {
                if (acknowledged != null) {
                    cartCleared = true
                    if (shouldDismiss) {
                        activity?.finish()
                    }
                }

            }
        })
        // Runs right after the observer is registered, without waiting for the server's answer.
        testOrderViewModel?.resetInProcessOrderDetails()
    }

    private fun showOrderDetail(orderDetail: OrderDetail) {
        // The id is taken from the detail so that later reschedule and cancel calls use the
        // server's id.
        this.orderId = orderDetail.id
        requireView().findViewById<CustomTextView>(R.id.tvOrderID).text = orderDetail.shortId

        // The extension equals is null-safe, so a missing status shows the order summary heading.
        if (orderDetail.order_status.equals("cancelled")) {
            requireView().findViewById<CustomTextView>(R.id.tvOrderSuccessHeading).text =
                getString(R.string.booking_cancelled)
        } else {
            requireView().findViewById<CustomTextView>(R.id.tvOrderSuccessHeading).text =
                getString(R.string.order_summary)
        }

        requireView().findViewById<CustomTextView>(R.id.tvPatientName).text =
            orderDetail.patient?.name

        // Home appointments are labelled "Home"; otherwise the centre title is used and may be
        // null.
        val cecAddress =
            if (orderDetail.isHomeAppointment) "Home" else orderDetail.cecTitle

        val address = orderDetail.location?.formattedAddress


        // Null parts become empty strings. For example, "Home" with no address gives "Home \n",
        // and a null title with address "A" gives " \nA".
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetail).text =
            "${cecAddress ?: ""} \n${address ?: ""}"

        // Walk-in orders show only the slot date; any other medium adds a second line with the day
        // and time.
        if (orderDetail.medium.equals("Walkin")) {
            requireView().findViewById<CustomTextView>(R.id.tvBookingDate).text =
                orderDetail.bookingSlotDate
        } else {
            requireView().findViewById<CustomTextView>(R.id.tvBookingDate).text =
                "${orderDetail.bookingSlotDate}\n${orderDetail.bookingSlotDayAndTime}"
        }

        orderSummaryAdapter?.updateList(orderDetail.testsAndPackages)

        // The amount view is filled only when a value is present. The holder_price pattern
        // receives the unit text and the formatted value.
        orderDetail.totalAmount?.value?.let {
            requireView().findViewById<CustomTextView>(R.id.tvOrderSuccessAmount).text =
                String.format(
                    getString(R.string.holder_price),
                    Utils.getPriceUnit(
                        activity,
                        orderDetail.totalAmount?.unit
                    ),
                    Utils.formatAmount(it)
                )
        }
        // Visibility is decided in two steps. A non-cancellable order hides both buttons, and then
        // a reschedulable order shows reschedule again. For example, canBeCancelled false with
        // canBeRescheduled true gives a hidden cancel button and a visible reschedule button. When
        // the order is cancellable but not reschedulable, reschedule keeps its current visibility.
        if (orderDetail.canBeCancelled) {
            requireView().findViewById<CustomButton>(R.id.btnCancelBooking).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<CustomButton>(R.id.btnRescheduleBooking).visibility =
                View.GONE
            requireView().findViewById<CustomButton>(R.id.btnCancelBooking).visibility =
                View.GONE
        }

        if (orderDetail.canBeRescheduled) {
            requireView().findViewById<CustomButton>(R.id.btnRescheduleBooking).visibility =
                View.VISIBLE
        }
    }

    override fun onGlobalLayout() {
        // Width is 0 before the first measure pass, so earlier layout callbacks are ignored and
        // the listener stays attached.
        if ((requireView().findViewById<ImageView>(R.id.ivOrderSuccess)?.width ?: 0) != 0) {
            startAnimation()
            requireView().findViewById<ImageView>(R.id.ivOrderSuccess)?.viewTreeObserver?.removeOnGlobalLayoutListener(
                this
            )
        }
    }

    /**
     * The outer set plays, in order: the image pop, the message fade-in, the message fade-out, and
     * then the colour, scale and move together. Setting the outer set's duration to 1000 gives
     * every step 1000 ms, which overrides the 300 and 500 passed in below.
     */
    private fun startAnimation() {
        val imgAnimation = animateSuccessImage(requireView().findViewById(R.id.ivOrderSuccess))
        val message =
            AnimatorUtil().fadeIn(requireView().findViewById(R.id.tvOrderSuccessMessage), 300)
        val translateXY = translateXY(requireView().findViewById(R.id.ivOrderSuccess))
        val scale = AnimatorUtil().scale(
            requireView().findViewById(R.id.ivOrderSuccess),
            300,
            1f,
            0.5f
        )
        scale.interpolator = DecelerateInterpolator()
        val messageGone = fadeOut(requireView().findViewById(R.id.tvOrderSuccessMessage))
        // Without an activity this is null, and the parallel set then holds only the scale and the
        // move.
        val colorAnimator = activity?.let { ContextCompat.getColor(it, R.color.colorWhite) }?.let {
            AnimatorUtil().changeColor(
                requireView().findViewById(R.id.clOrderSuccessContainer), it,
                ContextCompat.getColor(activity!!, R.color.colorGreyVeryLight), 500
            )
        }

        val parallelAnimatorSet = AnimatorSet()
        parallelAnimatorSet.playTogether(colorAnimator, scale, translateXY)
        parallelAnimatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // The set can finish after the fragment is detached, and requireView would then
                // throw.
                if (isAdded) {
                    requireView().findViewById<ImageView>(R.id.ivOrderSuccess)?.visibility =
                        View.GONE
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })

        val animatorSet = AnimatorSet()
        animatorSet.playSequentially(imgAnimation, message, messageGone, parallelAnimatorSet)
        animatorSet.duration = 1000
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // The summary is revealed only after the whole sequence ends, including the
                // parallel step.
                showDetailLayout()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animatorSet.start()
    }

    private fun showDetailLayout() {
        // Guards against the sequence ending after the fragment left its activity.
        if (isAdded) {
            requireView().findViewById<View>(R.id.clOrderSummaryDetail).visibility = View.VISIBLE
            val detailList = AnimatorUtil().translateUpFadeInMultiple(
                72f, 500, 150,
                requireView().findViewById(R.id.tvOrderSuccessHeading),
                requireView().findViewById(R.id.tvOrderID),
                requireView().findViewById(R.id.btnCancelBooking)
            )
            // All returned animators start at the same moment; a null entry is skipped.
            for (anim in detailList) {
                anim?.start()
            }
            AnimatorUtil().fadeIn(requireView().findViewById(R.id.ivOrderSuccessClose), 500)
                .start()
        }
    }

    /**
     * No duration is set here, so the value comes from the enclosing set.
     */
    private fun fadeOut(view: View): ObjectAnimator {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f)
    }

    /**
     * Rotation from 45 to 0 degrees and growth from nothing to full size run together to make the
     * image pop in.
     */
    private fun animateSuccessImage(view: View): AnimatorSet? {
        val rotation = rotateOvershoot(view)
        val scale = scaleOvershoot(view)
        val set = AnimatorSet()
        set.playTogether(rotation, scale)

        return set
    }

    private fun rotateOvershoot(view: View): ObjectAnimator? {
        val rotation = ObjectAnimator.ofFloat(view, View.ROTATION, 45f, 0f)
        // A tension of 2 makes the rotation swing past 0 before it settles.
        val interpolator = OvershootInterpolator(2f)
        rotation.interpolator = interpolator
        return rotation
    }

    private fun scaleOvershoot(view: View): AnimatorSet? {
        val scalex = ObjectAnimator.ofFloat(view, View.SCALE_X, 0f, 1f)
        val scaley = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f)
        val scale = AnimatorSet()
        scale.playTogether(scalex, scaley)
        val interpolator = OvershootInterpolator(2f)
        // An interpolator set on an AnimatorSet is applied to its child animations, so both axes
        // overshoot together.
        scale.interpolator = interpolator
        return scale
    }


    private fun translateXY(view: View): AnimatorSet? {
        // Offsets equal to minus the view's left and top move it to its parent's top-left corner.
        // For example, left 200 and top 80 end at translations -200 and -80. The values are read
        // when the animator is built, which is after layout.
        val transX = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -view.left.toFloat())
        val transY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -view.top.toFloat())
        val translate = AnimatorSet()
        translate.playTogether(transX, transY)
        val interpolator = DecelerateInterpolator()
        translate.interpolator = interpolator
        return translate
    }

    /**
     * A successful reschedule replaces the stored detail and redraws every field and button from
     * it; a failure changes nothing.
     */
    private fun openRescheduleBottomSheet() {
        val args = Bundle()
        args.putString("orderId", this.orderId)
        val sheet = RescheduleOrderBottomSheet.newInstance(args)
        sheet.setRescheduleOrderListener(object :
            RescheduleOrderBottomSheet.RescheduleOrderListener {
            override fun onOrderRescheduleSuccess(orderDetail: OrderDetail) {
                this@OrderSuccessFragment.orderDetail = orderDetail
                this@OrderSuccessFragment.showOrderDetail(this@OrderSuccessFragment.orderDetail!!)
            }

            override fun onOrderRescheduleFailure() {
            }
        })
        Utils.showBottomSheet(sheet, fragmentManager, RequestFragment.FRAG_RESCHEDULE_ORDER)
    }

    private fun cancelOrder() {
        // The cancel click is ignored until an id and a loaded detail both exist.
        if (TextUtils.isNotEmpty(this.orderId) && orderDetail != null) {
            // A copy of the arguments carries the serialized order detail to the sheet, so the
            // id stored in this fragment's arguments is kept.
            val sheetArgs = arguments?.let { Bundle(it) } ?: Bundle()
            // Overwrites the id under the same key in the copy only, so the sheet receives the
            // JSON of the detail instead.
            sheetArgs.putString("argExtraObject", JsonUtils.jsonify(orderDetail))
            val sheet = OrderCancelBottomSheet.newInstance(sheetArgs)
            sheet.setOrderCancellationListener(object :
                OrderCancelBottomSheet.OrderCancellationListener {
                override fun onOrderCancelled(cancellationStatus: String) {
                    // Only the exact status "cancelled" hides both buttons and switches the
                    // heading. The stored orderDetail is not updated here.
                    if (cancellationStatus == "cancelled") {
                        requireView().findViewById<CustomButton>(R.id.btnRescheduleBooking).visibility =
                            View.GONE
                        requireView().findViewById<CustomButton>(R.id.btnCancelBooking).visibility =
                            View.GONE
                        requireView().findViewById<CustomTextView>(R.id.tvOrderSuccessHeading).text =
                            getString(R.string.booking_cancelled)
                        Toast.makeText(
                            context, "Order Cancelled Successfully",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        Toast.makeText(context, "Cancellation failed!", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            Utils.showBottomSheet(
                sheet,
                fragmentManager,
                RequestFragment.FRAG_CANCEL_ORDER
            )
        }
    }

    companion object {
        /**
         * The caller's bundle becomes the arguments as given, and extractData expects the order id
         * under "argExtraObject".
         */
        fun newInstance(args: Bundle?): OrderSuccessFragment {
            val orderSuccessFragment = OrderSuccessFragment()
            orderSuccessFragment.arguments = args
            return orderSuccessFragment
        }
    }
}
