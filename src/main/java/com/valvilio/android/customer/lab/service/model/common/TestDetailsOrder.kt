/*
 * Gson model of a test or package line in an order, carrying codes, price, component tests and
 * report timestamps. reportExpectedTime follows the same status rules as IndividualTestDetail but
 * wraps the time span and the receipt time in HTML bold tags.
 */
package com.valvilio.android.customer.lab.service.model.common

import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils

class TestDetailsOrder{

    var id = 0
    var sample_type: SampleType? = null
    var final_price: PriceDetails? = null
    var report_sent_at: String? = null
    var package_cd: String? = null
    var package_name: String? = null
    var name: String? = null
    var report_expected_at: String? = null
    var test_name: String? = null
    var test_cd: String? = null
    var testType: String? = null
    var tests: List<IndividualTestDetail>? = null
    var is_in_package: Boolean? = false

    // HTML display text: time left until the expected report, or when the report was received
    val reportExpectedTime: String
    get() {
            if (TextUtils.isEmpty(report_sent_at)) {
                // When no report was sent and no expected time exists, plain 'Expected soon.' is
                // returned with no markup.
                if (report_expected_at == null) return "Expected soon."
                val timeDifferenceMilliseconds = Utils.getTimeDifferenceFromCurrentTime(TimeUtils.getDateTimeFromString(TimeUtils.getTime(report_expected_at, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                // Only the span is bolded, as 'Expected in <b>' plus the span plus '</b>'; a
                // non-positive difference returns 'Expected soon.' with no markup.
                return if (timeDifferenceMilliseconds > 0) "Expected in <b>" + Utils.formatTimeToDisplayText(timeDifferenceMilliseconds) + "</b>" else "Expected soon."
            } else {
                if (report_sent_at == null) return ""
                // The bold covers both the 12-hour time and the full date after 'Received at'.
                return "Received at <b>" + (TimeUtils.getTime(report_sent_at, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a") + ", " + TimeUtils.getTime(report_sent_at, "yyyy-MM-dd'T'HH:mm:ss", "dd MMMM yyyy")) + "</b>"
            }
        }
}
