/*
 * Shows a list of OrderDetail entries as fixed-width cards and turns taps on them into Bundles
 * passed to an AdapterResponseListener. updateList and updateItem fill orderList. onBindViewHolder
 * hides every optional view and stores the row position in one Bundle, which becomes the tag of
 * the card and of its three buttons. setBookingDetails then picks a helper by the order's
 * displayStatus key, and that helper shows only the views the state needs. onClick chooses its
 * action by comparing the tapped button's label with the string resources the helpers wrote, so a
 * label and its action must change together.
 */
package com.valvilio.android.customer.home.view.adapter

import android.content.Context
import android.graphics.ColorMatrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.constants.ActionAdapter
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.utils.ScreenUtils
import com.valvilio.android.customer.utils.Utils

/**
 * The adapter is its own View.OnClickListener, so a single onClick serves the card body and all
 * buttons of every row. It tells rows apart only through the tag Bundle.
 */
class HomeCardAppointmentAdapter(
    private val context: Context,
    private var adapterResponseListener: AdapterResponseListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener, ActionAdapter {

    /**
     * Stays null until updateList is first called; while it is null, getItemCount reports 0.
     */
    private var orderList: MutableList<OrderDetail>? = null


    /**
     * Replaces the whole list and redraws every row. toMutableList builds a new list, so later
     * changes to the caller's list do not reach the adapter.
     */
    fun updateList(list: List<OrderDetail>) {
        orderList = list.toMutableList()
        notifyDataSetChanged()
    }

    fun updateItem(position: Int, orderDetail: OrderDetail) {
        // This replaces the entry at position. position must be within 0 until size, and
        // nothing happens while orderList is null.
        orderList?.set(position, orderDetail)
        // Rebinding this row makes onBindViewHolder build a fresh tag Bundle for it, which drops
        // any extras that onClick had added to the old one.
        notifyItemChanged(position)
    }

    /**
     * Every card gets the same width: the screen width minus 50dp. For example, on a 1080 px wide
     * screen where 50dp converts to 150 px, each card is 930 px wide.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(50f, context)
        val view = LayoutInflater.from(context).inflate(R.layout.item_homecard_order, parent, false)
        val params = view.layoutParams as RecyclerView.LayoutParams
        params.width = viewWidth
        view.layoutParams = params
        var viewHolder = BookedViewHolder(view)
        // The listener is attached once per holder. What a click means is decided later, from the
        // tag and text that each bind writes.
        viewHolder.view.setOnClickListener(this)

        viewHolder.btnLeft.setOnClickListener(this)
        viewHolder.btnRight.setOnClickListener(this)
        viewHolder.imgBtn.setOnClickListener(this)

        val matrix = ColorMatrix()
        matrix.setSaturation(0f)

        return viewHolder
    }


    /**
     * Each bind creates a new Bundle holding only the row position under "argExtra1". The same
     * instance is used as the tag of the card body and of all three buttons, so a key put on one
     * view's tag is seen by all of them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bundle = Bundle()
        bundle.putInt("argExtra1", position)
        holder.setIsRecyclable(false)

        when (holder) {

            is BookedViewHolder -> {
                holder.view.tag = bundle
                holder.btnLeft.tag = bundle
                holder.btnRight.tag = bundle
                holder.imgBtn.tag = bundle

                // Every optional view is reset to GONE before setBookingDetails runs. A held-over
                // view from an earlier order would otherwise stay visible, because each helper
                // only switches on what its status needs.
                holder.tvPhlebo.visibility = View.GONE
                holder.tvTests.visibility = View.GONE
                holder.tvReports.visibility = View.GONE
                holder.tvBookingCenter.visibility = View.GONE
                holder.tvBookingTimeSlot.visibility = View.GONE
                holder.viewBookingInfo.visibility = View.GONE
                holder.viewBooking.visibility = View.GONE

                holder.btnLeft.visibility = View.GONE
                holder.btnRight.visibility = View.GONE
                holder.imgBtn.visibility = View.GONE

                holder.tvOTPHomeCollection.visibility = View.GONE

                holder.viewRoomAssigned.visibility = View.GONE
                holder.tvRoomNo.visibility = View.GONE



                // The position must lie within orderList, which holds because getItemCount reports
                // its size.
                setBookingDetails(holder, orderList!![position])
            }

        }
    }

    override fun getItemCount(): Int {
        return orderList?.size ?: 0
    }

    /**
     * Every clickable view must carry the Bundle tag set in onBindViewHolder, or the cast below
     * fails. The "argExtra1" integer in that tag is the index used to look up the order.
     */
    override fun onClick(view: View?) {
        if (view == null) return
        val bundle = view.tag as Bundle
        when (view.id) {
            // The label was written by setHomeAppointmentView or updateLeftViewDetailsUI, and the
            // action follows from it. Pay Now puts "review_order" and the order id into the shared
            // tag Bundle and sends that same Bundle. View Details sends a copy instead.
            R.id.btnLeft -> {
                val btnText = (view as TextView).text
                if (btnText == context.getString(R.string.pay_now)) {
                    bundle.putString("argExtra2", "review_order")
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    bundle.putString("orderId", detail?.id)
                    adapterResponseListener.onAdapterResponded(bundle)

                } else if (btnText == context.getString(R.string.view_details)) {
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    if (detail != null) {
                        // A copy of the tag Bundle is sent with "argExtra1" set to the order id
                        // string, so the row position in the shared tag Bundle stays intact.
                        val bundleTemp = Bundle(bundle)
                        bundleTemp.putString("argExtra1", detail.id)
                        bundleTemp.putString("argExtra2", "card_detail")
                        adapterResponseListener.onAdapterResponded(bundleTemp)
                    }
                }
            }
            // This branch works like btnLeft: the label set by setCenterAppointmentView,
            // setRateYourExperieceButtonUI or the report states selects the "argExtra2" action.
            // Each action is written into the shared tag Bundle together with "orderId", and it
            // stays there until the row is rebound.
            R.id.btnRight -> {
                val btnText = (view as TextView).text
                if (btnText == context.getString(R.string.at_centre)) {
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    bundle.putString("orderId", detail?.id)
                    bundle.putString("argExtra2", "iam_at_center")
                    adapterResponseListener.onAdapterResponded(bundle)
                    return
                } else if (btnText == context.getString(R.string.view_reports)) {
                    bundle.putString("argExtra2", "action_view_reports")
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    bundle.putString("orderId", detail?.id)
                    adapterResponseListener.onAdapterResponded(bundle)
                    return
                } else if (btnText == context.getString(R.string.review_and_pay)) {
                    bundle.putString("argExtra2", "review_order")
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    bundle.putString("orderId", detail?.id)
                    adapterResponseListener.onAdapterResponded(bundle)
                    return
                } else if (btnText == context.getString(R.string.rate_ur_exp)) {
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    bundle.putString("argExtra2", "rate_your_experience")
                    bundle.putString("orderId", detail?.id)
                    // The short id gets an "ID:" prefix. For example, shortId ABC12 is sent as
                    // ID:ABC12.
                    bundle.putString("shortOrderId", "ID:" + detail?.shortId)
                    bundle.putSerializable("feedbackType", detail?.orderFeedbackType)
                    adapterResponseListener.onAdapterResponded(bundle)
                    return
                } else if (btnText == context.getString(R.string.generate_token_otp)) {
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    bundle.putString("orderId", detail?.id)
                    bundle.putString("argExtra2", "generate_order_token")
                    adapterResponseListener.onAdapterResponded(bundle)
                }
            }

            // reqAction is present only when setHomeAppointmentView put "call" or
            // setCenterAppointmentView put "directions". With any other value, the tap does
            // nothing.
            R.id.imgBtn -> {
                val action = bundle.getString("reqAction")
                if (action == "call") {
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    if (detail != null) {
                        val bundleTemp = Bundle()
                        bundleTemp.putString("argExtra1", detail.id)
                        bundleTemp.putString("argExtra2", "call")
                        // The phone number comes from the first pickup's assignee and may be null
                        // if any link in that chain is missing.
                        bundleTemp.putString("phone_no", detail.firstPickup?.assignee?.phone)
                        adapterResponseListener.onAdapterResponded(bundleTemp)
                    }
                }

                if (action == "directions") {
                    val detail = orderList?.get(bundle.getInt("argExtra1"))
                    // Coordinates are passed as strings. Each one is null when the location,
                    // geometry or value itself is absent.
                    val lat = detail?.location?.geometry?.lat?.toString()
                    val lng = detail?.location?.geometry?.lng?.toString()
                    Utils.navigateDirection(context, lat, lng)
                }
            }

            // A tap on the card body always asks for the detail screen, keyed by the order id
            // rather than the row position.
            R.id.linearLayout -> {
                val detail = orderList?.get(bundle.getInt("argExtra1"))
                if (detail != null) {
                    val bundleTemp = Bundle()
                    bundleTemp.putString("argExtra1", detail.id)
                    bundleTemp.putString("argExtra2", "card_detail")
                    adapterResponseListener.onAdapterResponded(bundleTemp)

                }
            }

        }
    }


    /**
     * Keys not matched below leave the card with only the patient name and status, because the
     * bind reset hid everything else.
     */
    private fun setBookingDetails(holder: BookedViewHolder, orderDetail: OrderDetail) {
        holder.tvPatientName.text = orderDetail.patient?.name
        // Capitalize every word of the status name
        holder.tvOrderStatus.text =
            orderDetail.displayStatus?.display_name?.split(' ')?.joinToString(" ") { it.capitalize() }
        when (orderDetail.displayStatus?.key) {
            "cancelled", "phlebotomist assigned", "phlebotomist reached", "phlebotomist on the way", "reached centre", "received" -> {
                setBookingView(holder, orderDetail)
            }
            "token generated" -> {
                setViewGenerateTokenOTP(holder, orderDetail)
            }
            "room assigned" -> {
                setRoomAssignedView(holder, orderDetail)
            }
            "samples dropped", "samples collected" -> {
                // When booking feedback exists, a missing feedback.phlebo.submitted counts as not
                // submitted.
                if (orderDetail.feedback?.booking != null)
                    if (orderDetail.feedback?.phlebo?.submitted == true)
                        updateBtnViewDetails(holder)
                    else
                        setRateYourExperieceButtonUI(holder)
                else
                    setRateYourExperieceButtonUI(holder)

                holder.tvBookingInfo.text = context.getString(R.string.msg_on_samples_collected)
                holder.viewBookingInfo.visibility = View.VISIBLE
            }
            "samples asserted" -> {
                setSamplesCollectedOrSamplesReceivedView(holder, orderDetail)
            }
            "tests conducted" -> {
                setSamplesCollectedOrSamplesReceivedView(holder, orderDetail)
            }
            "in progress" -> {
                updateBtnViewDetails(holder)
                setTestDetails(holder, orderDetail)
            }
            "report ready" -> {
                holder.btnRight.text = context.getString(R.string.view_reports)
                holder.btnRight.visibility = View.VISIBLE
                // This replaces the capitalized status with the partial report count put straight
                // in front of the raw display name, with no space between. For example, a count of
                // 2 and a name of X give 2X.
                holder.tvOrderStatus.text =
                    orderDetail.partialReportCount.toString() + orderDetail.displayStatus?.display_name
                setTestDetails(holder, orderDetail)
                // This hides imgBtn and btnLeft so that btnRight is the only action on the card.
                updateViewBookingRightButtonUI(holder)
            }
            "signed off" -> {
                if (orderDetail.feedback?.booking != null) {
                    // Here the booking feedback's own submitted flag decides. When it is true,
                    // btnRight keeps the View Reports label, which onClick maps to
                    // "action_view_reports".
                    if (orderDetail.feedback?.booking?.submitted!!) {
                        holder.btnRight.text = context.getString(R.string.view_reports)
                    } else {
                        setRateYourExperieceButtonUI(holder)
                    }
                } else {
                    setRateYourExperieceButtonUI(holder)
                }
                holder.btnRight.visibility = View.VISIBLE
                setTestDetails(holder, orderDetail)
                updateViewBookingRightButtonUI(holder)
            }
        }
    }

    /**
     * onClick matches this label to send "rate_your_experience" along with the order's feedback
     * type and short id.
     */
    private fun setRateYourExperieceButtonUI(holder: BookedViewHolder) {
        holder.btnRight.text = context.getString(R.string.rate_ur_exp)
        holder.btnRight.visibility = View.VISIBLE
        holder.viewBooking.visibility = View.VISIBLE
    }

    private fun setSamplesCollectedOrSamplesReceivedView(holder: BookedViewHolder, orderDetail: OrderDetail) {
        // This runs before the feedback branch, so the left View Details button stays visible
        // and the branch below decides what btnRight shows.
        updateLeftViewDetailsUI(holder)
        if (orderDetail.feedback?.booking != null)
            if (orderDetail.feedback?.phlebo?.submitted == true)
                updateBtnViewDetails(holder)
            else
                setRateYourExperieceButtonUI(holder)
        else
            setRateYourExperieceButtonUI(holder)
        // This is called last, so the test count and report time are shown whichever button the
        // feedback branch chose.
        setTestDetails(holder, orderDetail)
    }

    /**
     * Shares the token and OTP views with setViewGenerateTokenOTP, and adds the room number on
     * top. Both helpers leave btnLeft, btnRight and imgBtn as hidden by the bind reset.
     */
    private fun setRoomAssignedView(holder: BookedViewHolder, orderDetail: OrderDetail) {
        holder.tvBookingInfo.text = context.getString(R.string.msg_for_room_assigned)
        holder.viewBookingInfo.visibility = View.VISIBLE

        holder.tvRoomNo.text = orderDetail.token?.room?.room_no
        holder.tvRoomNo.visibility = View.VISIBLE

        // String concatenation turns a missing token or OTP into the text null after the prefix.
        holder.tvOtp.text = "OTP: " + orderDetail.token?.otp
        holder.tvOtp.visibility = View.VISIBLE

        holder.tvToken.text = "Token: " + orderDetail.token?.token_no
        holder.tvToken.visibility = View.VISIBLE
        holder.viewRoomAssigned.visibility = View.VISIBLE
    }

    private fun setViewGenerateTokenOTP(holder: BookedViewHolder, orderDetail: OrderDetail) {
        holder.tvBookingInfo.text = context.getString(R.string.msg_on_room_assigned)
        holder.viewBookingInfo.visibility = View.VISIBLE

        holder.tvOtp.text = "OTP: " + orderDetail.token?.otp
        holder.tvOtp.visibility = View.VISIBLE

        holder.tvToken.text = "Token: " + orderDetail.token?.token_no
        holder.tvToken.visibility = View.VISIBLE

        // The room number is hidden explicitly here, since a room is not yet assigned in this
        // state.
        holder.tvRoomNo.visibility = View.GONE

        holder.viewRoomAssigned.visibility = View.VISIBLE
    }

    /**
     * The plural suffix is added only when the count is above 1. For example, 3 tests with an
     * amount of 450 read "3 tests - ₹ 450", while 1 test reads "1 test - ₹ 450".
     */
    private fun setTestDetails(holder: BookedViewHolder, orderDetail: OrderDetail) {
        holder.tvReports.visibility = View.VISIBLE
        holder.tvTests.visibility = View.VISIBLE

        val total_tests = orderDetail.total_report_count
        holder.tvTests.text = total_tests.toString() + " test" +
                (if (total_tests > 1) "s" else "") + " - ₹ " +
                orderDetail.totalAmount?.value
        holder.tvReports.text = orderDetail.reportExpectedTime
    }

    /**
     * Applies the green styling, then defers to updateLeftViewDetailsUI. That helper hides
     * btnRight and imgBtn, so View Details is the only button left.
     */
    private fun updateBtnViewDetails(holder: BookedViewHolder) {
        holder.btnLeft.setTextColor(context.resources.getColor(R.color.colorPrimary))
        holder.btnLeft.background = context.resources.getDrawable(R.drawable.drawable_background_green_mini_rounded_corner)
        updateLeftViewDetailsUI(holder)

    }

    /**
     * The View Details label set here is what onClick's btnLeft branch matches to open the card
     * detail.
     */
    private fun updateLeftViewDetailsUI(holder: BookedViewHolder) {
        holder.btnLeft.text = context.getString(R.string.view_details)
        holder.btnLeft.visibility = View.VISIBLE

        holder.imgBtn.visibility = View.GONE
        holder.btnRight.visibility = View.GONE

        holder.viewBooking.visibility = View.VISIBLE
    }

    /**
     * Unlike updateLeftViewDetailsUI, this leaves btnRight untouched, so the caller's right button
     * stays visible.
     */
    private fun updateViewBookingRightButtonUI(holder: BookedViewHolder) {
        holder.imgBtn.visibility = View.GONE
        holder.btnLeft.visibility = View.GONE

        holder.viewBooking.visibility = View.VISIBLE
    }

    /**
     * The time slot is always shown. The centre name is shown only for centre appointments. A
     * cancelled order is handled first and never reaches the home or centre helpers.
     */
    private fun setBookingView(holder: BookedViewHolder, orderDetail: OrderDetail) {
        holder.tvBookingTimeSlot.text = orderDetail.bookingDateAndTimeSlot
        holder.tvBookingTimeSlot.visibility = View.VISIBLE

        if (!orderDetail.isHomeAppointment) {
            holder.tvBookingCenter.text = orderDetail.cecTitle
            holder.tvBookingCenter.visibility = View.VISIBLE
        }
        if (orderDetail.displayStatus?.key == "cancelled") {
            // For a cancelled home appointment, the formatted address takes the centre's place in
            // the same text view.
            if (orderDetail.isHomeAppointment) {
                holder.tvBookingCenter.text = orderDetail.location?.formattedAddress
                holder.tvBookingCenter.visibility = View.VISIBLE

            }
            // The red styling is set before updateLeftViewDetailsUI, which only changes the text
            // and visibility, so the red look remains.
            holder.btnLeft.setTextColor(context.resources.getColor(R.color.colorRedDark1))
            holder.btnLeft.background = context.resources.getDrawable(R.drawable.drawable_background_red_mini_rounded_corner)
            updateLeftViewDetailsUI(holder)
        }

        //Home Appointment Details or Centre Details
        else if (orderDetail.isHomeAppointment) {
            setHomeAppointmentView(holder, orderDetail)
        } else {
            setCenterAppointmentView(holder, orderDetail)
        }
    }

    /**
     * "received" means no collector is shown yet. Every other status shows the assignee name and
     * the home collection OTP.
     */
    private fun setHomeAppointmentView(holder: BookedViewHolder, orderDetail: OrderDetail) {
        if (orderDetail.displayStatus?.key == "received") {
            holder.tvPhlebo.text = context.getString(R.string.text_phlebo_assigned_shorlty)
            holder.btnRight.visibility = View.GONE
        } else {
            holder.tvPhlebo.text = orderDetail.firstPickup?.assignee?.name
            // The call button is shown for every other status here. Its "call" reqAction goes into
            // the row's shared tag Bundle, which onClick reads for imgBtn.
            if (orderDetail.displayStatus?.key == "phlebotomist reached") {
                holder.imgBtn.visibility = View.GONE
            } else {
                holder.imgBtn.setImageResource(R.drawable.ic_phlebo_call)
                holder.imgBtn.visibility = View.VISIBLE
                val bundle = holder.imgBtn.tag as Bundle
                bundle.putString("reqAction", "call")
                holder.imgBtn.tag = bundle
            }
            holder.tvOTPHomeCollection.text = "OTP: " + orderDetail.otp
            // INVISIBLE, unlike GONE, keeps the button's space in the layout while hiding it.
            holder.btnRight.visibility = View.INVISIBLE
            holder.tvOTPHomeCollection.visibility = View.VISIBLE
        }
        holder.tvPhlebo.visibility = View.VISIBLE
        // Paid orders show View Details only while the status is "received". Unpaid orders always
        // show Pay Now, which onClick maps to "review_order".
        if (orderDetail.isPaidOrder) {
            if (orderDetail.displayStatus?.key == "received") {
                holder.btnLeft.text = context.getString(R.string.view_details)
                holder.btnLeft.visibility = View.VISIBLE
            } else {
                holder.btnLeft.visibility = View.GONE
            }
        } else {
            holder.btnLeft.text = context.getString(R.string.pay_now)
            holder.btnLeft.visibility = View.VISIBLE
        }
        holder.viewBooking.visibility = View.VISIBLE
    }

    /**
     * At "reached centre", btnRight offers the token OTP for paid orders or Review And Pay for
     * unpaid ones. Before that status, paid orders get a directions button and unpaid orders get
     * Pay Now, both next to the At Centre button.
     */
    private fun setCenterAppointmentView(holder: BookedViewHolder, orderDetail: OrderDetail) {
        if (orderDetail.displayStatus?.key == "reached centre") {
            if (orderDetail.isPaidOrder) {
                holder.btnRight.text = context.getString(R.string.generate_token_otp)
            } else {
                holder.btnRight.text = context.getString(R.string.review_and_pay)
            }
            holder.btnRight.visibility = View.VISIBLE
            holder.btnLeft.visibility = View.GONE
            holder.imgBtn.visibility = View.GONE
        } else {
            if (orderDetail.isPaidOrder) {
                holder.imgBtn.setImageResource(R.drawable.ic_green_directions)
                // Writing into the tag Bundle also changes the tag of the card and the other two
                // buttons, since they share this instance.
                val bundle = holder.imgBtn.tag as Bundle
                bundle.putString("reqAction", "directions")
                holder.imgBtn.tag = bundle
                holder.imgBtn.visibility = View.VISIBLE
            } else {
                holder.btnLeft.text = context.getString(R.string.pay_now)
                holder.btnLeft.visibility = View.VISIBLE
            }
            holder.btnRight.text = context.getString(R.string.at_centre)
            holder.btnRight.visibility = View.VISIBLE
        }
        holder.viewBooking.visibility = View.VISIBLE
    }

    /**
     * Looks up every card view once per holder. The layout ids viewTokenOTP and tvRoomAssigned
     * back viewRoomAssigned and tvRoomNo.
     */
    class BookedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: LinearLayout = itemView.findViewById(R.id.linearLayout)
        var tvOrderStatus: CustomTextView = itemView.findViewById(R.id.tvOrderStatus)
        var tvPatientName: CustomTextView = itemView.findViewById(R.id.tvPatientName)
        var tvBookingCenter: CustomTextView = itemView.findViewById(R.id.tvBookingCenter)
        var tvBookingTimeSlot: CustomTextView = itemView.findViewById(R.id.tvTimeSlot)
        var tvTests: CustomTextView = itemView.findViewById(R.id.tvTests)
        var tvReports: CustomTextView = itemView.findViewById(R.id.tvReports)
        var tvPhlebo: CustomTextView = itemView.findViewById(R.id.tvPhlebo)
        var viewBookingInfo: LinearLayout = itemView.findViewById(R.id.viewBookingInfo)
        var tvBookingInfo: CustomTextView = itemView.findViewById(R.id.tvBookingInfo)
        var viewBooking: ConstraintLayout = itemView.findViewById(R.id.viewBooking)
        var btnLeft: CustomTextView = itemView.findViewById(R.id.btnLeft)
        var btnRight: CustomTextView = itemView.findViewById(R.id.btnRight)
        var imgBtn: ImageButton = itemView.findViewById(R.id.imgBtn)
        var tvOTPHomeCollection: CustomTextView = itemView.findViewById(R.id.tvOTPHomeCollection)
        var viewRoomAssigned: ConstraintLayout = itemView.findViewById(R.id.viewTokenOTP)
        var tvRoomNo: CustomTextView = itemView.findViewById(R.id.tvRoomAssigned)
        var tvToken: CustomTextView = itemView.findViewById(R.id.tvToken)
        var tvOtp: CustomTextView = itemView.findViewById(R.id.tvOTP)
    }
}
