/*
 * Holds one test within a lab order and builds a report status line from its timestamps, where a
 * sent report takes priority over an expected one.
 */
package com.valvilio.android.customer.lab.service.model.common

import com.valvilio.android.customer.base.service.model.PriceDetails
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils

class IndividualTestDetail {
    var name: String? = null
    var description: String? = null
    var report_sent_at: String? = null
    var report_expected_at: String? = null
    var test_name: String? = null
    var id: String? = null
    var test_cd: String? = null
    var basePrice: PriceDetails? = null
    var finalPrice: PriceDetails? = null

    // Display text: time left until the expected report, or when the report was received
    val reportExpectedTime: String
        get() {
            if (TextUtils.isEmpty(report_sent_at)) {
                // With no expected time either, the generic fallback text is returned.
                if (report_expected_at == null) return "Expected soon."
                // Reformats the expected time into the millisecond 'Z' pattern, parses it, then
                // measures it against the current time.
                val timeDifferenceMilliseconds = Utils.getTimeDifferenceFromCurrentTime(TimeUtils.getDateTimeFromString(TimeUtils.getTime(report_expected_at, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                // A zero or negative difference also yields 'Expected soon.'
                return if (timeDifferenceMilliseconds > 0) "Expected in " + Utils.formatTimeToDisplayText(timeDifferenceMilliseconds) else "Expected soon."
            } else {
                if (report_sent_at == null) return ""
                // Shows a 12-hour time with AM/PM, then the day, full month name and year.
                return "Received at " + (TimeUtils.getTime(report_sent_at, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a") + ", " + TimeUtils.getTime(report_sent_at, "yyyy-MM-dd'T'HH:mm:ss", "dd MMMM yyyy"))
            }
        }
}
