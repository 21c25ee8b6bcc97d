/*
 * Shows a customer's bookings as RecyclerView rows, one per OrderDetail. updateList replaces the
 * backing list and redraws every row. onBindViewHolder then fills each recycled row, first passing
 * the status-dependent fields to setBookingDetails, which routes on the display status key to
 * setBookingConfirmedView or setTestDetails. Because rows are reused, each path sets the
 * visibility of the views it touches. A date header opens each run of adjacent bookings that fall
 * on the same day.
 */
package com.valvilio.android.customer.profile.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.common.Patient
import com.valvilio.android.customer.profile.service.model.common.UserDetails
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils
import java.util.Date

class MyBookingsAdapter(private val context: Context) : RecyclerView.Adapter<MyBookingsAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Starts empty, so getItemCount returns 0 before the first updateList; a null list also gives
     * 0.
     */
    private var list: List<OrderDetail>? = ArrayList()

    /**
     * Holds the caller's list as given and redraws every row, with no per-item change tracking.
     */
    fun updateList(list: List<OrderDetail>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.list_row_my_booking_item, parent, false)
        val viewHolder = ViewHolder(view)
        // The adapter itself is the one click listener, attached once per created holder rather
        // than on every bind.
        viewHolder.llBooking.setOnClickListener(this)
        return viewHolder
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position tag lets a click on the row be mapped back to an index in list.
        holder.llBooking.tag = position
        // Reset on each bind so a recycled card always starts from the same background.
        holder.cvBooking.setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        val orderDetails = list!![position]
        setBookingDetails(holder, orderDetails)

        // The date header is shown only when the day differs from the previous booking's day
        val date1: Date? = TimeUtils.getDate(orderDetails.timeSlot?.from, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "dd MMM yyyy")
        // Stays null for the first row, so that row always shows the header.
        var date2: Date? = null
        if (position != 0) {
            date2 = TimeUtils.getDate(list!![position - 1].timeSlot?.from, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "dd MMM yyyy")
        }
        // The header is hidden only when the previous row's converted date exists and equals this
        // row's converted date.
        if (date2 != null && date2.compareTo(date1) == 0) {
            holder.tvDate.visibility = View.GONE
        } else {
            holder.tvDate.visibility = View.VISIBLE
            holder.tvDate.text = TimeUtils.getTime(orderDetails.timeSlot?.from, "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy")
        }

        // Overrides the name set in setBookingDetails. The patient's name is preferred and the
        // ordering user's name is the fallback. The whole block is hidden when both are empty.
        var patientName: String? = null
        val patient: Patient? = orderDetails.patient
        patientName = patient?.name
        if (TextUtils.isEmpty(patientName)) {
            val user: UserDetails? = orderDetails.user
            patientName = user?.name ?: null
        }
        if (TextUtils.isEmpty(patientName)) {
            holder.llPatientDetail.visibility = View.GONE
        } else {
            holder.llPatientDetail.visibility = View.VISIBLE
            holder.tvPatientName.text = patientName
        }
        holder.tvOrderId.text = "ID:" + orderDetails.shortId
        if(orderDetails.total_report_count > 0){
            holder.tvTestCount.visibility = View.VISIBLE
            // A count of 1 reads "1 Test" and 3 reads "3 Tests"; a count of zero hides the view.
            holder.tvTestCount.text = orderDetails.total_report_count.toString() + " Test" + if (orderDetails.total_report_count > 1) "s" else ""
        } else {
            holder.tvTestCount.visibility = View.GONE
        }
        val priceDetails: PriceDetails? = orderDetails.totalAmount
        // Cleared first so a recycled row does not keep an earlier booking's price when this one
        // has no total or no value.
        holder.tvOrderPrice.text = ""
        if (priceDetails != null) {
            val amount = priceDetails.value?.toDouble()
            if (amount != null)
                holder.tvOrderPrice.text = String.format(
                    context.getString(R.string.holder_price),
                    Utils.getPriceUnit(context, priceDetails.unit),
                    Utils.formatAmount(amount)
                )
        }
    }

    /**
     * Sets the status label, then picks the detail lines from displayStatus.key. Keys outside the
     * listed ones leave those lines as the previous binding set them.
     */
    private fun setBookingDetails(holder: ViewHolder, orderDetail: OrderDetail) {
        holder.tvPatientName.text = orderDetail.patient?.name
        // Capitalises each space-separated word, so "report ready" becomes "Report Ready".
        holder.tvBookingStatus.text = orderDetail.displayStatus?.display_name?.split(' ')?.joinToString(" ") { it.capitalize() }

        // Pre-collection states show the time slot with either a centre line or a home-visit line.
        // States from sample collection onward show the expected report time instead.
        when (orderDetail.displayStatus?.key) {
            "token generated",
            "phlebotomist assigned",
            "samples dropped",
            "cancelled",
            "reached centre",
            "received",
            "room assigned",
            "phlebotomist on the way",
            "phlebotomist reached" -> setBookingConfirmedView(holder, orderDetail)
            "samples collected"-> setTestDetails(holder, orderDetail)

            "samples asserted"-> setTestDetails(holder, orderDetail)
            "in progress" -> setTestDetails(holder, orderDetail)

            "tests conducted"-> setTestDetails(holder, orderDetail)
            "signed off"-> {
                holder.tvBookingCenter.visibility = View.GONE
                holder.tvBookingTimeSlot.visibility = View.GONE
                setTestDetails(holder, orderDetail)
            }
            "report ready"-> {
                // Reads the label set above, so it must run after it. The count is prepended with
                // no separator: 2 and "Report Ready" give "2Report Ready".
                holder.tvBookingStatus.text = orderDetail.partialReportCount.toString() + holder.tvBookingStatus.text
                setTestDetails(holder, orderDetail)
            }
        }
    }

    /**
     * Hides the centre, phlebotomist and slot lines and shows reportExpectedTime in tvReports.
     */
    private fun setTestDetails(holder: ViewHolder, orderDetails: OrderDetail) {
        holder.tvBookingCenter.visibility = View.GONE
        holder.tvPhlebo.visibility = View.GONE
        holder.tvBookingTimeSlot.visibility = View.GONE
        holder.tvReports.visibility = View.VISIBLE
        holder.tvReports.text = orderDetails.reportExpectedTime
    }

    /**
     * tvPhlebo is hidden first and shown again only for home appointments, so a centre visit does
     * not show a phlebotomist line left over from a recycled row.
     */
    private fun setBookingConfirmedView(holder: ViewHolder, orderDetails: OrderDetail){
        holder.tvReports.visibility = View.GONE
        holder.tvPhlebo.visibility = View.GONE
        holder.tvBookingTimeSlot.visibility = View.VISIBLE
        holder.tvBookingTimeSlot.text = orderDetails.bookingDateAndTimeSlot

        // For home visits, "received" shows a fixed waiting message and "cancelled" shows the
        // visit address. Any other state shows the first pickup's assignee name.
        if (orderDetails.isHomeAppointment) {
            if(orderDetails.displayStatus?.key == "received" ){
                holder.tvPhlebo.text = context.getString(R.string.text_phlebo_assigned_shorlty)
            }else if (orderDetails.displayStatus?.key == "cancelled") {
                holder.tvPhlebo.text = orderDetails.location?.formattedAddress
            } else {
                holder.tvPhlebo.text = orderDetails.firstPickup?.assignee?.name
            }
            holder.tvBookingCenter.visibility = View.GONE
            holder.tvPhlebo.visibility = View.VISIBLE
        } else {
            // Centre visits show cecTitle, while tvPhlebo stays hidden from the step above.
            holder.tvBookingCenter.visibility = View.VISIBLE

            holder.tvBookingCenter.text = orderDetails.cecTitle
        }
    }

    /**
     * Looks up each child view once, when the holder is created, so binding makes no further
     * findViewById calls.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cvBooking: CardView = itemView.findViewById(R.id.cvBooking)
        var llPatientDetail: RelativeLayout = itemView.findViewById(R.id.llPatientDetails)
        var tvPatientName: TextView = itemView.findViewById(R.id.tvPatientName)
        var llBooking: LinearLayout = itemView.findViewById(R.id.llBooking)
        var tvReports: TextView = itemView.findViewById(R.id.tvReports)
        var tvDate: TextView = itemView.findViewById(R.id.tvDate)
        var tvOrderId: TextView = itemView.findViewById(R.id.tvOrderId)
        var tvBookingCenter: TextView = itemView.findViewById(R.id.tvBookingCenter)
        var tvBookingTimeSlot: TextView = itemView.findViewById(R.id.tvTimeSlot)
        var tvBookingStatus: TextView = itemView.findViewById(R.id.tvBookingStatus)
        var tvOrderPrice: TextView = itemView.findViewById(R.id.tvOrderPrice)
        var tvTestCount: TextView = itemView.findViewById(R.id.tvTestCount)
        var tvPhlebo: TextView = itemView.findViewById(R.id.tvPhlebo)
    }

    override fun onClick(v: View?) {
    }
}
