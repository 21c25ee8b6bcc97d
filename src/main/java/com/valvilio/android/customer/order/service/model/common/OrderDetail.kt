/*
 * Holds one order's fields, with Gson mapping the JSON, and turns them into values for display: a
 * feedback type from the status key, a merged list of line items, paid and home flags, report
 * progress text, and booking date and slot strings. Every getter recomputes on each access, and
 * testsAndPackages also writes testType into the test and package objects it reads. The date
 * getters pick their source by medium: "Walkin" reads date, and any other value, including null,
 * reads timeSlot.from.
 */
package com.valvilio.android.customer.order.service.model.common

import com.google.gson.annotations.SerializedName
import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.constants.FeedbackType
import com.valvilio.android.customer.lab.service.model.common.TestDetailsOrder
import com.valvilio.android.customer.location.service.model.common.address.AddressModel
import com.valvilio.android.customer.order.service.model.response.subscription.OrderSubscriptionDetail
import com.valvilio.android.customer.profile.service.enitites.Token
import com.valvilio.android.customer.profile.service.model.common.UserDetails
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils

class OrderDetail {
    var timeSlot: TimeSlot? = null
    var firstPickup: AssignedPhlebo? = null
    var id: String? = null
    var order_status: String? = null
    var custom_order_id: String? = null
    var user : UserDetails? = null
    var totalAmount : PriceDetails? = null
    var bill: BillingDetails? = null
    var city : String? = null
    var pickUpType: OrderPickUpType? = null
    var location: AddressModel? = null
    /**
     * The JSON key display_status fills this property, and its key alone decides
     * orderFeedbackType.
     */
    @SerializedName("display_status")
    var displayStatus: DisplayStatus? = null
    var cecTitle: String? = null
    var date : String? = null
    /**
     * Both flags default to false when the JSON omits them.
     */
    var canBeRescheduled : Boolean = false
    var canBeCancelled : Boolean = false
    var pincode : String? = null
    var token : Token? = null
    var otp: String? = null
    var packages: List<TestDetailsOrder>? = null
    var tests: List<TestDetailsOrder>? = null
    var limsId: Int = 0
    var patient: Patient? = null
    var feedback: IsOrderFeedback? = null
    var medium: String? = null
    var paymentMode: String? = null
    var subscription_order: OrderSubscriptionDetail? = null
    var shortId: String? = null
    /**
     * Both timestamps are read with the pattern yyyy-MM-dd'T'HH:mm:ss; a sent time takes
     * precedence over an expected one in reportExpectedTime.
     */
    var max_report_sent_at: String? = null
    var max_report_expected_at: String? = null
    /**
     * These two counts drive partialReportCount and default to 0.
     */
    var reports_pending_count: Int = 0
    var total_report_count: Int = 0
    var sample_collected_at: String? = null


    /**
     * Matching is exact and case sensitive: "signed off" gives BOOKING, the four sample or test
     * stages give PHLEBO, and anything else, including a null status, gives SKIP.
     */
    val orderFeedbackType: FeedbackType get() {
        return when {
            displayStatus?.key == "signed off" -> FeedbackType.BOOKING
            (displayStatus?.key == "samples dropped"
                    || displayStatus?.key == "samples collected"
                    || displayStatus?.key == "samples asserted"
                    || displayStatus?.key == "tests conducted") -> FeedbackType.PHLEBO
            else -> FeedbackType.SKIP
        }
    }

    /**
     * Builds a new list on each call, in a fixed order: individual tests, then packages, then the
     * subscription, then extra charges, each tagged with its own testType.
     */
    val testsAndPackages: List<TestDetailsOrder> get() {
        val testsInfo = mutableListOf<TestDetailsOrder>()
        tests?.let {
            it.forEach { orderTestInfo ->
                if (TextUtils.isNotEmpty(orderTestInfo.test_cd)) {
                    when {
                        // A test with a code that belongs to a package is left out; a null
                        // is_in_package on such a test throws NullPointerException through !!.
                        !orderTestInfo.is_in_package!! -> {
                            orderTestInfo.testType = "individual-test"
                            testsInfo.add(orderTestInfo)
                        }
                    }
                }
            }
        }
        packages?.let {
            it.forEach { packageInfo ->
                if (TextUtils.isNotEmpty(packageInfo.package_cd)) {
                    packageInfo.testType = "health-package"
                    testsInfo.add(packageInfo)
                }
            }
        }
        // The subscription becomes a synthetic entry whose name comes from the plan and whose
        // price is set in INR.
        subscription_order?.let {
            // Semi dummy TestDetailsOrder entity cause same list is being used for displaying
            val subTestDetail = TestDetailsOrder()
            subTestDetail.name = it.plan.subscription.name
            subTestDetail.testType = "subscription"

            val priceDetail = PriceDetails()
            priceDetail.unit = "INR"
            priceDetail.value = it.price.toDouble()
            subTestDetail.final_price = priceDetail
            testsInfo.add(subTestDetail)
        }
        bill?.let {
            if (it.extra_charges == null) {
                return@let
            }
            it.extra_charges?.forEach { extraCharges ->
                // Semi dummy TestDetailsOrder entity cause same list is being used for displaying
                val subTestDetail = TestDetailsOrder()
                // If extra_charge is null, the entry is still added with its amount but with no
                // name and no testType.
                extraCharges.extra_charge?.let {
                    subTestDetail.name = it.name
                    subTestDetail.testType = "extra_charges"
                }
                val priceDetail = PriceDetails()
                priceDetail.unit = "INR"
                priceDetail.value = extraCharges.amount
                subTestDetail.final_price = priceDetail
                testsInfo.add(subTestDetail)
            }
        }
        return testsInfo
    }

