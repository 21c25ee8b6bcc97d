/*
 * Opens a date dialog with the DatePickerTheme style. It starts on today's date and allows no
 * later day. The chosen date is reported twice: as a zero-padded year-month-day string to the
 * optional listener, and as an unpadded day/month/year label written into the given TextView. No
 * state is kept between calls, so each call builds a new dialog.
 */
package com.valvilio.android.customer.profile.view.ui.signup

import android.app.Activity
import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.DatePickerListener
import java.util.Calendar
import java.util.Date

class DatePickerHelper {

    fun showDatePicker(activity: Activity, listener: DatePickerListener?, textView: TextView) {

        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog =
            DatePickerDialog(activity, R.style.DatePickerTheme, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {

                    // The dialog counts months from 0, so March arrives as 2 and becomes 3 here.
                    // Both outputs use this 1-based value.
                    val month = monthOfYear + 1
                    val dateBuilder = StringBuilder()
                    dateBuilder.append(year).append("-")
                    if (month < 10) {
                        dateBuilder.append(0).append(month)
                    } else {
                        dateBuilder.append(month)
                    }
                    // The day is padded the same way, so the listener gets strings like "2020-03-05".
                    dateBuilder.append("-")
                    if (dayOfMonth < 10) {
                        dateBuilder.append(0).append(dayOfMonth)
                    } else {
                        dateBuilder.append(dayOfMonth)
                    }
                    listener?.onDateSelected(dateBuilder.toString())
                    // The label is not padded. For 5 March 2020 it shows 5/3/2020, while the
                    // listener got 2020-03-05.
                    textView.text = "$dayOfMonth/$month/$year"
                }
            }, year, month, day)

        val now = Date()
        // Setting the limit to the current instant stops any future date from being picked.
        datePickerDialog.datePicker.maxDate = now.time
        datePickerDialog.show()
    }

}