    /**
     * The comparison is case sensitive, so "Paid" does not count as paid, and a null bill or null
     * status gives false.
     */
    val isPaidOrder: Boolean get() = bill?.bill_status.equals("paid",false)

    val isHomeAppointment: Boolean get() {
        // A null atHome counts as not at home.
        return pickUpType?.atHome == true
    }

    /**
     * A present sent time gives "Full report received at hh:mm a, dd MMMM yyyy". Otherwise the
     * expected time, compared with now, gives either a countdown or the fallback text.
     */
    val reportExpectedTime: String get() {
        if (!TextUtils.isEmpty(max_report_sent_at)) {
            val reportSentAt = max_report_sent_at ?: return ""
            val displayDate = TimeUtils.getTime(reportSentAt, "yyyy-MM-dd'T'HH:mm:ss", "dd MMMM yyyy")
            val displayTime = TimeUtils.getTime(max_report_sent_at, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a")
            return "Full report received at " + "$displayTime, $displayDate"
        } else {
            var mReportDateInServerTimestamp = max_report_expected_at ?: return "Full report expected soon."
            // The server value is reformatted into the millisecond, Z-suffixed pattern that
            // getDateTimeFromString is then asked to parse.
            mReportDateInServerTimestamp = TimeUtils.getTime(mReportDateInServerTimestamp, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            val expectedTimeDifference = Utils.getTimeDifferenceFromCurrentTime(TimeUtils.getDateTimeFromString(mReportDateInServerTimestamp, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
            // A zero or negative difference, meaning the expected time has passed, falls through
            // to "expected soon".
            if(expectedTimeDifference > 0){
                return "Full report expected in " + Utils.formatTimeToDisplayText(expectedTimeDifference)
            }
            return "Full report expected soon."
        }
    }

    val partialReportCount: String get() {
        // With total 5 and 2 pending this gives "3/5 ", keeping the trailing space.
        return ((total_report_count - reports_pending_count).toString() + "/" + total_report_count + " ")
    }

  /**
   * Both ends are formatted as hh:mm a, giving for example "09:00 AM - 10:00 AM".
   */
  private  fun getSlotTime(): String {
        val fromTime =
            TimeUtils.getTimeZoneForReviewOrder(timeSlot?.from, "yyyy-MM-dd'T'HH:mm:ss",
                "hh:mm a"
            )
        val toTime =
            TimeUtils.getTimeZoneForReviewOrder(timeSlot?.to, "yyyy-MM-dd'T'HH:mm:ss",
                "hh:mm a"
            )
        return "$fromTime - $toTime"
    }

    /**
     * Walk-ins show only the dd MMMM yyyy date, and others show the slot range followed by the
     * slot's date.
     */
    val bookingDateAndTimeSlot: String get() {
       return if (medium.equals("Walkin")) {
            val date: String = TimeUtils.getTimeZoneForReviewOrder(
                this.date,
                "yyyy-MM-dd",
                "dd MMMM yyyy"
            )
            date
        } else {
            val date = TimeUtils.getTimeZoneForReviewOrder(timeSlot?.from, "yyyy-MM-dd'T'HH:mm:ss",
                "dd MMMM yyyy"
            )
            return "${getSlotTime()}, $date"
        }
    }

    /**
     * This is the date-only part of bookingDateAndTimeSlot, drawn from the same source for each
     * medium.
     */
    val bookingSlotDate: String get() {
        return if (medium.equals("Walkin")) {
            val date: String = TimeUtils.getTimeZoneForReviewOrder(
                this.date,
                "yyyy-MM-dd",
                "dd MMMM yyyy"
            )
            date
        } else {
            val date: String = TimeUtils.getTimeZoneForReviewOrder(timeSlot?.from, "yyyy-MM-dd'T'HH:mm:ss",
                "dd MMMM yyyy"
            )
            date
        }
    }

    /**
     * Walk-ins get an empty string, and others get the weekday name and then the slot, for example
     * "Monday 09:00 AM - 10:00 AM".
     */
    val bookingSlotDayAndTime: String get() {
       return if (medium.equals("Walkin")) ""
       else {
           val day = TimeUtils.getTimeZoneForReviewOrder(timeSlot?.from, "yyyy-MM-dd'T'HH:mm:ss",
                "EEEE"
            )
           "$day ${getSlotTime()}"
        }
    }
}
